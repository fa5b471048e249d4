/*
 * When its dialog is cancelled, calls onCancelled on the MakeNewKey screen given at construction.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

class CancelResetListener implements DialogInterface.OnCancelListener
{
	final MakeNewKey screen;
	
	CancelResetListener(MakeNewKey screen)
	{
		this.screen = screen;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		screen.onCancelled();
	}
}
