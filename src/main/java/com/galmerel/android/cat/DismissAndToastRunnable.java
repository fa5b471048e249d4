package com.galmerel.android.cat;

import android.widget.Toast;

class DismissAndToastRunnable implements Runnable
{
	final String message;
	final MakeNewKey key;
	
	DismissAndToastRunnable(MakeNewKey key, String message)
	{
		this.key = key;
		this.message = message;
	}

	@Override
	public void run()
	{
		if(key.prog != null)
			key.prog.dismiss();
		
		Toast.makeText(key, message,Toast.LENGTH_LONG).show();
	}
}
