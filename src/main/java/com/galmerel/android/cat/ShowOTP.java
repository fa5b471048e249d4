package com.galmerel.android.cat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main OTP screen. A background loop advances the time-to-live bar once per second and, when the
 * period ends, either refreshes the OTP or marks it expired.
 */
public class ShowOTP extends AppCompatActivity implements View.OnClickListener, KeyStoreListener, KeyUnlockCallback {

	private TextView keyInfoText;
	private TextView otpText;
	private TextView tokenTimeText;
	private TextView refreshTimeText;
	private String refreshTimeFormat;
	private String tokenTimeFormat;
	private int timeOffset;
	View copyButton; // with "Copy" icon
	View refreshButton; // with "Refresh" icon
	CheckBox autoRefreshCheckBox;
	ProgressBar ttlProgressBar;
	Thread refreshThread;
	/**
	 * Ensures this instance launches MakeNewKey at most once.
	 */
	boolean needsNewKey = false;
	boolean foreground = false;
	OtpKey currentKey = null;
	/**
	 * -1 means no key was queued while in the background.
	 */
	long nextKeyId = -1;

	/**
	 * An id above 0 loads that key. 0 or a negative id loads the current or latest key from the
	 * "key_pref" preferences. A database error shows a message and returns null.
	 */
	OtpKey loadKey(long keyId) {
		OtpKey key = null;
		KeyStore keyDatabase = new KeyStore(this);
		try {
			if (keyId > 0) {
				// id specified
				key = keyDatabase.getKeyById(keyId);
			} else {
				// load current key from the key database
				key = keyDatabase.getCurrentOrLatestKey(getSharedPreferences("key_pref", Context.MODE_PRIVATE));
			}
		} catch (SQLException e) {
			CryptoUtils.showDbError(this, e);
			key = null;
		}
		return key;
	}

	/**
	 * Returns null when there is no key, when the key is still locked, or when generation fails.
	 * In the locked case the password prompt is started here and the result arrives in
	 * onUnlockResult. outElapsed[0] receives the seconds elapsed in the period from generateOtp.
	 * ChallengeRequiredException is left to the caller.
	 */
	String makeOtp(OtpKey key, byte[] challengeCode, int[] outElapsed) throws ChallengeRequiredException {
		if (key == null) return null;
		if (!key.tryAutoUnlock(this, true)) {
			// prompt for password
			key.promptPassword(this, this);

			return null;
		}

		// make otp
		try {
			return key.generateOtp(challengeCode, OtpKey.currentTime(this), outElapsed);
		} catch (UnexpectedChallengeException e) {
			Log.e("ShowOTP", "cannot make otp due to programming error.", e);
		} catch (KeyLockedException e) {
			Log.e("ShowOTP", "get NeedDecrypt exception even the key has been decrypted?");
		}

		return null;
	}

	void showStatus(final int resId) {
		if (otpText != null) {
			final String statusString = getResources().getString(resId);
			otpText.setText(statusString);
		}

		if (copyButton != null) {
			copyButton.setClickable(false);
			copyButton.setEnabled(false);
		}
	}

	/**
	 * Event 1 stores the key in use as current. Event 3 is deferred to onResume while the screen
	 * is in the background. Other codes are ignored.
	 */
	@Override public void onKeyChanged(int eventCode, long keyId) {
		if (eventCode == 1) {
			// save the current in-use key id
			KeyStore.setCurrentKeyId(getSharedPreferences("key_pref", Context.MODE_PRIVATE), keyId);
		} else if (eventCode == 3) {
			if (!isForeground()) {
				// remember the key id for onResume()
				setNextKeyId(keyId);
			} else {
				this.runOnUiThread(new ShowOtpValueTask(this, this, keyId));
			}
		}
	}

	@Override
	public void onWrongPassword(OtpKey key, PasswordDialog dlg) {
		Toast.makeText(this, R.string.key_password_error, Toast.LENGTH_SHORT).show();
		dlg.show();
	}

	@Override
	public void onUnlockResult(OtpKey key, boolean ok) {
		if (ok) {
			// unlock succeeded
			showOtp(key, null);
		} else {
			showStatus(R.string.otp_na_because_of_encrypt);
		}
	}

