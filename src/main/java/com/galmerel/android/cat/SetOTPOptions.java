/*
 * Edits a key's OTP settings, which are the challenge flag, digit count, period and character set,
 * for a key loaded from the intent. Each spinner position indexes a resource array of values.
 * saveOptions maps positions to values, and selectLength, selectSlice and selectChars map stored
 * values back to positions. onCreate shows the key's current values. OK saves and closes, while
 * the second button only resets the controls to the defaults.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

public class SetOTPOptions extends Activity implements View.OnClickListener {
	Spinner lengthSpinner;
	Spinner sliceSpinner;
	Spinner charsSpinner;
	CheckBox challengeCheckBox;
	OtpKey key;

	/**
	 * Spinner positions are used directly as array indexes, so each spinner's entries must line up
	 * one-to-one with its values array, or a position past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void saveOptions() {
		int[] lengthItems = getResources().getIntArray(R.array.otp_len_values);

		int[] sliceItems = getResources().getIntArray(R.array.otp_slice_values);

		String[] charsItems = getResources().getStringArray(R.array.otp_chars_values);

		boolean ok = key.updateSettings (
			this, 
			challengeCheckBox.isChecked(),
			lengthItems[lengthSpinner.getSelectedItemPosition()],
			sliceItems[sliceSpinner.getSelectedItemPosition()],
			charsItems[charsSpinner.getSelectedItemPosition()]);

		// A failed save is logged with the key id and shown as a toast. onClick still closes the
		// activity in both cases.
		if (ok) {
			Toast.makeText(this, R.string.otp_options_saved_msg, Toast.LENGTH_SHORT).show();
		} else {
			Log.e("SetOTPOptions", "cannot save otp options for key id=" + key.getKeyId());
			Toast.makeText(this, R.string.otp_options_failed_to_saved, Toast.LENGTH_SHORT).show();
		}
	}

	void selectLength(int len) {
		int[] lengthValues = getResources().getIntArray(R.array.otp_len_values);
		// The lookup uses the same array that saveOptions reads, so a saved setting maps back to
		// the spinner position it was picked from.
		int index = CryptoUtils.indexOfInt(lengthValues, len);
		lengthSpinner.setSelection(index);
	}

	void selectChars(String chars) {
		String[] charValues = getResources().getStringArray(R.array.otp_chars_values);
		int index = CryptoUtils.indexOfObject(charValues, chars);
		charsSpinner.setSelection(index);
	}
	
	void selectSlice(int slice) {
		int[] sliceValues = getResources().getIntArray(R.array.otp_slice_values);
		int index = CryptoUtils.indexOfInt(sliceValues, slice);
		sliceSpinner.setSelection(index);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == android.R.id.button1) {
			saveOptions();
			this.finish();
		} else if (v.getId() == android.R.id.button2) {
			// Only the controls change here. Nothing is written to the key until OK is pressed,
			// and the default challenge state follows OtpKey.isLegacy().
			challengeCheckBox.setChecked(OtpKey.isLegacy());
			selectLength(OtpKey.readDefaultDigits(this));
			selectSlice(OtpKey.readDefaultSlice(this));
			selectChars(OtpKey.readDefaultChars(this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_otp_options);
		lengthSpinner = (Spinner) findViewById(R.id.otp_len_spinner);
		sliceSpinner = (Spinner) findViewById(R.id.otp_slice_spinner);
		charsSpinner = (Spinner) findViewById(R.id.otp_chars_spinner);
		challengeCheckBox = (CheckBox) findViewById(R.id.challenge_checkbox);
		findViewById(android.R.id.button1).setOnClickListener(this);
		findViewById(android.R.id.button2).setOnClickListener(this);

		// The views and listeners are set up before this check, so a missing key closes the
		// activity only after setup is done.
		key = KeyIntentLoader.loadKeyFromIntent(this);
		if (key == null) {
			finish();
			return;
		}
		challengeCheckBox.setChecked(key.isChallengeRequired());
		selectLength(key.getDigitCount());
		selectSlice(key.getPeriod());
		selectChars(key.getCharset());
	}
}
