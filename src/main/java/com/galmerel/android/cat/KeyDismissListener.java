/*
 * Turns the closing of a password dialog into an unlock attempt on the held key, and reports the
 * outcome through the callback.
 */
package com.galmerel.android.cat;

import android.content.Context;
import android.content.DialogInterface;

class KeyDismissListener implements DialogInterface.OnDismissListener {
	final OtpKey key;
	final PasswordDialog dialog;
	final KeyUnlockCallback callback; 
	final Context context;
	KeyDismissListener(OtpKey key, 
			PasswordDialog passwordDialog,
			KeyUnlockCallback callback,
			Context context) {
		this.key = key;
		this.dialog = passwordDialog;
		this.callback = callback;	
		this.context = context;
	}
	@Override
	public void onDismiss(DialogInterface iface) {
		boolean success = false;
		
		// A null password means the user cancelled and falls through to the false result below. A
		// wrong password instead calls onWrongPassword and returns, so no unlock result is
		// reported for it.
		do {
			String pwd = this.dialog.getPassword();
			if (pwd == null) break; // user cancelled
			
			boolean unlock = key.unlockWithPassword(context, pwd);
			if (unlock) {
				success = true;			
				callback.onUnlockResult(key, true);
			} else {
				callback.onWrongPassword(key, dialog);
				return;
			}
		} while (false);
		
		if (!success) callback.onUnlockResult(key, false);
	}
}
