/*
 * The account check at start and the unbind request each run on their own thread behind the
 * progress dialog prog. The server answers are handled by handleQueryResult and
 * handleUnbindResult, and each of them closes prog. Only an ok answer to the unbind request
 * finishes the screen. A failure toasts the server's message and leaves the screen open so the
 * user can retry.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import org.json.JSONObject;

/**
 * Unbinds the account given in the "passport" extra from the current key. On start the server
 * sends an SMS code, which the user enters before Unbind.
 */
public class UnbindApp extends Activity implements View.OnClickListener {
	String passport;
	/**
	 * The key's display name, which is the serial sent to the server.
	 */
	String serial;
	String smsCode;
	OtpKey key;
	EditText codeInput;
	ProgressDialog prog = null;
	Handler messageHandler = new UnbindHandler(this);

	/** The current key's OTP, sent with the unbind request. */
	String fetchOtp() throws KeyLockedException, ChallengeRequiredException, UnexpectedChallengeException {
		return key.generateOtp(null, Long.valueOf(OtpKey.currentTime(this)), null);
	}

	void dismissProgress() {
		// prog stays null until the first show.
		if (prog != null)
			prog.dismiss();
	}

	void showFailure(JSONObject result) {
		// With the null fallback, an answer that has neither ok nor failed shows no toast.
		String code = result.optString("failed", null);
		if (code != null)
			Toast.makeText(this, EditDistance.lookupMessage(this, code), Toast.LENGTH_LONG).show();
	}

	void handleQueryResult(JSONObject result) {
		dismissProgress();
		if (result.has("ok"))
			codeInput.requestFocus();
		else
			showFailure(result);
	}

	void handleUnbindResult(JSONObject result) {
		dismissProgress();
		if (result.has("ok")) {
			Toast.makeText(this, R.string.unbind_success, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			showFailure(result);
		}
	}

	@Override
	public void onClick(View v) {
		smsCode = codeInput.getText().toString().trim();
		// An empty or blank code sends nothing and shows no progress.
		if (smsCode.length() == 0)
			return;
		// A new progress dialog replaces prog; the previous one was already closed by its result
		// handler.
		prog = ProgressDialog.show(this, "", getString(R.string.loading), false);
		new Thread(new UnbindTask(this)).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unbind);
		passport = getIntent().getStringExtra("passport");
		((TextView) findViewById(R.id.passport_text)).setText(passport);
		codeInput = (EditText) findViewById(R.id.sms_code_input);
		findViewById(R.id.unbind_btn).setOnClickListener(this);

		// key and serial are set before the thread starts, so the thread sees them.
		key = new KeyStore(this).getCurrentOrLatestKey(getSharedPreferences("key_pref", MODE_PRIVATE));
		serial = key.getDisplayName(this);
		prog = ProgressDialog.show(this, "", getString(R.string.loading), false);
		new Thread(new FetchAccountInfoTask(this)).start();
	}
}
