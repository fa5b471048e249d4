/*
 * When run, calls onCancelled on the MakeNewKey screen given at construction.
 */
package com.galmerel.android.cat;

class ResetKeyRunnable implements Runnable {

	final MakeNewKey screen;
	
	ResetKeyRunnable(MakeNewKey screen)
	{
		this.screen = screen;
	}
	
	@Override
	public void run() {
		screen.onCancelled();
	}

}
