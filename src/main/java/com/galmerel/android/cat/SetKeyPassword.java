/*
 * Lets the user set or clear the password on a key loaded from the launching intent. onCreate
 * wires the OK and Cancel buttons and watches both password fields, so each edit re-runs
 * updateOkButton, which enables OK only while the two fields hold the same text. onStart loads the
 * key and finishes the activity if none exists, so key is set before a click can reach
 * savePassword. When changePassword throws KeyLockedException, savePassword asks for the current
 * password through promptPassword with a callback built on this activity.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

public class SetKeyPassword extends Activity implements TextWatcher, View.OnClickListener {
	EditText passwordField;
	EditText confirmPasswordField;
	View okButton;
	OtpKey key;

	/**
	 * Only the first field's text is read, because updateOkButton keeps OK disabled unless the
	 * confirm field matches it.
	 */
	final void savePassword() {
		String newPassword = passwordField.getEditableText().toString();
		try {
			// changePassword returns false on failure. The toast is chosen from that result and from
			// whether the new password is empty.
			boolean ok = key.changePassword(this, newPassword);
			Toast.makeText(
				this,
				ok ? newPassword.length() > 0 ? R.string.encrypt_key_successfully : R.string.clear_key_password_successfully
					: R.string.failed_to_encrypt_key,
				Toast.LENGTH_SHORT).show();
			// Reached whenever changePassword returns, whether it succeeded or not.
			finish();
		} catch (KeyLockedException e) {
			// In the locked case the activity stays open, and the outcome of the prompt goes to
			// this callback.
			SetKeyPasswordCallback listener = new SetKeyPasswordCallback(this);
			key.promptPassword(this, listener);
		}
	}

	public void afterTextChanged(Editable unused) {
		updateOkButton();
	}

	void updateOkButton() {
		boolean okButtonClickable = true;
		// The null checks let this run before both fields are found, and a missing field leaves OK
		// enabled. Two empty fields match, so OK starts out enabled.
		if (passwordField != null && confirmPasswordField != null
			&& !passwordField.getEditableText().toString().equals(confirmPasswordField.getEditableText().toString()))
			okButtonClickable = false;
		if (okButton != null) {
			okButton.setClickable(okButtonClickable);
			okButton.setEnabled(okButtonClickable);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }


	@Override
	public void onClick(View v) {
		// button1 saves and button2 cancels. Any other view, or a null one, is ignored.
		if (v != null && v.getId() == android.R.id.button1) {
			savePassword();
		} else if (v != null && v.getId() == android.R.id.button2) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_key_password);

		okButton = findViewById(android.R.id.button1);
		if (okButton != null)
			okButton.setOnClickListener(this);
		else
			Log.e("SetKeyPassword", "cannot find OK button.");

		View cancelButton = findViewById(android.R.id.button2);
		if (cancelButton != null)
			cancelButton.setOnClickListener(this);
		else
			Log.e("SetKeyPassword", "cannot find Cancel button.");

		passwordField = (EditText) findViewById(R.id.key_password);
		if (passwordField != null)
			passwordField.addTextChangedListener(this);

		confirmPasswordField = (EditText) findViewById(R.id.key_password2);
		if (confirmPasswordField != null)
			confirmPasswordField.addTextChangedListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		OtpKey currentKey = KeyIntentLoader.loadKeyFromIntent(this);
		if (currentKey == null) {
			Log.w("SetKeyPassword", "cannot show details of key, because it does not exist.");
			finish();
			return;
		}
		key = currentKey;
		// onStart runs on every return to the activity, so the OK state is recomputed from
		// whatever text the fields hold.
		updateOkButton();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
