/*
 * Robolectric tests of KeyStore storage and of ShowOTP showing a stored key after the splash
 * screen. expectedOtp is the test's own copy of the OTP rule and serves as the expected value. The
 * second test runs insert, update, delete and current-key selection while a listener records each
 * operation code and key id.
 */
package com.galmerel.android.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
	/** The OTP rule of OtpKey.generateOtp, computed here from the key bytes. */
	static String expectedOtp(byte[] key, long time, int period, int digits, String chars) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The slice number is hashed as decimal text before the key; time 125 with period 60 feeds
		// the text "2".
		md.update(Long.toString(time / period).getBytes());
		md.update(key);
		byte[] d = md.digest();
		StringBuilder sb = new StringBuilder();
		// Each of the first digits digest bytes picks one character, read unsigned and taken mod
		// the charset length; digits must not exceed the 16 bytes of an MD5 digest.
		for (int i = 0; i < digits; i++) sb.append(chars.charAt((d[i] & 0xFF) % chars.length()));
		return sb.toString();
	}

	@Test
	public void showOtpShowsTheStoredKeysOtp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] bytes = CryptoUtils.hexToBytes("00112233445566778899aabbccddeeff");
		long id = new KeyStore(context).insertKey("SN1", bytes);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShowOtpTest.waitFor(splash::isFinishing); // the app's start: the splash time ends
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ShowOTP.class.getName(), next.getComponent().getClassName());
		ActivityController<ShowOTP> controller = Robolectric.buildActivity(ShowOTP.class, next).setup();
		ShowOTP otp = controller.get();
		String shown = ((TextView) otp.findViewById(R.id.otp_textview)).getText().toString();
		String now = expectedOtp(bytes, OtpKey.currentTime(context), 60, 6, "0123456789");
		// A slice boundary may have passed since the OTP was drawn, so the previous 60 s slice is
		// accepted too.
		String before = expectedOtp(bytes, OtpKey.currentTime(context) - 60, 60, 6, "0123456789");
		if (!shown.equals(before)) assertEquals(now, shown);
		assertEquals("Key: SN1", ((TextView) otp.findViewById(R.id.using_key_info_text)).getText().toString());
		otp.finish();
		controller.destroy();
	}

	@Test
	public void keyStoreStoresReadsDeletesAndPicksTheCurrentKey() {
		Context context = RuntimeEnvironment.getApplication();
		KeyStore store = new KeyStore(context);
		SharedPreferences prefs = context.getSharedPreferences("key_pref", Context.MODE_PRIVATE);
		final StringBuilder events = new StringBuilder();
		KeyStoreListener listener = new KeyStoreListener() {
			@Override public void onKeyChanged(int op, long keyId) { events.append(op).append(':').append(keyId).append(' '); }
		};
		KeyStore.addListener(listener);
		try {
			// An empty store has no current or latest key.
			assertNull(store.getCurrentOrLatestKey(prefs));
			long a = store.insertKey("A", new byte[] { 1, 2 });
			long b = store.insertKey(null, new byte[] { 3 });
			OtpKey key = store.getKeyById(a);
			assertEquals("A", key.getLabel());
			assertEquals(60, key.getPeriod());
			assertEquals(6, key.getDigitCount());
			assertEquals("0123456789", key.getCharset());
			// With no current id stored, the latest inserted key, b, is chosen.
			assertEquals(b, store.getCurrentOrLatestKey(prefs).getKeyId());
			KeyStore.setCurrentKeyId(prefs, a);
			assertEquals(a, store.getCurrentOrLatestKey(prefs).getKeyId());

			// Null settings leave those fields unchanged: the period stays 60.
			store.updateKeySettings(a, true, 8, null, null);
			// A non-null checksum marks the key as having one; writing null removes it.
			store.updateKeyData(a, new byte[] { 9 }, new byte[] { 7 });
			key = store.getKeyById(a);
			assertEquals(8, key.getDigitCount());
			assertEquals(60, key.getPeriod());
			assertEquals(true, key.isChallengeRequired());
			assertEquals(true, key.hasChecksum());
			store.updateKeyData(a, new byte[] { 9 }, null);
			assertEquals(false, store.getKeyById(a).hasChecksum());

			assertEquals(true, store.deleteKey(a));
			assertEquals(false, store.deleteKey(a));
			assertNull(store.getKeyById(a));
			assertEquals(b, store.getCurrentOrLatestKey(prefs).getKeyId());
			assertEquals(1, store.getAllKeys().size());
			// Events in order: two inserts (op 1), the settings update (2), two data updates (4)
			// and the delete (3); the failed second delete reports nothing.
			assertEquals("1:" + a + " 1:" + b + " 2:" + a + " 4:" + a + " 4:" + a + " 3:" + a + " ", events.toString());
		} finally {
			KeyStore.removeListener(listener);
		}
	}
}
