package com.galmerel.android.cat;

import android.content.DialogInterface;

class CancelKeyListener implements DialogInterface.OnCancelListener
{
	final MakeNewKey key;
	
	CancelKeyListener(MakeNewKey key)
	{
		this.key = key;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		key.onCancelled();
	}
}
