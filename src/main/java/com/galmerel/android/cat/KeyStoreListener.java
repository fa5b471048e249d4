/*
 * KeyStore calls this on the writing thread after each successful change.
 */
package com.galmerel.android.cat;

/**
 * Told of every change in the KeyStore: op 1 inserted, 2 name or settings changed, 3 deleted,
 * 4 key data (password) changed.
 */
interface KeyStoreListener
{
	void onKeyChanged(int op, long keyId);
}
