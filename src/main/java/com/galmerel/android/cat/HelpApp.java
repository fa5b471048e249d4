/*
 * Opens an activity that sets no layout, so it shows an empty window.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.os.Bundle;

public class HelpApp extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
