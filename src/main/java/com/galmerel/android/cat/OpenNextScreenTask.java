/*
 * Leaves ShowTokenDetails for the next screen: MakeNewKey when the key database holds no keys,
 * otherwise ListTokens. Calling finish removes details from the back stack.
 */
package com.galmerel.android.cat;

import android.content.Intent;

class OpenNextScreenTask implements Runnable
{
    final ShowTokenDetails details;
    
    OpenNextScreenTask(ShowTokenDetails details)
    {
        this.details = details;
    }
    
    @Override
    public void run()
    {
        Intent intent;
        if (details.keyDatabase.getAllKeys().size() == 0)
            intent = new Intent(details, MakeNewKey.class);
        else
            intent = new Intent(details, ListTokens.class);
        details.startActivity(intent);
        details.finish();
    }
}
