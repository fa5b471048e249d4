package com.galmerel.android.cat;

import android.content.DialogInterface;

class CancelFinishListener implements DialogInterface.OnCancelListener
{
	final MakeNewKey key;
	
	CancelFinishListener(MakeNewKey key)
	{
		this.key = key;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		key.finish();
	}
}
