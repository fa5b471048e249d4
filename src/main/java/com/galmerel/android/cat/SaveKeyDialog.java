/*
 * Dialog base that tracks whether a key was saved: markSaved sets the flag and shows a toast, and
 * reportResult later passes the flag to the listener.
 */
package com.galmerel.android.cat;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog that remembers whether a key was saved and reports it to a listener.
 */
public class SaveKeyDialog extends Dialog
{
	/**
	 * Stays false unless markSaved runs, so reportResult without it reports failure.
	 */
	boolean saved = false;
	DialogResultListener listener;
	public SaveKeyDialog (Context context, DialogResultListener listener)
	{
		super(context);
		this.listener = listener;
	}
	
	
	/**
	 * Displays a Toast for the saved key and sets the saved flag
	 */
	void markSaved(long keyId, String keyName)
	{
		Context context = this.getContext();
		this.saved = true;
		NetworkKeyExchanger.showKeySavedToast(context, keyId, keyName);	
	}
	
	/**
	 * Reports the dialog result to the listener
	 */
	protected void reportResult()
	{
		listener.onResult(saved);
	}
}
