package com.galmerel.android.cat;

import android.content.DialogInterface;

class CancelResetListener implements DialogInterface.OnCancelListener
{
	final MakeNewKey key;
	
	CancelResetListener(MakeNewKey key)
	{
		this.key = key;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		key.onCancelled();
	}
}
