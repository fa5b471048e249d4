/*
 * Finishes the MakeNewKey screen given at construction when the dialog this listener is attached
 * to is cancelled.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

class CancelFinishListener implements DialogInterface.OnCancelListener
{
	final MakeNewKey screen;
	
	CancelFinishListener(MakeNewKey screen)
	{
		this.screen = screen;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		screen.finish();
	}
}
