/*
 * When run, closes the screen's progress dialog if one exists, then shows the stored message as a
 * long toast on that screen.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

class DismissAndToastRunnable implements Runnable
{
	final String message;
	final MakeNewKey screen;
	
	DismissAndToastRunnable(MakeNewKey screen, String message)
	{
		this.screen = screen;
		this.message = message;
	}

	@Override
	public void run()
	{
		if(screen.prog != null)
			screen.prog.dismiss();
		
		Toast.makeText(screen, message,Toast.LENGTH_LONG).show();
	}
}
