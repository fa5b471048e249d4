/*
 * Shows details of a key loaded from the intent and offers menu actions on it. onCreate loads the
 * key and keeps it. onResume reads the key again from the store by its id, so changes made in the
 * rename, options and password screens appear when the user returns. If the store holds no keys,
 * onResume opens key creation instead. The menu opens the password screen behind a warning dialog,
 * opens the rename or options screen with the key id as an extra, or opens a delete dialog.
 */
package com.galmerel.android.cat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

public class ShowTokenDetails extends AppCompatActivity {
	/**
	 * After onCreate only the id of this key is used. The fields shown on screen come from a fresh
	 * read in onResume.
	 */
	OtpKey currentKey;
	KeyStore keyDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.token_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.details);

		// This local shadows the field until it is assigned below. When no key is found, the
		// activity finishes before keyDatabase is set.
		OtpKey currentKey = KeyIntentLoader.loadKeyFromIntent(this);
		if (currentKey == null) {
			Log.w("ShowTokenDetails", "cannot show details of key, because it does not exist.");
			finish();
			return;
		}
		this.currentKey = currentKey;
		keyDatabase = new KeyStore(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.token_details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.set_password) {
			WarningDialog passwordAlert = new WarningDialog(ShowTokenDetails.this, R.layout.warn_setting_key_password, new OpenSetKeyPasswordTask(ShowTokenDetails.this));
            passwordAlert.show();
			return true;
		} else if (itemId == R.id.rename || itemId == R.id.otp_options) {
			// Rename and options share this path, using the same extra and differing only in the
			// target class.
			Intent intent = new Intent(this, itemId == R.id.rename ? SetTokenName.class : SetOTPOptions.class);
			intent.putExtra("com.yoo_e.android.cat.key_id", currentKey.getKeyId());
			startActivity(intent);
			return true;
		} else if (itemId == R.id.delete) {
			DeleteKeyDialog dlg = new DeleteKeyDialog(this, currentKey.getKeyId(), R.layout.delete_key_dialog, new OpenNextScreenTask(ShowTokenDetails.this));
			dlg.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the store is empty the details are not refreshed, and key creation opens instead.
		if (keyDatabase.getAllKeys().size() == 0) {
			// no key. create it
			startActivity(new Intent(this, MakeNewKey.class));
		} else {
			// refresh content of this screen
			OtpKey key = keyDatabase.getKeyById(currentKey.getKeyId());

			// display SN of the key
			TextView snView = (TextView) findViewById(R.id.sn);
			if (snView != null) {
				// A null or empty display name falls back to the unnamed string.
				String name = key.getDisplayName(this);
				if (name == null) name = "";
				if (name.length() == 0) {
					name = getResources().getText(R.string.unnamed).toString();
				}
				snView.setText(name);
			} else {
				Log.e("ShowTokenDetails", "cannot find view R.id.sn.");
			}

			// display creation time of the key
			TextView timeView = (TextView) findViewById(R.id.create_time);
			if (timeView != null) {
				long createTime = key.getTimestamp();
				// getTimestamp is treated as seconds and multiplied by 1000 for the
				// millisecond-based formatters. For example, 1,000 s becomes 1,000,000 ms. The
				// date and time are then joined with a space, each in the device's locale format.
				String timeFormat = DateFormat.getTimeFormat(this).format(createTime * 1000);
				String longTimeFormat = DateFormat.getDateFormat(this).format(createTime * 1000) + " " + timeFormat;
				timeView.setText(longTimeFormat);
			} else {
				Log.e("ShowTokenDetails", "cannot find view R.id.create_time.");
			}

			// display fingerprint of the key
			TextView chksumView = (TextView) findViewById(R.id.fingerprint);
			if (chksumView != null) {
				chksumView.setText(CryptoUtils.toHex(key.getKeyChecksum()));
			} else {
				Log.e("ShowTokenDetails", "cannot find view R.id.fingerprint.");
			}


			// display whether the key is encrypted
			TextView passwordProtectedView = (TextView) findViewById(R.id.if_encrypted_text);
			if (passwordProtectedView != null) {
				// The yes or no shown for encryption comes from hasChecksum.
				passwordProtectedView.setText(key.hasChecksum() ? R.string.yes : R.string.no);
			} else {
				Log.e("ShowTokenDetails", "cannot find view R.id.if_encrypted_text.");
			}
		}
	}
}
