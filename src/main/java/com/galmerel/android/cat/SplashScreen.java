/*
 * Shows a splash layout before opening the OTP screen. The wait length comes from an integer
 * resource, and a value of zero or less opens the OTP screen at once. A touch clears keepWaiting.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.shangyoo.dynamicsecret.android.cat.R;

public class SplashScreen extends Activity {
	int splashTime;
	boolean keepWaiting = true;
	
	void openOtpScreen() {
		startActivity(new Intent(this, ShowOTP.class));
		finish(); // close splash screen
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		
		final int id = R.integer.splash_screen_time;
		splashTime = getResources().getInteger(id);
		if (splashTime <= 0) {
			// The timer thread below is still started after this call.
			openOtpScreen();
		}
		
		Thread wait = new SplashTimerThread(this);
		wait.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean handled = false;
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			// Only a finger-down event clears the flag. Every other action goes to the default
			// handler.
			keepWaiting = false;
			handled = true;
		} else {
			handled = super.onTouchEvent(evt);
		}
		return handled;
	}
}
