/*
 * Passes a dialog cancellation on to onCancelled of the MakeNewKey screen given at construction.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

class CancelKeyListener implements DialogInterface.OnCancelListener
{
	final MakeNewKey screen;
	
	CancelKeyListener(MakeNewKey screen)
	{
		this.screen = screen;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		screen.onCancelled();
	}
}