	/**
	 * A null newKey means "refresh the key already shown". Every later step uses currentKey.
	 */
	void showOtp(OtpKey newKey, byte[] challengeCode) {
		String otp = null;
		if (newKey != null) this.currentKey = newKey; // if new key is non-null, save it.
		newKey = this.currentKey; // then always use the saved key

		int[] outElapsed = new int[1];

		// make OTP
		try {
			otp = makeOtp(newKey, challengeCode, outElapsed);
			if (otp != null) {
				// show otp now
				setOtpText(otp);
			} else {
				showStatus(R.string.otp_na);
				setRefreshEnabled(false);
			}
		} catch (ChallengeRequiredException e) {
			// A challenge was already supplied, so only a log entry is written. Prompting again
			// could loop.
			if (challengeCode != null) {
				Log.e("ShowOTP", "cannot make OTP, need challenge event challenge code has already been provided.", e);
			} else {
				// prompt for challenge code
				final ChallengeDialog dlg = new ChallengeDialog(this);
				dlg.setOnDismissListener(new ChallengeDismissListener(this, dlg, newKey));
				dlg.show();
				showStatus(R.string.otp_na_need_challenge);
				setRefreshEnabled(false);
			}
		}

		// show name of the key using
		final String name = newKey != null ? String.format(getResources().getString(R.string.using_key_sn_fmt),
				newKey.getDisplayName(this)) : getResources().getString(R.string.using_key_info_na);

		// update text of textview and checkboxes
		if (keyInfoText != null && name != null) keyInfoText.setText(name);

		// update the progress bar
		int remaining = 0;
		if (ttlProgressBar != null) {
			// Example: period 30 and outElapsed[0] 12 give remaining 18.
			remaining = newKey != null ? newKey.getPeriod() - outElapsed[0] : 0;
			if (otp != null) {
				// A fresh OTP starts the bar at the seconds already gone in its period. The refresh
				// loop counts only while the bar is determinate.
				ttlProgressBar.setIndeterminate(false); // each time we get a new OTP, we should clear the flag.
				ttlProgressBar.setMax(newKey.getPeriod());
				ttlProgressBar.setProgress(outElapsed[0]);
			} else {
				// An indeterminate bar stops the refresh loop from counting, so no auto-refresh
				// fires without an OTP.
				ttlProgressBar.setIndeterminate(true);
				ttlProgressBar.setProgress(remaining);
				ttlProgressBar.setMax(newKey != null ? newKey.getPeriod() : OtpKey.readDefaultSlice(this));
			}
		}

		// And update the text of the time display.
		updateTimeDisplay(remaining);

		// Without an OTP, auto refresh stays disabled.
		if (otp != null) {
			// A key that needs a challenge has an OTP but cannot be regenerated unattended, so every
			// form of refresh is turned off.
			if (!isOtpAvailable()) {
				setRefreshEnabled(false);
				refreshButton.setClickable(false);
				refreshButton.setEnabled(false);
			} else
				setRefreshEnabled(true);
		} else {
			setRefreshEnabled(false);
		}

	}

	synchronized void setOtpText(String otp) {
		if (otpText != null && otp != null) {
			otpText.setText(otp);
		}

		if (copyButton != null) {
			copyButton.setClickable(true);
			copyButton.setEnabled(true);
		}
	}

	/**
	 * When enabled, manual refresh is offered only if auto-refresh is unchecked. When disabled,
	 * the checkbox is locked and manual refresh stays on.
	 */
	void setRefreshEnabled(boolean enabled) {
		autoRefreshCheckBox.setEnabled(enabled);
		autoRefreshCheckBox.setClickable(enabled);
		boolean allowsManualRefresh = true;
		if (enabled) { // OTP is available?
			allowsManualRefresh = !autoRefreshCheckBox.isChecked();
		}
		refreshButton.setClickable(allowsManualRefresh);
		refreshButton.setEnabled(allowsManualRefresh);
	}

	synchronized void updateTimeDisplay(int ttl) {
		// The time fix is re-read on every call, so a changed offset shows without restarting.
		timeOffset = TimeFixPrefs.getTimeFix(this);
		final String timeStr = CryptoUtils.addSecondsAndFormat(new Date(), timeOffset, "yyyy-MM-dd HH:mm:ss");
		final String timeText = String.format(tokenTimeFormat, timeStr);
		if (tokenTimeText != null)
			tokenTimeText.setText(timeText);

		final String timeText2 = String.format(refreshTimeFormat, ttl);
		if (refreshTimeText != null)
			refreshTimeText.setText(timeText2);
	}


