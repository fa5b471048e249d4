/*
 * Receives the outcome of a password-dialog unlock, with a wrong password reported together with
 * the dialog that collected it.
 */
package com.galmerel.android.cat;

public interface KeyUnlockCallback {
	/**
	 * Called when the entered password did not unlock the key.
	 */
	public void onWrongPassword(OtpKey key, PasswordDialog dialog);

	/**
	 * Called with true when the entered password has unlocked the key,
	 * or with false when the user cancelled the password dialog.
	 */
	public void onUnlockResult(OtpKey key, boolean resultOk);
}
