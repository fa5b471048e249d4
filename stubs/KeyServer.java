/*
 * Stand-in for the key/account server the app talks to (the real one can't be had):
 * a tiny HTTP/1.1 server that issues OTP keys (CreateToken.aspx), "sends" SMS codes
 * (printed to stdout), binds/unbinds passports to serials after checking SMS code and OTP,
 * and stamps every answer with a Date header taken from its own clock plus skewSeconds.
 * It is built on a plain ServerSocket because the JDK's HttpServer overwrites the Date header.
 * Run: java stubs/KeyServer.java [port=18080] [clockSkewSeconds=0]
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

public final class KeyServer {
    public volatile String appCode = "YOUR_APP_CODE";
    public volatile String signSecret = "YOUR_SIGN_SECRET";
    public volatile long skewSeconds; // added to this server's clock for every Date header and for OTP checks

    private static final String BASE = "/cbsite", TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter RFC1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();             // serial -> key
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();         // passport -> last SMS code
    private final Map<String, Set<String>> serialsOf = new ConcurrentHashMap<>();   // passport -> serials
    private final Map<String, Set<String>> passportsOf = new ConcurrentHashMap<>(); // serial -> passports
    private final ServerSocket socket = new ServerSocket();
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> daemon(new Thread(r, "keyserver-worker")));
    private final Thread acceptor = daemon(new Thread(this::acceptLoop, "keyserver-accept"));

    private record Reply(int status, String type, String body, String extraHeaders) {}

    private KeyServer(long skewSeconds) throws IOException { this.skewSeconds = skewSeconds; }

    public static KeyServer start(int port, long skewSeconds) throws IOException {
        KeyServer s = new KeyServer(skewSeconds);
        s.socket.setReuseAddress(true);
        s.socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.acceptor.start();
        return s;
    }

    public void stop() { // the JDK frees the port only once the thread blocked in accept() has woken, so wait for it
        try { socket.close(); acceptor.join(2000); } catch (IOException ignored) { /* closing anyway */ }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        pool.shutdownNow();
    }

    public String smsCode(String passport) { return smsCodes.get(passport); }

    public byte[] keyOf(String serial) { byte[] k = keys.get(serial); return k == null ? null : k.clone(); }

    public static void main(String[] args) throws IOException {
        KeyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("KeyServer listening on http://localhost:" + s.socket.getLocalPort() + BASE + "/ (clock skew " + s.skewSeconds + " s)");
        try { s.acceptor.join(); } catch (InterruptedException e) { s.stop(); }
    }

    // ---- HTTP plumbing: one request per connection, GET and HEAD only ----

    private static Thread daemon(Thread t) { t.setDaemon(true); return t; }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                try { pool.execute(() -> serve(c)); } catch (RejectedExecutionException e) { c.close(); }
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("accept failed: " + e);
            }
        }
    }

    private void serve(Socket c) {
        try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
            c.setSoTimeout(10_000);
            String[] req = readLine(in).split(" ");
            if (req.length < 2) return;
            while (!readLine(in).isEmpty()) { /* skip request headers */ }
            String method = req[0], target = req[1];
            int q = target.indexOf('?');
            Reply r = method.equals("GET") || method.equals("HEAD")
                    ? route(q < 0 ? target : target.substring(0, q), parseQuery(q < 0 ? "" : target.substring(q + 1)))
                    : new Reply(405, TEXT, "method not allowed", "Allow: GET, HEAD\r\n");
            byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + r.status() + (r.status() == 200 ? " OK" : r.status() == 404 ? " Not Found" : " Method Not Allowed")
                    + "\r\nDate: " + RFC1123.format(Instant.ofEpochSecond(nowSeconds())) + "\r\nContent-Type: " + r.type()
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n" + r.extraHeaders() + "\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!method.equals("HEAD")) out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("request failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) if (b != '\r' && sb.length() < 8192) sb.append((char) b);
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---- the server's behaviour ----

    private Reply route(String path, Map<String, String> q) {
        String passport = q.getOrDefault("passport", ""), sn = q.getOrDefault("sn", "");
        String otp = q.getOrDefault("otp", ""), sms = q.getOrDefault("sms", "");
        return switch (path) {
            case BASE + "/Time.aspx" -> new Reply(200, TEXT, "", "");
            case BASE + "/CreateToken.aspx" -> createToken(q.getOrDefault("code", ""), q.getOrDefault("dt", ""), q.getOrDefault("sign", ""));
            case BASE + "/SendSms.aspx" -> sendSms(passport);
            case BASE + "/Bind.aspx" -> bind(passport, sn, otp, sms);
            case BASE + "/Unbind.aspx" -> unbind(passport, sn, otp, sms);
            case BASE + "/BindList.aspx" -> passport.isEmpty() ? failed("1")
                    : json("{\"ok\":\"list\",\"bindgames\":" + str(listOf(serialsOf, passport)) + "}");
            case BASE + "/Accounts.aspx" -> sn.isEmpty() ? failed("1") : json("{\"ok\":" + str(listOf(passportsOf, sn)) + "}");
            default -> new Reply(404, TEXT, "not found", "");
        };
    }

    private Reply createToken(String code, String dt, String sign) {
        if (!code.equals(appCode)) return new Reply(200, TEXT, "error:invalid code", "");
        if (!sign.equals(hex(md5().digest((code + dt + signSecret).getBytes(StandardCharsets.UTF_8)))))
            return new Reply(200, TEXT, "error:invalid sign", "");
        byte[] key = new byte[16];
        rnd.nextBytes(key);
        String sn;
        do sn = String.format(Locale.ROOT, "SN%08d", rnd.nextInt(100_000_000)); while (keys.putIfAbsent(sn, key) != null);
        System.out.println("Issued serial " + sn + " key " + hex(key));
        return new Reply(200, TEXT, hex(key), "sn: " + sn + "\r\n");
    }

    private Reply sendSms(String passport) {
        if (passport.isEmpty()) return failed("1");
        String code = String.format(Locale.ROOT, "%06d", rnd.nextInt(1_000_000));
        smsCodes.put(passport, code);
        System.out.println("SMS to " + passport + ": " + code);
        return json("{\"ok\":\"sent\"}");
    }

    /** Checks shared by Bind and Unbind; returns a failure code or null. The SMS code is not consumed. */
    private String check(String passport, String sn, String otp, String sms) {
        if (List.of(passport, sn, otp, sms).contains("")) return "1";
        if (!sms.equals(smsCodes.get(passport))) return "2";
        byte[] key = keys.get(sn);
        if (key == null) return "4";
        long slice = nowSeconds() / 60;
        for (long s = slice - 1; s <= slice + 1; s++) if (otp(key, s).equals(otp)) return null;
        return "3";
    }

    private synchronized Reply bind(String passport, String sn, String otp, String sms) {
        String err = check(passport, sn, otp, sms);
        if (err != null) return failed(err);
        serialsOf.computeIfAbsent(passport, k -> new LinkedHashSet<>()).add(sn);
        passportsOf.computeIfAbsent(sn, k -> new LinkedHashSet<>()).add(passport);
        return json("{\"ok\":\"bound\",\"bindgames\":" + str(listOf(serialsOf, passport)) + "}");
    }

    private synchronized Reply unbind(String passport, String sn, String otp, String sms) {
        String err = check(passport, sn, otp, sms);
        if (err != null) return failed(err);
        if (!serialsOf.getOrDefault(passport, Set.of()).contains(sn)) return failed("5");
        serialsOf.get(passport).remove(sn);
        passportsOf.get(sn).remove(passport);
        return json("{\"ok\":\"unbound\"}");
    }

    /** JSON array text of the set stored under k (empty: "[]"). */
    private synchronized String listOf(Map<String, Set<String>> m, String k) {
        return m.getOrDefault(k, Set.of()).stream().map(KeyServer::str).collect(Collectors.joining(",", "[", "]"));
    }

    /** The app's OTP: md5(ASCII decimal of the minute slice, then key); first 6 digest bytes, each mod 10. */
    static String otp(byte[] key, long slice) {
        MessageDigest md = md5();
        md.update(Long.toString(slice).getBytes(StandardCharsets.US_ASCII));
        byte[] d = md.digest(key);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append("0123456789".charAt((d[i] & 0xFF) % 10));
        return sb.toString();
    }

    private long nowSeconds() { return System.currentTimeMillis() / 1000 + skewSeconds; }

    private static Reply json(String body) { return new Reply(200, JSON, body, ""); }

    private static Reply failed(String code) { return json("{\"failed\":\"" + code + "\"}"); }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static MessageDigest md5() {
        try { return MessageDigest.getInstance("MD5"); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }
}