	void showKey(long keyId) {
		OtpKey key = loadKey(keyId);

		showOtp(key, null);
	}

	synchronized void setForeground(boolean newState) {
		this.foreground = newState;
	}

	synchronized void setNextKeyId(long newKeyId) {
		this.nextKeyId = newKeyId;
	}

	/**
	 * An OTP can be made unattended only for a loaded key without a challenge.
	 */
	synchronized boolean isOtpAvailable() {
		return (currentKey != null && !currentKey.isChallengeRequired());
	}

	boolean refreshIfAvailable() {
		if (currentKey != null && !currentKey.isChallengeRequired()) {
			showOtp(currentKey, null);
			return true;
		} else
			return false;
	}

	/**
	 * Runs until the activity is finishing or destroyed. An interrupt only cuts one sleep short. The bar is
	 * capped at its maximum. While it sits there in the foreground, a refresh or expiry is posted
	 * every tick until showOtp resets it. In the background the bar still advances but nothing is
	 * posted.
	 */
	void runRefreshLoop() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.d("ShowOTP", "sleep() interrupted.", e);
			}

			// This is the loop's only exit, which onDestroy's join() relies on.
			if (isFinishing() || isDestroyed()) return;

			if (!ttlProgressBar.isIndeterminate()) {
				if (ttlProgressBar.getProgress() < ttlProgressBar.getMax())
					ttlProgressBar.incrementProgressBy(1);
				if (isForeground()) {
					if (ttlProgressBar.getProgress() >= ttlProgressBar.getMax()) {
						// now try refresh or disable refresh capability
						if (isOtpAvailable() && autoRefreshCheckBox.isChecked()) {
							runOnUiThread(new OtpAutoRefreshRunnable(this));
						} else {
							runOnUiThread(new ShowOtpDismissTask(this));
						}
					}
					// make UI thread update time display on views
					runOnUiThread(new ShowOtpCountdownTask(this));
				}
			}
		}
	}

	void copyOtp() {
		if (otpText != null) {
			final ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			manager.setText(otpText.getText());
			Toast.makeText(this, R.string.copy_successfully, Toast.LENGTH_SHORT).show();
		}
	}

	synchronized boolean isForeground() {
		return foreground;
	}

	synchronized long getNextKeyId() {
		return nextKeyId;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.auto_refresh_checkbox) {
			// auto-refresh button is checked/unchecked
			boolean enable = !isOtpAvailable() || !autoRefreshCheckBox.isChecked();
			refreshButton.setClickable(enable);
			refreshButton.setEnabled(enable);
		} else if (v.getId() == R.id.refresh_otp_btn) {
			showOtp(null, null);
		} else if (v.getId() == R.id.copy_otp_btn) {
			copyOtp();
		}
	}

	/**
	 * These flags are static, so they are shared by every instance of this screen.
	 */
	static Boolean backPressed = false;
	static Boolean exitScheduled = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

		timeOffset = TimeFixPrefs.getTimeFix(this);

		tokenTimeFormat = getResources().getString(R.string.cur_token_time);
		refreshTimeFormat = getResources().getString(R.string.otp_refresh_time);

		final View choiceLayout = findViewById(R.id.ChoiceLayout);
		choiceLayout.setVisibility(View.INVISIBLE);

		copyButton = findViewById(R.id.copy_otp_btn);
		if (copyButton != null) {
			copyButton.setOnClickListener(this);
			copyButton.setClickable(false); // will set to active when OTP is available
			copyButton.setEnabled(false);
		} else {
			Log.w("ShowOTP", "R.id.copy_otp_btn not found.");
		}

		refreshButton = findViewById(R.id.refresh_otp_btn);
		if (refreshButton != null) {
			refreshButton.setOnClickListener(this);
			refreshButton.setClickable(false); // will set TRUE when OTP is available and auto-refresh option is NOT checked.
			refreshButton.setEnabled(false);
		} else {
			Log.e("ShowOTP", "R.id.refresh_otp_btn not found.");
			finish();
			return;
		}

		autoRefreshCheckBox = (CheckBox)findViewById(R.id.auto_refresh_checkbox);
		if (autoRefreshCheckBox != null) {
			autoRefreshCheckBox.setOnClickListener(this);
			// Auto-refresh is on by default.
			autoRefreshCheckBox.setChecked(true);
		} else {
			Log.e("ShowOTP", "auto_refresh_checkbox not found.");
			finish();
			return;
		}

		otpText = (TextView) findViewById(R.id.otp_textview);
		if (otpText == null) {
			Log.e("ShowOTP", "R.id.otp_textview not found");
			finish();
			return;
		}

		keyInfoText = (TextView) findViewById(R.id.using_key_info_text);
		if (keyInfoText == null) {
			Log.e("ShowOTP", "R.id.using_key_info_text not found");
			finish();
			return;
		}
		
		refreshTimeText = (TextView)findViewById(R.id.otp_refresh_time);
		if (refreshTimeText == null) {
			Log.e("ShowOTP", "R.id.using_key_info_text not found");
			finish();
			return;
		}

		tokenTimeText = (TextView)findViewById(R.id.cur_token_time);
		if (tokenTimeText == null) {
			Log.e("ShowOTP", "R.id.using_key_info_text not found");
			finish();
			return;
		}

		ttlProgressBar = (ProgressBar) findViewById(R.id.otp_ttl_pb);
		if (ttlProgressBar == null)
			Log.e("ShowOTP", "cannot find the view by id R.id.otp_ttl_pb.");

		// Registers for onKeyChanged events.
		KeyStore.addListener(this);

		// Started last, after every view the loop touches has been looked up.
		refreshThread = new ShowOtpThread(this);
		refreshThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		KeyStore.removeListener(this);
		exitTimer.cancel();
		if (refreshThread != null) {
			// Retries join() after an interrupt until the refresh loop returns.
			while (true) {
				try {
					refreshThread.join();
					break; 
				} catch (InterruptedException e) {
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press warns and schedules exitTask after 2000 ms. A further press
			// goes to the home screen and kills the process.
			if (backPressed == false) {
				backPressed = true;


				Toast.makeText(this, R.string.prompt_exit, Toast.LENGTH_LONG).show();


				// A TimerTask can be scheduled only once. Scheduling it again throws
				// IllegalStateException.
				if (exitScheduled == false) {
					this.exitTimer.schedule(this.exitTask, 2000);
				}
			} else {
				this.finish();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}


	Timer exitTimer = new Timer();
	TimerTask exitTask = new ShowOtpResetTimerTask(this);

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.tokens:
			startActivity(new Intent(ShowOTP.this, ListTokens.class));
			break;
		case R.id.exit:
			ShowOTP.this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		case R.id.about:
			startActivity(new Intent(ShowOTP.this, AboutApp.class));
			break;
		case R.id.fix_time:
			startActivity(new Intent(ShowOTP.this, FixTime.class));
			break;
		case R.id.binding:
			startActivity(new Intent(ShowOTP.this, BindingApp.class));
			break;
		case R.id.accounts:
			startActivity(new Intent(ShowOTP.this, AccountList.class));
			break;
		case R.id.guide:
			startActivity(new Intent(ShowOTP.this, GuidingScreen.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Prefer the Key ID saved for next OTP calculation.
		long nextKeyId = getNextKeyId();

		// 打开数据库
		KeyStore keyDatabase = new KeyStore(this);
		// A queued id from onKeyChanged is preferred over the stored current key.
		if (nextKeyId >= 0) {
			Log.d("ShowOTP", "next otp key id=" + nextKeyId + ".");
		} else {
			Log.d("ShowOTP", "no next otp key id specified.");
		}

		OtpKey key = loadKey(nextKeyId);
		// The queued key may have been deleted, so fall back to the default key.
		if (key == null && nextKeyId >= 0) { // 未找到上一个密钥
			// no still no luck. use default key id.
			key = loadKey(-1);
		}
		if ((key == null || keyDatabase.getAllKeys().size() == 0) && needsNewKey == false) {
			startActivity(new Intent(ShowOTP.this, MakeNewKey.class));
			needsNewKey = true;
		}

		try {
			showOtp(key, null);
			runOnUiThread(new ShowOtpEnableTask(this));
		} catch (NullPointerException e) { }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The foreground flag is read by the refresh thread and by onKeyChanged, hence the
		// synchronized accessors.
		setForeground(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		setForeground(false);
	}
}
