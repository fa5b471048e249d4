/*
 * Robolectric tests for the key-management screens: the token list, token details with its delete
 * and set-password confirmations, renaming, setting and clearing a password, OTP options, and the
 * about and help screens. Each test seeds a fresh KeyStore with the same key bytes and opens a
 * screen with the key id in the EXTRA extra. It then drives views or menu items and checks the
 * store, the toasts and which activity was asked for next. setUp clears the static password cache
 * and the store listeners, so state from an earlier test neither unlocks keys nor receives store
 * events.
 */
package com.galmerel.android.cat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyManagementTest {
	/**
	 * Intent extra under which the screens read the key id; open writes it and assertOpens checks
	 * it.
	 */
	static final String EXTRA = "com.yoo_e.android.cat.key_id";
	static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	final byte[] bytes = CryptoUtils.hexToBytes("00112233445566778899aabbccddeeff");
	Context ctx;
	KeyStore store;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		store = new KeyStore(ctx);
		// passwordCache is static, so a password entered in one test would otherwise leave keys
		// unlocked in the next.
		OtpKey.passwordCache.clear();
		// Listeners are static as well; activities left from earlier tests are dropped so store
		// changes no longer reach them.
		KeyStore.listeners.clear();
	}

	@After
	public void tearDown() {
		// Cleared again after each test so registrations made by this test's activities do not
		// outlive it.
		KeyStore.listeners.clear();
	}

	<T extends Activity> T open(Class<T> c, long keyId) {
		// setup runs create, start and resume, so the returned activity has already read its key
		// and filled its views.
		return Robolectric.buildActivity(c, new Intent(ctx, c).putExtra(EXTRA, keyId)).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(View v) {
		v.performClick();
		// Idling the main looper runs what the click posted, such as a dialog dismissal or a store
		// update, before the test checks the result.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Checks the next activity the given one started; a negative keyId skips the extra check, for
	 * screens opened without a key.
	 */
	static void assertOpens(Activity from, Class<?> c, long keyId) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		if (keyId >= 0) assertEquals(keyId, i.getLongExtra(EXTRA, -1));
	}

	SharedPreferences prefs() {
		// The same preference file that holds the current key id; tests set and read it through
		// KeyStore.
		return ctx.getSharedPreferences("key_pref", Context.MODE_PRIVATE);
	}

	/**
	 * Opens a confirmation dialog from a menu item, ticks its continue checkbox (which enables OK)
	 * and presses OK (button1); returns the dialog so callers can check its type.
	 */
	Dialog confirm(Activity a, int menuItem) {
		shadowOf(a).clickMenuItem(menuItem);
		Dialog d = ShadowDialog.getLatestDialog();
		click(d.findViewById(R.id.continue_checkbox));
		click(d.findViewById(android.R.id.button1));
		return d;
	}

	static byte[] md5(byte[] b) throws Exception {
		return MessageDigest.getInstance("MD5").digest(b);
	}

	@Test
	public void listTokensOpensFromMenuAndTapMakesKeyCurrent() {
		long a = store.insertKey("A", bytes), b = store.insertKey("B", bytes);
		// With A made current, the list must check row 0 even though B is the latest key.
		KeyStore.setCurrentKeyId(prefs(), a);
		ActivityController<ShowOTP> oc = Robolectric.buildActivity(ShowOTP.class).setup();
		shadowOf(oc.get()).clickMenuItem(R.id.tokens);
		assertOpens(oc.get(), ListTokens.class, -1);
		oc.get().finish();
		oc.destroy();

		ListTokens list = Robolectric.buildActivity(ListTokens.class).setup().get();
		ListView lv = list.findViewById(R.id.token_list_view);
		assertEquals(2, lv.getCount());
		assertEquals("B", lv.getItemAtPosition(1).toString());
		assertEquals(0, lv.getCheckedItemPosition());
		// Clicking row 1 must store B as the current key and close the list.
		lv.performItemClick(null, 1, 1);
		assertEquals(b, store.getCurrentOrLatestKey(prefs()).getKeyId());
		assertTrue(list.isFinishing());
	}

	@Test
	public void listTokensFollowsStoreAndOpensDetailsAndNewKey() {
		ListTokens list = Robolectric.buildActivity(ListTokens.class).setup().get();
		// An empty store makes the list open MakeNewKey at once.
		assertOpens(list, MakeNewKey.class, -1); // no keys yet
		ListView lv = list.findViewById(R.id.token_list_view);
		long a = store.insertKey("A", bytes), b = store.insertKey("B", bytes);
		store.insertKey("C", bytes);
		// Inserts reach the open list through the store listeners; idling lets it rebuild its
		// rows.
		ShadowLooper.idleMainLooper();
		assertEquals(3, lv.getCount());
		assertEquals(2, lv.getCheckedItemPosition()); // the latest key
		store.deleteKey(a);
		ShadowLooper.idleMainLooper();
		assertEquals(2, lv.getCount());
		assertEquals("B", lv.getItemAtPosition(0).toString());
		// After A is deleted, C moves from row 2 to row 1 and stays checked, so the check follows
		// the key and not the row.
		assertEquals(1, lv.getCheckedItemPosition()); // still C

		// A plain RoboMenuItem carries no menu info, so this one reports row 0 (B) as a long press
		// on the list would.
		RoboMenuItem details = new RoboMenuItem(R.id.details) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(lv, 0, 0);
			}
		};
		assertTrue(list.onContextItemSelected(details));
		assertOpens(list, ShowTokenDetails.class, b);
		shadowOf(list).clickMenuItem(R.id._new);
		assertOpens(list, MakeNewKey.class, -1);
	}

	@Test
	public void tokenDetailsShowsKeyAndOpensEditors() throws Exception {
		// A null label is shown as the unnamed-key string.
		long id = store.insertKey(null, bytes);
		ShowTokenDetails d = open(ShowTokenDetails.class, id);
		assertEquals(ctx.getString(R.string.unnamed_key_name), text(d, R.id.sn));
		long ms = store.getKeyById(id).getTimestamp() * 1000;
		assertEquals(DateFormat.getDateFormat(ctx).format(ms) + " " + DateFormat.getTimeFormat(ctx).format(ms),
				text(d, R.id.create_time));
		// The fingerprint is the MD5 of the key bytes as 32 zero-padded lowercase hex digits;
		// signum 1 makes BigInteger read the digest as unsigned.
		assertEquals(String.format("%032x", new BigInteger(1, md5(bytes))), text(d, R.id.fingerprint));
		assertEquals(ctx.getString(R.string.no), text(d, R.id.if_encrypted_text));
		shadowOf(d).clickMenuItem(R.id.rename);
		assertOpens(d, SetTokenName.class, id);
		shadowOf(d).clickMenuItem(R.id.otp_options);
		assertOpens(d, SetOTPOptions.class, id);
	}

	@Test
	public void tokenDetailsDialogsDeleteKeyAndOpenSetPassword() {
		long a = store.insertKey("A", bytes), b = store.insertKey("B", bytes);
		ShowTokenDetails d = open(ShowTokenDetails.class, b);
		// set_password goes through a WarningDialog before SetKeyPassword opens for the same key.
		assertTrue(confirm(d, R.id.set_password) instanceof WarningDialog);
		assertOpens(d, SetKeyPassword.class, b);
		assertTrue(confirm(d, R.id.delete) instanceof DeleteKeyDialog);
		assertNull(store.getKeyById(b));
		assertEquals(ctx.getString(R.string.key_deleted_info_fmt, b, "B"), ShadowToast.getTextOfLatestToast());
		// Deleting a key while another one remains returns to ListTokens; deleting the last key,
		// below, opens MakeNewKey instead.
		assertOpens(d, ListTokens.class, -1);
		assertTrue(d.isFinishing()); // the deleted key's details close

		d = open(ShowTokenDetails.class, a);
		confirm(d, R.id.delete);
		assertTrue(store.getAllKeys().isEmpty());
		assertOpens(d, MakeNewKey.class, -1);
	}

	@Test
	public void okButtonsFollowCheckboxMatchingPasswordsAndNonBlankName() {
		long id = store.insertKey("A", bytes);
		ShowTokenDetails d = open(ShowTokenDetails.class, id);
		// For both confirmations, OK stays disabled until the checkbox is ticked, and Cancel
		// (button2) closes the dialog with no effect.
		for (int item : new int[] { R.id.delete, R.id.set_password }) {
			shadowOf(d).clickMenuItem(item);
			Dialog dlg = ShadowDialog.getLatestDialog();
			View ok = dlg.findViewById(android.R.id.button1);
			assertFalse(ok.isEnabled());
			click(dlg.findViewById(R.id.continue_checkbox));
			assertTrue(ok.isEnabled());
			click(dlg.findViewById(android.R.id.button2));
			assertFalse(dlg.isShowing());
		}
		assertNotNull(store.getKeyById(id));
		assertNull(shadowOf(d).getNextStartedActivity());

		SetKeyPassword p = open(SetKeyPassword.class, id);
		// Pairs are (empty, empty), (a, empty), (a, a) and (a, b); OK is enabled only at the even
		// indexes, so only matching entries enable it, including two empty ones, which clear a
		// password.
		String[][] pairs = { { "", "" }, { "a", "" }, { "a", "a" }, { "a", "b" } };
		for (int i = 0; i < pairs.length; i++) {
			((EditText) p.findViewById(R.id.key_password)).setText(pairs[i][0]);
			((EditText) p.findViewById(R.id.key_password2)).setText(pairs[i][1]);
			assertEquals(i % 2 == 0, p.findViewById(android.R.id.button1).isEnabled());
		}

		SetTokenName n = open(SetTokenName.class, id);
		EditText name = n.findViewById(R.id.token_name);
		View ok = n.findViewById(android.R.id.button1);
		// Empty and whitespace-only names keep OK disabled, and clicking it anyway must neither
		// store the name nor close the screen.
		for (String blank : new String[] { "", "  \t " }) {
			name.setText(blank);
			assertFalse(ok.isEnabled());
			click(ok);
		}
		assertEquals("A", store.getKeyById(id).getLabel());
		assertFalse(n.isFinishing());
	}

	/**
	 * Fills both password fields with the same value and presses OK.
	 */
	void typePasswords(SetKeyPassword p, String pwd) {
		((EditText) p.findViewById(R.id.key_password)).setText(pwd);
		((EditText) p.findViewById(R.id.key_password2)).setText(pwd);
		click(p.findViewById(android.R.id.button1));
	}

	@Test
	public void setKeyPasswordEncryptsKey() throws Exception {
		long id = store.insertKey("A", bytes);
		SetKeyPassword p = open(SetKeyPassword.class, id);
		typePasswords(p, "secret");
		assertEquals(ctx.getString(R.string.encrypt_key_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		OtpKey k = store.getKeyById(id);
		assertTrue(k.hasChecksum());
		// The stored checksum is the MD5 of the plain key bytes.
		assertArrayEquals(md5(bytes), k.getKeyChecksum());
		assertEquals(ctx.getString(R.string.yes), text(open(ShowTokenDetails.class, id), R.id.if_encrypted_text));
		ActivityController<ShowOTP> oc = Robolectric.buildActivity(ShowOTP.class).setup();
		// Opening ShowOTP with the now encrypted key brings up a PasswordDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
		oc.get().finish();
		oc.destroy();
	}

	@Test
	public void setKeyPasswordUnlocksEncryptedKeyThenClearsPassword() throws Exception {
		long id = store.insertKey("A", bytes);
		store.getKeyById(id).changePassword(ctx, "secret");
		// changePassword leaves the password cached; clearing the cache makes the key locked, as
		// after a fresh start.
		OtpKey.passwordCache.clear();
		SetKeyPassword p = open(SetKeyPassword.class, id);
		// Clearing needs the plain key, so while the key is locked a PasswordDialog appears and
		// the screen stays open.
		typePasswords(p, "");
		PasswordDialog pd = (PasswordDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		assertFalse(p.isFinishing());
		// A wrong password leaves the dialog up; the right one closes it.
		for (String pwd : new String[] { "wrong", "secret" }) {
			((EditText) pd.findViewById(R.id.password_edittext)).setText(pwd);
			click(pd.findViewById(android.R.id.button1));
		}
		assertFalse(pd.isShowing());
		assertTrue(store.getKeyById(id).hasChecksum()); // nothing saved yet
		// Pressing OK again, now unlocked, clears the password: the checksum is gone and the key
		// is stored in plain.
		click(p.findViewById(android.R.id.button1));
		assertEquals(ctx.getString(R.string.clear_key_password_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		OtpKey k = store.getKeyById(id);
		assertFalse(k.hasChecksum());
		assertArrayEquals(bytes, k.getDecryptedKey());
	}

	@Test
	public void setTokenNameStoresTrimmedName() {
		long id = store.insertKey("Old", bytes);
		SetTokenName n = open(SetTokenName.class, id);
		assertEquals(Long.toString(id), text(n, R.id.key_id_text));
		EditText name = n.findViewById(R.id.token_name);
		assertEquals("Old", name.getText().toString());
		// The whole existing name (3 characters) starts selected, so typing replaces it.
		assertEquals(0, name.getSelectionStart());
		assertEquals(3, name.getSelectionEnd());
		name.setText("  New name ");
		click(n.findViewById(android.R.id.button1));
		// The name is stored without its leading and trailing spaces.
		assertEquals("New name", store.getKeyById(id).getLabel());
		assertTrue(n.isFinishing());
	}

	@Test
	public void setOtpOptionsShowsResetsAndStoresOptions() throws Exception {
		long id = store.insertKey("A", bytes);
		// Challenge on, 8 digits, period 30 and the hex charset; each spinner then showing index 1
		// means these values are second in their resource arrays.
		store.updateKeySettings(id, true, 8, 30, "0123456789ABCDEF");
		SetOTPOptions o = open(SetOTPOptions.class, id);
		int[] spinnerIds = { R.id.otp_len_spinner, R.id.otp_slice_spinner, R.id.otp_chars_spinner };
		int[] lengths = { ctx.getResources().getIntArray(R.array.otp_len_values).length,
				ctx.getResources().getIntArray(R.array.otp_slice_values).length,
				ctx.getResources().getStringArray(R.array.otp_chars_values).length };
		CheckBox challenge = o.findViewById(R.id.challenge_checkbox);
		assertTrue(challenge.isChecked());
		for (int i = 0; i < 3; i++) {
			Spinner s = o.findViewById(spinnerIds[i]);
			assertEquals(lengths[i], s.getCount());
			assertEquals(1, s.getSelectedItemPosition());
		}
		// Reset (button2) returns the form to its defaults, challenge off and every spinner at its
		// first entry, without saving: the stored digit count is still 8.
		click(o.findViewById(android.R.id.button2)); // Reset
		assertFalse(challenge.isChecked());
		for (int sid : spinnerIds) {
			Spinner s = o.findViewById(sid);
			assertEquals(0, s.getSelectedItemPosition());
			s.setSelection(2);
		}
		assertEquals(8, store.getKeyById(id).getDigitCount());
		click(o.findViewById(android.R.id.button1));
		assertEquals(ctx.getString(R.string.otp_options_saved_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(o.isFinishing());
		OtpKey k = store.getKeyById(id);
		assertFalse(k.isChallengeRequired());
		// After index 2 is picked on every spinner, time 100000 must give the rule's OTP for
		// period 120, 4 digits and the letters, so those are the third entries of the slice,
		// length and charset arrays.
		assertEquals(KeyStoreTest.expectedOtp(bytes, 100000, 120, 4, LETTERS), k.generateOtp(null, 100000L, null));
	}

	@Test
	public void aboutShowsVersionAndHelpOpensBlank() {
		AboutApp about = Robolectric.buildActivity(AboutApp.class).setup().get();
		assertEquals(ctx.getString(R.string.app_version), text(about, R.id.app_ver_textview));
		HelpApp help = Robolectric.buildActivity(HelpApp.class).setup().get();
		assertFalse(help.isFinishing());
		// The help screen's content frame has no children.
		assertEquals(0, ((ViewGroup) help.findViewById(android.R.id.content)).getChildCount());
	}
}
