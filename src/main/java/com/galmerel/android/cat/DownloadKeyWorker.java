/*
 * Does the key download for AuthCodeDialog. It builds a timestamped, signed query, sends it to the
 * CreateToken path with a 3-second connect timeout, and tries up to MAX_RETRY_COUNT times. The
 * response is hex. It is decoded and, when a nonce is present, decrypted with that nonce, and
 * deliverKey then hands it on with the serial number. Failures go to reportError with a readable
 * message.
 */
package com.galmerel.android.cat;

import android.content.Context;
import android.util.Log;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * A helper class used by {@link AuthCodeDialog} to do the HTTP transfers
 * with the key services on the server.
 * 
 */
public class DownloadKeyWorker extends NetworkKeyExchanger {
    /** Maximum number of retries to talk to key service */
    private static final int MAX_RETRY_COUNT = 2;

    public DownloadKeyWorker(Context context,
                             String authCode,
                             KeyExchangeCallback callback) {
        super(context, authCode, callback);
    }

    /** @return the request path, including the extra query params. */
    @Override
    protected String getRequestPath() {
        return "/CreateToken.aspx";
    }

    /** Verifies and saves the OTP key we get in the response. */
    @Override
    protected boolean verifyResponse(String response, String serialNum) {
        // hexToBytes throws NumberFormatException on non-hex text; nothing here catches it.
        byte[] otpKey = CryptoUtils.hexToBytes(response);
        final byte[] nonce = this.getNonce();
        // Without a nonce, the decoded bytes are delivered unchanged.
        if (nonce != null) {
            // The nonce serves as the AES key, so its length must be a valid AES key size for the
            // cipher to initialise.
            final KeyParameter cipherKey = new KeyParameter(nonce);
            otpKey = CryptoUtils.decryptAesEcb(cipherKey, otpKey);
            if (otpKey == null) {
                final String msg = "cannot decrypt the key from server.";
                Log.e("DownloadKeyWorker", msg);
                reportError(this.resources
                		.getString(R.string.failed_to_decrypt_server_response_key));
                return false;
            }
        }
        deliverKey(serialNum, otpKey);
        return true;
    }

    @Override
    protected String buildRequestParam() {
        // A timestamp in whole seconds; sign is the lowercase 32-character MD5 hex of the code,
        // the time and the secret joined with no separators.
        final long ts = System.currentTimeMillis() / 1000;
        final String time = Long.toString(ts);
        final String sign = CryptoUtils.md5Default("YOUR_APP_CODE"+time+"YOUR_SIGN_SECRET");
        return String.format("code=%s&dt=%s&sign=%s", "YOUR_APP_CODE",time, sign);
    }

    @Override
    protected void exchangeKey() {
        try {
            final String  param = buildRequestParam();
            final URI uri = buildUri(getRequestPath(), param);
            final BasicHttpParams httpp = new BasicHttpParams();
            // Only the connect timeout is set, at 3000 ms.
            HttpConnectionParams.setConnectionTimeout(httpp, 3000);
            final DefaultHttpClient httpc = new DefaultHttpClient(httpp);
            Log.d("DownloadKeyWorker", "uri ---->" + uri.toString());
            // A successful fetchKey returns with no error report; otherwise another try is made
            // unless the exchange was aborted or cancelled.
            for (int i = 0; i < MAX_RETRY_COUNT; i++) {
            	if (fetchKey(httpc, uri)) {
                	Log.v("DownloadKeyWorker", "net get/put key successfully.");
                	return;
                }
            	if (aborted || isCancelled())
                	break;
            }
        } catch (IOException e) {
        	Log.w("DownloadKeyWorker", "cannot get/put key from server.", e);
        } catch (URISyntaxException e) {
        	Log.e("DownloadKeyWorker", "cannot get/put key from server.", e);
        }
        
        if (aborted)
            return; // the server's own error was reported already
        // Reached when every try failed, when the exchange was cancelled, or after an IO or URI
        // error.
        this.reportError("error:fail get key");
        Log.v("DownloadKeyWorker", "failed to get/put key.");
    }
}
