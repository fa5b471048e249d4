/*
 * Shows the guide layout. lastPageButtonClick closes the guide and opens WelcomeApp when the key
 * store holds no keys, or ShowOTP otherwise.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.shangyoo.dynamicsecret.android.cat.R;

import java.util.ArrayList;

public class GuidingScreen extends Activity {	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guiding);
	}
	public void lastPageButtonClick(View v) {
		// finish only marks the activity for closing, so starting the next screen afterwards still
		// works.
		finish();
		KeyStore store = new KeyStore(this);
		ArrayList allKeys = store.getAllKeys();
		if(allKeys.size()==0)
		{
			startActivity(new Intent(GuidingScreen.this, WelcomeApp.class));
		}
		else
		{
			startActivity(new Intent(GuidingScreen.this, ShowOTP.class));
		}
	}
}
