/*
 * Robolectric tests of ShowOTP and OtpKey: the displayed OTP and countdown, manual refresh and
 * copy, the menu, the password and challenge prompts, key creation by offline handshake, and the
 * OTP rule itself. rule reimplements the OTP and serves as the expected value; current also
 * accepts the OTP for one second earlier, so a tick during the check does not fail it. setUp
 * resets the static state that ShowOTP and OtpKey keep across instances. tearDown finishes and
 * destroys the screen that start opened, unless a test has cleared ctl.
 */
package com.galmerel.android.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowOtpTest {
	static final byte[] KEY = CryptoUtils.hexToBytes("00112233445566778899aabbccddeeff");
	static final String DIG = "0123456789";
	Context ctx;
	KeyStore store;
	ActivityController<ShowOTP> ctl;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		store = new KeyStore(ctx);
		KeyStore.listeners.clear();
		OtpKey.passwordCache.clear();
		// backPressed and exitScheduled are static, so a back press in an earlier test would
		// otherwise change how the back key acts here.
		ShowOTP.backPressed = false;
		ShowOTP.exitScheduled = false;
	}

	/** The OTP rule: md5(challenge? ‖ slice as decimal ‖ key), each digest byte mod the charset. */
	static String rule(byte[] key, byte[] ch, long t, int period, int digits, String chars) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// A challenge, when given, is hashed first; null means no challenge.
		if (ch != null) md.update(ch);
		md.update(Long.toString(t / period).getBytes());
		md.update(key);
		byte[] d = md.digest();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) sb.append(chars.charAt((d[i] & 0xFF) % chars.length()));
		return sb.toString();
	}

	/**
	 * MD5 of a followed by the UTF-8 bytes of b; the handshake test builds the expected key from
	 * two of these.
	 */
	static byte[] md5(byte[] a, String b) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(a);
		md.update(b.getBytes("utf-8"));
		return md.digest();
	}

	/** True when the OTP shown is the rule's for the current time or one second before. */
	boolean current(String shown, byte[] ch, int period) throws Exception {
		long t = OtpKey.currentTime(ctx);
		// t - 1 falls in the previous slice only at a boundary; otherwise both checks compute the
		// same OTP.
		return shown.equals(rule(KEY, ch, t, period, 6, DIG)) || shown.equals(rule(KEY, ch, t - 1, period, 6, DIG));
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			// Sleeps before each idle and ends with no extra idle before the assertion, unlike
			// KeyServerJobsTest.waitFor.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(cond.getAsBoolean());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static int secondsLeft(ShowOTP a) {
		// Strips every non-digit, so any label around the number is ignored.
		return Integer.parseInt(text(a, R.id.otp_refresh_time).replaceAll("\\D", ""));
	}

	long keyWithPeriod(int period) {
		long id = store.insertKey("SN1", KEY);
		// Null arguments leave the challenge flag, digits and charset as stored.
		store.updateKeySettings(id, null, null, period, null);
		return id;
	}

	ShowOTP start() {
		ctl = Robolectric.buildActivity(ShowOTP.class).setup();
		// The extra idle runs what ShowOTP posts during setup, such as dialogs or the first
		// refresh.
		ShadowLooper.idleMainLooper();
		return ctl.get();
	}

	/** Closes the screen that the test opened. */
	@After
	public void tearDown() {
		if (ctl == null) return;
		ctl.get().finish();
		ctl.destroy();
	}

	@Test
	public void showOtpShowsFixedTimeCountsDownAndAutoRefreshes() throws Exception {
		keyWithPeriod(5);
		long now = System.currentTimeMillis() / 1000;
		// 172800 plus a shift that makes the corrected time 2 mod 5, so the test starts
		// mid-period. Example: now ≡ 4 mod 5 gives floorMod(-2, 5) = 3, and 4 + 3 = 7 ≡ 2, since
		// 172800 is a multiple of 5.
		TimeFixPrefs.setTimeFix(ctx, 172800 + (int) Math.floorMod(2 - now, 5L)); // mid-period
		ShowOTP a = start();
		String first = text(a, R.id.otp_textview);
		assertTrue(current(first, null, 5));
		assertEquals("Key: SN1", text(a, R.id.using_key_info_text));
		String time = text(a, R.id.cur_token_time);
		// The last 19 characters hold the shown time as yyyy-MM-dd HH:mm:ss.
		long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.substring(time.length() - 19)).getTime() / 1000;
		assertTrue(Math.abs(shown - OtpKey.currentTime(ctx)) <= 2);
		// the seconds left are those of the period (within a tick), and the bar shows them
		int left = secondsLeft(a);
		// Expects left to be about 5 - (t mod 5); the +1, the wrap mod 5 and the limit of 2 allow
		// one tick either way. Example: t mod 5 = 2 expects 3, and left of 2, 3 or 4 passes.
		assertTrue(Math.floorMod(left - (5 - OtpKey.currentTime(ctx) % 5) + 1, 5) <= 2);
		int barLeft = a.ttlProgressBar.getMax() - a.ttlProgressBar.getProgress();
		// The bar may lag one second behind the text.
		assertTrue(left == barLeft || left == barLeft + 1);
		assertTrue(a.autoRefreshCheckBox.isChecked());
		waitFor(() -> secondsLeft(a) != left);
		// When the period ends the count restarts at 5, and 5 % 5 = 0 matches left - 1 when left
		// was 1.
		assertEquals(left - 1, secondsLeft(a) % 5); // one second less (5 once the period ends)
		waitFor(() -> !text(a, R.id.otp_textview).equals(first));
		assertTrue(current(text(a, R.id.otp_textview), null, 5));
	}

	@Test
	public void showOtpWithoutAutoRefreshExpiresUntilRefreshCopiesAndMenus() throws Exception {
		keyWithPeriod(3);
		ShowOTP a = start();
		a.findViewById(R.id.copy_otp_btn).performClick();
		String otp = text(a, R.id.otp_textview);
		assertEquals(otp, ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(ctx.getString(R.string.copy_successfully), ShadowToast.getTextOfLatestToast());
		// With auto refresh off, the refresh button is enabled and the OTP turns into otp_na once
		// its 3 s period ends, which also disables copy.
		a.autoRefreshCheckBox.performClick();
		assertFalse(a.autoRefreshCheckBox.isChecked());
		assertTrue(a.refreshButton.isEnabled());
		waitFor(() -> text(a, R.id.otp_textview).equals(ctx.getString(R.string.otp_na)));
		assertFalse(a.copyButton.isEnabled());
		assertTrue(a.refreshButton.isEnabled());
		a.refreshButton.performClick();
		assertTrue(current(text(a, R.id.otp_textview), null, 3));
		// A first back press only shows the exit prompt toast.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ctx.getString(R.string.prompt_exit), ShadowToast.getTextOfLatestToast());
		int[] ids = { R.id.tokens, R.id.about, R.id.fix_time, R.id.binding, R.id.accounts, R.id.guide };
		Class<?>[] screens = { ListTokens.class, AboutApp.class, FixTime.class, BindingApp.class, AccountList.class, GuidingScreen.class };
		for (int i = 0; i < ids.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(ids[i]));
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void withoutKeyRefreshShowsNoOtpAndDestroyEndsTheLoop() {
		ShowOTP a = start(); // no key: MakeNewKey is opened
		assertTrue(a.refreshButton.isEnabled());
		a.refreshButton.performClick();
		assertEquals(ctx.getString(R.string.otp_na), text(a, R.id.otp_textview));
		boolean[] rescued = { false }; // finishes the screen if destroy still waits for the loop after 5 s
		Thread rescue = new Thread(() -> {
			try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
			rescued[0] = true;
			a.finish();
		});
		rescue.start();
		// Destroy without finish must end ShowOTP's refresh loop by itself; if it blocked, the
		// rescue thread would finish the activity after 5 s and set rescued.
		ctl.pause().stop().destroy(); // the system destroys the screen without finishing it
		rescue.interrupt();
		assertFalse(rescued[0]);
		// Destroy must also remove the activity from the store listeners.
		assertFalse(KeyStore.listeners.contains(a));
		// ctl is cleared because it is already destroyed, so tearDown skips it.
		ctl = null;
	}

	@Test
	public void passwordKeyAsksUntilTheRightPassword() throws Exception {
		long id = keyWithPeriod(60);
		assertTrue(store.getKeyById(id).changePassword(ctx, "secret"));
		ShowOTP a = start();
		PasswordDialog d = (PasswordDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		click(d, android.R.id.button2);
		// Cancelling the password dialog marks the OTP unavailable because of encryption; refresh
		// asks again.
		assertEquals(ctx.getString(R.string.otp_na_because_of_encrypt), text(a, R.id.otp_textview));
		a.refreshButton.performClick();
		d = (PasswordDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((TextView) d.findViewById(R.id.password_edittext)).setText("wrong");
		click(d, android.R.id.button1);
		// A wrong password shows an error toast and keeps the dialog open.
		assertEquals(ctx.getString(R.string.key_password_error), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((TextView) d.findViewById(R.id.password_edittext)).setText("secret");
		click(d, android.R.id.button1);
		assertFalse(d.isShowing());
		assertTrue(current(text(a, R.id.otp_textview), null, 60));
	}

	@Test
	public void challengeKeyMakesOtpFromTheEnteredChallenge() throws Exception {
		long id = keyWithPeriod(60);
		store.updateKeySettings(id, true, null, null, null);
		ShowOTP a = start();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ChallengeDialog);
		click(ShadowDialog.getLatestDialog(), android.R.id.button2);
		assertEquals(ctx.getString(R.string.otp_na_need_challenge), text(a, R.id.otp_textview));
		a.refreshButton.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ChallengeDialog && d.isShowing());
		((TextView) d.findViewById(R.id.challenge_edittext)).setText("abc123");
		click(d, android.R.id.button1);
		// The UTF-8 bytes of the challenge text are hashed before the slice.
		assertTrue(current(text(a, R.id.otp_textview), "abc123".getBytes("utf-8"), 60));
	}

	MakeNewKey makeNewKey() throws Exception {
		MakeNewKey mk = Robolectric.buildActivity(MakeNewKey.class).setup().get();
		waitFor(() -> mk.worker == null); // the download fails: no server on this port
		ShadowLooper.idleMainLooper();
		// The first dialog shown is confirmed with OK, which brings up the list of key-making
		// methods.
		AlertDialog help = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return mk;
	}

	static OfflineHandshakeDialog pickOffline() {
		// Item 1 of the method list opens the offline handshake.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		return (OfflineHandshakeDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the peer's public value in two parts and presses OK; the handshake test splits one
	 * number across the fields, so the dialog joins them.
	 */
	static void answer(Dialog d, String first, String second) {
		((TextView) d.findViewById(R.id.first_input)).setText(first);
		((TextView) d.findViewById(R.id.second_input)).setText(second);
		click(d, android.R.id.button1);
	}

	@Test
	public void offlineHandshakeStoresTheAgreedKey() throws Exception {
		MakeNewKey mk = makeNewKey();
		OfflineHandshakeDialog d = pickOffline();
		// p and g come from string resources; ourY is the app's public value shown in the dialog.
		BigInteger p = new BigInteger(ctx.getString(R.string.ka_p)), g = new BigInteger(ctx.getString(R.string.ka_g));
		BigInteger ourY = new BigInteger(((TextView) d.findViewById(R.id.own_public_value)).getText().toString());
		// A random exponent below 2^100, plus 2, so it is at least 2.
		BigInteger x = new BigInteger(100, new SecureRandom()).add(BigInteger.TWO);
		String y = g.modPow(x, p).toString();
		answer(d, y.substring(0, y.length() / 2), y.substring(y.length() / 2));
		// Both sides reach the same secret: ourY^x mod p equals y raised to the app's own exponent
		// mod p. toByteArray may add a leading zero byte, and the expected key depends on that
		// exact form.
		byte[] agreed = ourY.modPow(x, p).toByteArray();
		// The 32-byte key is MD5(secret ‖ typed value as decimal) followed by MD5(secret ‖ app's
		// own value as decimal).
		byte[] k1 = md5(agreed, y), k2 = md5(agreed, ourY.toString()), expected = new byte[32];
		System.arraycopy(k1, 0, expected, 0, 16);
		System.arraycopy(k2, 0, expected, 16, 16);
		assertEquals(1, store.getAllKeys().size());
		OtpKey stored = store.getAllKeys().get(0);
		assertArrayEquals(expected, stored.getDecryptedKey());
		assertEquals(ctx.getString(R.string.key_saved_msg_fmt_no_name, stored.getKeyId()), ShadowToast.getTextOfLatestToast());
		assertTrue(mk.isFinishing());
	}

	@Test
	public void handshakeOutOfRangeStoresNothingAndOffersTheMethodsAgain() throws Exception {
		MakeNewKey mk = makeNewKey();
		String pMinus1 = new BigInteger(ctx.getString(R.string.ka_p)).subtract(BigInteger.ONE).toString();
		// 0 and 1, and p - 1 split after 16 digits, must each be rejected, storing nothing and
		// showing the method list again.
		String[][] bad = { { "0", "1" }, { pMinus1.substring(0, 16), pMinus1.substring(16) } };
		for (String[] v : bad) {
			answer(pickOffline(), v[0], v[1]);
			assertEquals(0, store.getAllKeys().size());
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the method-choice dialog has a list view, which is how it is told apart from a
			// message dialog.
			assertTrue(d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null);
			assertFalse(mk.isFinishing());
		}
	}

	@Test
	public void otpRuleFollowsPeriodDigitsCharsetAndSlice() throws Exception {
		// t = 1234567 leaves remainder 7 for periods 60 and 30, and remainder 5 for period 7.
		long t = 1234567;
		Object[][] cases = { { 60, 6, DIG }, { 30, 8, "0123456789ABCDEF" }, { 7, 4, "ABCDEFGHIJKLMNOPQRSTUVWXYZ" } };
		for (Object[] c : cases) {
			int period = (Integer) c[0], digits = (Integer) c[1];
			OtpKey k = new OtpKey(ctx, 1, "k", KEY, 0, null, false, period, (String) c[2], digits);
			int[] remain = new int[1];
			String otp = k.generateOtp(null, t, remain);
			assertEquals(rule(KEY, null, t, period, digits, (String) c[2]), otp);
			// remain receives the seconds already past in the slice, t mod period, so t - remain
			// is the slice's first second and one second earlier falls in the previous slice.
			assertEquals(t % period, remain[0]);
			assertEquals(otp, k.generateOtp(null, t - remain[0], null));
			assertNotEquals(otp, k.generateOtp(null, t - remain[0] - 1, null));
		}
	}

	@Test
	public void passwordAndChallengeBranches() throws Exception {
		long id = keyWithPeriod(60);
		store.getKeyById(id).changePassword(ctx, "secret");
		OtpKey locked = store.getKeyById(id);
		assertFalse(locked.unlockWithPassword(ctx, "wrong"));
		// A wrong password caches nothing and leaves the key locked, so generateOtp throws.
		assertThrows(KeyLockedException.class, () -> locked.generateOtp(null, 100L, null));
		assertTrue(OtpKey.passwordCache.isEmpty());
		assertTrue(locked.unlockWithPassword(ctx, "secret"));
		assertEquals("secret", OtpKey.passwordCache.get(id));
		assertEquals(rule(KEY, null, 100, 60, 6, DIG), locked.generateOtp(null, 100L, null));
		// With the password cached, tryAutoUnlock succeeds on a fresh copy of the key.
		assertTrue(store.getKeyById(id).tryAutoUnlock(ctx, true));

		OtpKey plain = new OtpKey(ctx, 2, "p", KEY, 0, null, false, 60, DIG, 6);
		OtpKey challenged = new OtpKey(ctx, 3, "c", KEY, 0, null, true, 60, DIG, 6);
		// A key without the challenge flag refuses a challenge, and a key with it refuses null.
		assertThrows(UnexpectedChallengeException.class, () -> plain.generateOtp(new byte[] { 1 }, 100L, null));
		assertThrows(ChallengeRequiredException.class, () -> challenged.generateOtp(null, 100L, null));
		assertEquals(rule(KEY, new byte[] { 1 }, 100, 60, 6, DIG), challenged.generateOtp(new byte[] { 1 }, 100L, null));
	}
}
