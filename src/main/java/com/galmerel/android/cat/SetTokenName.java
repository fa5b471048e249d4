/*
 * Renames a key loaded from the intent. onStart shows the key id, fills the field with the current
 * label and selects it. Every edit re-runs updateOkButton, which enables OK only for a name that
 * is non-empty after trimming.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

public class SetTokenName extends Activity implements TextWatcher, View.OnClickListener {
	OtpKey key;
	EditText nameField;
	Button okButton;
	TextView keyIdView;

	void updateOkButton() {
		// Trimming makes a name of only spaces count as empty.
		String name = nameField.getEditableText().toString().trim();
		boolean enableOkButton = name.length() > 0;
		okButton.setEnabled(enableOkButton);
		okButton.setClickable(enableOkButton);
	}

	@Override
	public void afterTextChanged(Editable changedText) {
		updateOkButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onClick(View v) {
		if (v.getId()== okButton.getId()) {
			String name = nameField.getEditableText().toString().trim();
			// The trimmed name is checked again here, so the stored label is never blank and never
			// has spaces at its ends.
			if (name.length() > 0) {
				key.updateName(this, name);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_token_name);
		keyIdView = (TextView) findViewById(R.id.key_id_text);
		nameField = (EditText) findViewById(R.id.token_name);
		nameField.addTextChangedListener(this);
		okButton = (Button) findViewById(android.R.id.button1);
		okButton.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		OtpKey currentKey = KeyIntentLoader.loadKeyFromIntent(this);
		if (currentKey == null) {
			Log.w("SetTokenName", "cannot show details of key, because it does not exist.");
			finish();
			return;
		}
		key = currentKey;
		keyIdView.setText(Long.toString(key.getKeyId()));

		String oldName = key.getLabel();
		// A null label becomes an empty field, which keeps OK disabled until the user types.
		if (oldName == null) oldName = "";
		// onStart runs on every return to the activity, so any unsaved edit is replaced by the
		// stored label.
		nameField.setText(oldName);
		nameField.selectAll();
		updateOkButton();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
