/*
 * Opens SetKeyPassword for the key currently shown in ShowTokenDetails, passing its id as an
 * intent extra; details stays open underneath.
 */
package com.galmerel.android.cat;

import android.content.Intent;

class OpenSetKeyPasswordTask implements Runnable
{
    final ShowTokenDetails details;
    
    OpenSetKeyPasswordTask(ShowTokenDetails details)
    {
        this.details = details;
    }
    
    @Override
    public void run()
    {
        Intent intent = new Intent(details, SetKeyPassword.class);
        // The receiving activity reads the id under this exact extra name.
        intent.putExtra("com.yoo_e.android.cat.key_id", details.currentKey.getKeyId());
        details.startActivity(intent);
    }
}
