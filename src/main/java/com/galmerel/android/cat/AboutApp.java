/*
 * Shows the about screen. Each onStart fills the version text view from the app_version string
 * resource. If that view is missing from the layout, it logs an error and closes the screen
 * instead.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.shangyoo.dynamicsecret.android.cat.R;

public class AboutApp extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		final TextView appVer = (TextView) findViewById(R.id.app_ver_textview);
		if (null != appVer) {
			final String format = getResources().getString(R.string.app_version);
			appVer.setText(format);
		} else {
			Log.e("AboutApp",
					"cannot find R.id.app_ver_textview .");
			finish();
		}
	}
}
