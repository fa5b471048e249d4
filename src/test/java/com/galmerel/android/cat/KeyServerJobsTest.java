/*
 * Robolectric tests of the network jobs against the stub KeyServer: downloading a key in
 * MakeNewKey, the auth-code route, the error toasts for a refusing, absent or malformed server,
 * and the FixTime clock correction that ShowOTP then uses. Each test starts the stub on the port
 * from R.integer.svr_url_port and stops it afterwards. The work runs on background threads, so
 * waitFor polls a condition while idling the main looper. Some tests set the stub's appCode,
 * signSecret or skewSeconds to steer its replies.
 */
package com.galmerel.android.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.KeyServer;

/** Keys downloaded from the key server, and the time correction. */
@RunWith(RobolectricTestRunner.class)
public class KeyServerJobsTest {
	Context ctx;
	KeyServer server;

	@Before public void startServer() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = KeyServer.start(ctx.getResources().getInteger(R.integer.svr_url_port), 0);
	}

	@After public void stopServer() { server.stop(); }

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 200 polls 50 ms apart, about 10 s, idling the looper each time so posted results
		// run; a final idle precedes the assertion.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	/** The OTP shown must be the key's for now + offset (or the slice before, at a boundary). */
	static void assertOtp(ShowOTP otp, byte[] key, long offset) throws Exception {
		String shown = ((TextView) otp.findViewById(R.id.otp_textview)).getText().toString();
		// Slices are 60 s long here; the slice before is also accepted in case the OTP was drawn
		// just before a boundary. Example: t = 120 gives slice 2, and slice 1 also passes.
		long t = System.currentTimeMillis() / 1000 + offset;
		if (!shown.equals(otp(key, t / 60 - 1))) assertEquals(otp(key, t / 60), shown);
	}

	/**
	 * Six digits, each an unsigned digest byte mod 10, from the MD5 of the slice in decimal
	 * followed by the key: the same rule as KeyStoreTest.expectedOtp at the default settings.
	 */
	static String otp(byte[] key, long slice) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(Long.toString(slice).getBytes());
		byte[] d = md.digest(key);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) sb.append((d[i] & 0xFF) % 10);
		return sb.toString();
	}

	/** Dialog 4 OK, dialog 1 item 0, then a code in the auth code dialog and OK; returns that dialog. */
	static AuthCodeDialog enterAuthCode() {
		((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		AuthCodeDialog auth = (AuthCodeDialog) ShadowDialog.getLatestDialog();
		((EditText) auth.findViewById(R.id.auth_code)).setText("1234");
		auth.findViewById(R.id.buttonOK).performClick();
		return auth;
	}

	@Test public void showOtpWithoutKeyDownloadsOneAndShowsItsOtp() throws Exception {
		// ShowOTP is paused so that it stays in the background while MakeNewKey, the activity it
		// started for lack of a key, runs.
		ActivityController<ShowOTP> oc = Robolectric.buildActivity(ShowOTP.class).setup().pause();
		MakeNewKey mk = Robolectric.buildActivity(MakeNewKey.class, shadowOf(oc.get()).getNextStartedActivity()).setup().get();
		assertTrue(ShadowDialog.getShownDialogs().get(0).isShowing()); // dialog 4
		// The download starts on its own, and the activity finishes once the key is saved.
		waitFor(mk::isFinishing);
		String serial = new KeyStore(ctx).getAllKeys().get(0).getDisplayName(ctx);
		assertEquals(ctx.getString(R.string.key_saved_msg_fmt, serial), ShadowToast.getTextOfLatestToast());
		oc.resume();
		// The stub returns the key it issued for a serial, so the OTP is checked against the exact
		// bytes that were stored.
		assertOtp(oc.get(), server.keyOf(serial), 0);
		oc.get().finish();
		oc.destroy();
	}

	@Test public void authCodeDialogDownloadsAndSavesAKey() throws Exception {
		server.appCode = "refused"; // keeps the automatic download from storing a key
		MakeNewKey mk = Robolectric.buildActivity(MakeNewKey.class).setup().get();
		// worker becomes null once the background download has ended, whatever its outcome.
		waitFor(() -> mk.worker == null);
		server.appCode = "YOUR_APP_CODE";
		AuthCodeDialog auth = enterAuthCode();
		waitFor(mk::isFinishing);
		OtpKey key = new KeyStore(ctx).getAllKeys().get(0);
		String serial = key.getDisplayName(ctx);
		assertNotNull(server.keyOf(serial));
		assertEquals(ctx.getString(R.string.key_saved_msg_fmt_with_name, key.getKeyId(), serial),
				ShadowToast.getTextOfLatestToast());
		// Both the auth dialog and its progress dialog must be gone after success.
		assertFalse(auth.progressDialog.isShowing() || auth.isShowing());
	}

	@Test public void refusedOrUnreachableServerToastsAndStoresNothing() throws Exception {
		String[] texts = ctx.getResources().getStringArray(R.array.display_msg_array);
		// With a changed signing secret the stub's reply fails the app's signature check, giving
		// the invalid-sign message.
		server.signSecret = "changed";
		MakeNewKey mk = Robolectric.buildActivity(MakeNewKey.class).setup().get();
		waitFor(() -> mk.worker == null);
		assertEquals(texts[2], ShadowToast.getTextOfLatestToast()); // error:invalid sign, and no generic error after it
		server.stop();
		enterAuthCode();
		Dialog methods = ShadowDialog.getShownDialogs().get(2); // dialog 1 (after dialog 4 and the progress)
		waitFor(methods::isShowing); // shown again: the user can try again
		assertEquals(texts[0], ShadowToast.getTextOfLatestToast()); // error:fail get key
		assertTrue(new KeyStore(ctx).getAllKeys().isEmpty());
		assertFalse(mk.isFinishing());

		// After server.stop the port is free, so a raw socket takes it and answers with an HTTP
		// 200 whose two-byte body is only CRLF, which the app cannot use as a key.
		try (ServerSocket blank = new ServerSocket(ctx.getResources().getInteger(R.integer.svr_url_port))) {
			new Thread(() -> { // answers every request with a blank line
				try { while (true) try (Socket c = blank.accept()) {
					c.getInputStream().read(new byte[4096]);
					c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n\r\n".getBytes());
				} } catch (IOException e) { }
			}).start();
			// Counting toasts proves that exactly one error toast appears for the bad response.
			int toasts = ShadowToast.shownToastCount();
			MakeNewKey again = Robolectric.buildActivity(MakeNewKey.class).setup().get();
			waitFor(() -> again.worker == null);
			assertEquals(toasts + 1, ShadowToast.shownToastCount()); // error:bad response, once
			assertEquals(texts[1], ShadowToast.getTextOfLatestToast());
		}
	}

	static String hoursMinutes(FixTime ft, int offset) {
		// Formats the FixTime calendar plus offset seconds as time_text is expected to read, hours
		// and minutes in the default time zone.
		Date d = new Date(ft.calendar.getTimeInMillis() + offset * 1000L);
		return String.format("%02d : %02d", d.getHours(), d.getMinutes());
	}

	static FixTime syncTime(FixTime ft) throws Exception {
		ft.findViewById(R.id.sync_time_btn).performClick();
		// Confirms the dialog that the sync button opens, then waits until the progress dialog is
		// gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> !ft.progressDialog.isShowing());
		return ft;
	}

	@Test public void fixTimeSyncsFromServersSetsTimeAndShowOtpUsesIt() throws Exception {
		// The stub reports a clock 300 s ahead; the stored fix must land within 2 s of that,
		// allowing for the time the request takes.
		server.skewSeconds = 300;
		byte[] key = CryptoUtils.hexToBytes("00112233445566778899aabbccddeeff");
		new KeyStore(ctx).insertKey("SN1", key);
		ActivityController<ShowOTP> oc = Robolectric.buildActivity(ShowOTP.class).setup();
		shadowOf(oc.get()).clickMenuItem(R.id.fix_time);
		oc.pause();
		FixTime ft = Robolectric.buildActivity(FixTime.class, shadowOf(oc.get()).getNextStartedActivity()).setup().get();
		TextView time = ft.findViewById(R.id.time_text);
		assertEquals(hoursMinutes(ft, 0), time.getText().toString());
		assertTrue(((TextView) ft.findViewById(R.id.date_text)).getText().length() > 0);
		int fix = TimeFixPrefs.getTimeFix(syncTime(ft));
		assertTrue("offset " + fix, Math.abs(fix - 300) <= 2);
		assertEquals(hoursMinutes(ft, fix), time.getText().toString());

		Calendar c = (Calendar) ft.calendar.clone();
		c.add(Calendar.MINUTE, 10);
		ft.findViewById(R.id.set_time_btn).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		int set = TimeFixPrefs.getTimeFix(ctx);
		// The picker sets only the hour and minute, so the result is today at that time; if adding
		// 10 minutes crossed midnight, the fix is 600 minus one day.
		assertTrue("offset " + set, set == 600 || set == 600 - 86400); // today at the picked time
		assertEquals(hoursMinutes(ft, 600), time.getText().toString());

		oc.resume();
		// ShowOTP now takes its slice from the corrected time.
		assertOtp(oc.get(), key, set);
		oc.get().finish();
		oc.destroy();
	}

	@Test public void fixTimeWithServerDownToastsNetworkError() throws Exception {
		server.stop();
		// A fix stored beforehand must survive the failed sync.
		TimeFixPrefs.setTimeFix(ctx, 300);
		syncTime(Robolectric.buildActivity(FixTime.class).setup().get());
		assertEquals(ctx.getString(R.string.check_network_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(300, TimeFixPrefs.getTimeFix(ctx)); // the earlier fix stays
	}
}
