/*
 * Binds the device's current key to a passport in two network steps, each run on its own thread
 * behind a progress dialog. The bind button sends the trimmed passport through passportTask, whose
 * result is handled by onVerifyResult. The verify button sends the trimmed SMS code through
 * verifyTask, handled by onBindResult. On success, onBindResult shows the bound list and starts
 * pollTask, handled by onBindListResult. Each thread field stays set while its request runs and is
 * cleared in the matching result method. onResume reloads the key and its display name before any
 * click can use them.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingApp extends Activity implements View.OnClickListener {
	String passport;
	String smsCode;
	EditText passportInput;
	EditText codeInput;
	Button bindButton;
	Button verifyButton;
	Button otpButton;
	View inputLayout;
	View resultLayout;
	View loadingLayout;
	TextView bindingsText;
	TextView hintText;
	OtpKey key;
	String deviceId;
	String token;
	ProgressDialog prog = null;
	/**
	 * A non-null thread field marks a request in flight. onClick starts a new one only when the
	 * field is null, and the matching result method clears it in its finally block.
	 */
	Thread passportThread = null;
	Thread verifyThread = null;
	Thread pollThread = null;
	Thread queryThread = null;
	Runnable passportTask = new ServerInfoTask(this);
	Runnable verifyTask = new TokenRequestTask(this);
	Runnable pollTask = new StatusQueryTask(this);
	Handler handler = new BindingHandler(this);

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null;
	}

	/**
	 * Generates an OTP from the current key at OtpKey.currentTime. If any of the three key
	 * exceptions is thrown, the result stays null.
	 */
	String fetchOtp() {
		String result = null;
		try {
			result = this.key.generateOtp(
					null,
					Long.valueOf(OtpKey.currentTime(this)), null);
		} catch (KeyLockedException ex) {
		} catch (ChallengeRequiredException ex) {
		} catch (UnexpectedChallengeException e) {
		}
		return result;
	}

	/**
	 * Prefixes each entry with a newline, so ["a","b"] yields "\na\nb" and an empty array yields
	 * "". A JSONException stops the loop and keeps what was built so far.
	 */
	String formatBindings(JSONArray bindings) {
		StringBuilder sb = new StringBuilder();
		try {
			if (bindings.length() == 0) {
				sb.append("");
			} else {
				for (int i = 0; i < bindings.length(); i++) {
					sb.append("\n" + bindings.getString(i));
				}
			}
		} catch (JSONException ex) {
		}
		return sb.toString();
	}

	/**
	 * The presence of an "ok" key means the passport step succeeded, so focus moves to the code
	 * field. Otherwise the bind button, which onClick disabled, is enabled again and the "failed"
	 * message is shown. passportThread is always freed and the dialog closed.
	 */
	void onVerifyResult(JSONObject result) {
		try {
			result.getString("ok");
			this.codeInput.requestFocus();
		} catch (JSONException ex) {
			String failReason;
			try {
				failReason = result.getString("failed");
				bindButton.setClickable(true);
				bindButton.setEnabled(true);
				Toast.makeText(this,
						EditDistance.lookupMessage(this, failReason),
						Toast.LENGTH_LONG).show();
			} catch (JSONException ignored) {
			}
		} finally {
			if (this.passportThread != null) {
				this.passportThread = null;
			}
			dismissProgress();
		}
	}

	void dismissProgress() {
		if (this.prog != null) {
			this.prog.dismiss();
		}
	}

	/**
	 * On "ok", the list replaces the input form and a toast names deviceId. pollThread is started
	 * only if it is not already running. On failure, focus returns to the code field and the
	 * dialog closes. verifyThread is cleared in every case.
	 */
	void onBindResult(JSONObject result) {
		try {
			result.getString("ok");
			// If "ok" is present but "bindgames" is missing, control also lands in the catch
			// block. There, a missing "failed" key means nothing is shown.
			String bindgames = result.getString("bindgames");
			JSONArray bindingsObj = new JSONArray(bindgames);
			String bindings = formatBindings(bindingsObj);
			this.bindingsText.setText(bindings);
			this.loadingLayout.setVisibility(View.GONE);
			this.inputLayout.setVisibility(View.GONE);
			this.resultLayout.setVisibility(View.VISIBLE);
			String successMsg = String.format(getString(R.string.bind_success_fmt), this.deviceId);
			Toast.makeText(this, successMsg, Toast.LENGTH_LONG).show();
			if (pollThread == null) {
				pollThread = new Thread(this.pollTask);
				pollThread.start();
			}
		} catch (JSONException ex) {
			try {
				String failReason = result.getString("failed");
				codeInput.requestFocus();
				Toast.makeText(this,
						EditDistance.lookupMessage(this, failReason), Toast.LENGTH_LONG)
						.show();
				if (prog != null) {
					prog.dismiss();
				}
				this.codeInput.requestFocus();
			} catch (JSONException ignored) {
			}
		} finally {
			if (this.verifyThread != null) {
				this.verifyThread = null;
			}
		}
	}

	/**
	 * Handles the polled list the same way as onBindResult, and also hides the hint text. It
	 * always clears pollThread and closes the dialog.
	 */
	void onBindListResult(JSONObject result) {
		Log.d("BindApp", result.toString());
		try {
			result.getString("ok");
			String bindgames = result.getString("bindgames");
			JSONArray bindingsObj = new JSONArray(bindgames);
			String bindings = formatBindings(bindingsObj);
			this.bindingsText.setText(bindings);
			this.hintText.setVisibility(View.GONE);
			this.loadingLayout.setVisibility(View.GONE);
			this.inputLayout.setVisibility(View.GONE);
			this.resultLayout.setVisibility(View.VISIBLE);
		} catch (JSONException ex) {
			try {
				String failReason = result.getString("failed");
				Toast.makeText(this,
						EditDistance.lookupMessage(this, failReason),
						Toast.LENGTH_SHORT).show();
			} catch (JSONException ignored) {
			}
		} finally {
			if (this.pollThread != null) {
				this.pollThread = null;
			}
			dismissProgress();
		}
	}

	@Override
	public void onClick(View v) {
		if (!this.isNetworkAvailable()) {
			Toast.makeText(this, R.string.check_network_connection,
					Toast.LENGTH_SHORT).show();
		}
		if (v.getId() == bindButton.getId()) {
			// The button is disabled before validation so repeated taps cannot queue requests. It
			// is enabled again here for empty input, or by onVerifyResult on failure.
			bindButton.setClickable(false);
			bindButton.setEnabled(false);
			this.passport = passportInput.getText().toString().trim();
			if ("".equals(this.passport)) {
				bindButton.setClickable(true);
				bindButton.setEnabled(true);
			} else if (this.passportThread == null) {
				this.passportThread = new Thread(this.passportTask);
				this.prog = ProgressDialog.show(this, "",
						this.getString(R.string.loading), false);
				this.passportThread.start();
			}
		} else if (v.getId() == verifyButton.getId()) {
			this.smsCode = codeInput.getText().toString().trim();
			// A code that is empty after trimming sends nothing.
			if (!"".equals(this.smsCode)) {
				if(this.verifyThread == null)
				{
					this.verifyThread = new Thread(this.verifyTask);
					this.prog = ProgressDialog.show(this, "",
							this.getString(R.string.loading), false);
					this.verifyThread.start();
				}
			}
		}
		else if(v.getId() == otpButton.getId())
		{
			Intent intent = new Intent(this,
					ShowOTP.class);
			startActivity(intent);
			// Finishing after the launch means Back from ShowOTP does not return to this screen.
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding);
		passportInput = (EditText) findViewById(R.id.passport_input);
		codeInput = (EditText) findViewById(R.id.code_input);
		bindButton = (Button) findViewById(R.id.bind_btn);
		verifyButton = (Button) findViewById(R.id.verify_btn);
		otpButton = (Button) findViewById(R.id.otp_btn);
		inputLayout = findViewById(R.id.input_layout);
		resultLayout = findViewById(R.id.result_layout);
		loadingLayout = findViewById(R.id.loading_layout);
		bindingsText = (TextView) findViewById(R.id.bindings_text);
		hintText = (TextView) findViewById(R.id.hint_text);
		bindButton.setOnClickListener(this);
		verifyButton.setOnClickListener(this);
		otpButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// The key is looked up on every resume, so a key changed elsewhere is picked up. A null
		// key closes the screen before deviceId is read.
		super.onResume();
		SharedPreferences pref = getSharedPreferences("key_pref",
				Activity.MODE_PRIVATE);
		KeyStore keystore = new KeyStore(this);
		this.key = keystore.getCurrentOrLatestKey(pref);
		if (this.key == null) {
			// without a key there is nothing to bind, so the screen closes
			finish();
			return;
		}
		this.deviceId = this.key.getDisplayName(this);
	}
}
