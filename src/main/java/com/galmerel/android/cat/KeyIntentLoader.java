/*
 * Reads a key id from the launching intent's extras and loads that key from a KeyStore, returning
 * null when the id is absent, unknown, or the database read fails.
 */
package com.galmerel.android.cat;

import android.app.Activity;
import android.database.SQLException;
import android.util.Log;

/**
 * Loads a key from the key id in an Intent's extra data
 */
class KeyIntentLoader
{
	public static OtpKey loadKeyFromIntent (Activity activity)
	{
		// Load Intent extra and if it is valid, search for the corresponding key
		long keyId = activity.getIntent().getLongExtra("com.yoo_e.android.cat.key_id", -1);
		OtpKey key = null;
		
		// -1 is the default for a missing extra, so negative ids skip the lookup entirely.
		if(keyId >= 0)
		{
			KeyStore keyStore = new KeyStore(activity);
				
			try {
				key = keyStore.getKeyById(keyId);
				if(key == null)
				{
					Log.w("MyIntent", 
							"cannot show details of key id="+keyId+
							", because it does not exist.");
				}
			} catch (SQLException e) {
				CryptoUtils.showDbError(activity, e);
			}
		}
		
		return key;
	}
}
