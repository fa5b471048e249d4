/*
 * onCreate always starts a time-fix thread. It then either shows the binding offer for an existing
 * key or starts a key download. The download runs on a NetworkKeyExchanger worker that reports
 * back through the KeyExchangeCallback methods: a received key is stored, errors are posted to the
 * UI thread, and the end of the exchange frees worker so the reactivate button can try again.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.io.IOException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * First start without a key: fixes the time, activates a key from the key server, then offers to
 * bind it to an account. With a key already stored it offers the binding at once.
 */
public class WelcomeApp extends Activity implements View.OnClickListener, KeyExchangeCallback {
	View initTokenView;
	View errorMsgArea;
	View reactivateArea;
	View promptBindArea;
	View bindButtonArea;
	ProgressDialog loadingDialog;
	NetworkKeyExchanger worker = null;

	/**
	 * Seconds between the Date of a HEAD on the URL and now; 0 when the server cannot be reached
	 * or sends no date.
	 */
	Integer fetchServerTime(String url) {
		// Example: a Date header 30 seconds ahead of the phone's clock gives 30, and one 30
		// seconds behind gives -30. The millisecond difference is divided by 1000 before the cast,
		// truncating toward zero.
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpResponse resp = new DefaultHttpClient(httpParams).execute(new HttpHead(url));
			Header dateHeader = resp.getFirstHeader("date");
			// A missing header or a date that cannot be parsed falls through to 0, the same as no
			// offset.
			Date serverDate = dateHeader == null ? null : CryptoUtils.parseHttpDate(dateHeader.getValue().trim());
			if (serverDate != null)
				return Integer.valueOf((int) ((serverDate.getTime() - System.currentTimeMillis()) / 1000));
		} catch (IOException e) {
			// A network call like this runs off the UI thread, so the timeout message is posted to
			// the UI thread.
			runOnUiThread(new ConnectionTimeoutTask(this));
		}
		return Integer.valueOf(0);
	}

	void activate() {
		// While a worker is running, a second download is refused, so repeated reactivate taps
		// start only one.
		if (worker != null)
			return;
		// Called directly, so activate must run on the UI thread, as onCreate and onClick do.
		new WelcomeShowProgressTask(this).run();
		// this serves both as the Context and as the callback.
		worker = new DownloadKeyWorker(this, null, this);
		worker.start();
	}

	@Override
	public void onExchangeDone() {
		// Clearing worker lets activate start a new exchange.
		worker = null;
	}

	@Override
	public void onError(String errorMessage) {
		runOnUiThread(new WelcomeMessageTask(this, errorMessage));
	}

	@Override
	public void onKeyReceived(String serialNum, byte[] keyDataBytes) {
		// The buttons appear only if the key was stored. A failed insert leaves the screen as it
		// was.
		if (new KeyStore(this).insertKey(serialNum, keyDataBytes) != -1)
			runOnUiThread(new WelcomeShowButtonsTask(this));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.reactivate_btn) {
			activate();
		} else if (v.getId() == R.id.welcome_bind_btn) {
			startActivity(new Intent(this, BindingApp.class));
		} else if (v.getId() == R.id.welcome_otp_btn) {
			startActivity(new Intent(this, ShowOTP.class));
			// Finishing removes the welcome screen from the back stack once the OTP screen opens.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		initTokenView = findViewById(R.id.init_token_view);
		errorMsgArea = findViewById(R.id.error_msg_area);
		reactivateArea = findViewById(R.id.reactivate_area);
		promptBindArea = findViewById(R.id.prompt_bind_area);
		bindButtonArea = findViewById(R.id.bind_button_area);
		findViewById(R.id.reactivate_btn).setOnClickListener(this);
		findViewById(R.id.welcome_bind_btn).setOnClickListener(this);
		findViewById(R.id.welcome_otp_btn).setOnClickListener(this);

		// The time fix runs on its own thread whether or not a key exists.
		new Thread(new WelcomeTimeFixTask(this)).start();
		if (new KeyStore(this).getAllKeys().size() > 0)
			new WelcomeResetTask(this).run();
		else
			activate();
	}
}
