/*
 * Callback that receives one boolean outcome when a key-saving dialog reports its result.
 */
package com.galmerel.android.cat;

interface DialogResultListener
{
	/**
	 * Called with the dialog's result.
	 * 
	 * success is true if the key was saved.
	 */
	void onResult(boolean success);
}
