/*
 * When run, dismisses the screen's progress dialog, so prog must be non-null by then.
 */
package com.galmerel.android.cat;

class DismissDialogRunnable implements Runnable
{
	final MakeNewKey screen;
	
	DismissDialogRunnable(MakeNewKey screen)
	{
		this.screen = screen;
	}
	
	@Override
	public void run()
	{
		screen.prog.dismiss();
	}
}
