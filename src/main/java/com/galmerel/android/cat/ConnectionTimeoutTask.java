/*
 * Shows a long connection-timeout toast on the WelcomeApp, wrapped as a Runnable so it can be
 * posted to the UI thread.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

class ConnectionTimeoutTask implements Runnable
{
    final WelcomeApp app;
    
    ConnectionTimeoutTask(WelcomeApp app)
    {
        this.app = app;
    }
    
    @Override
    public void run()
    {
        Toast.makeText(app, R.string.connection_timeout, Toast.LENGTH_LONG).show();
    }
}
