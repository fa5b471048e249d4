package com.galmerel.android.cat;

import android.widget.Toast;

class ConnectionTimeoutTask implements Runnable
{
    final WelcomeApp app;
    
    ConnectionTimeoutTask(WelcomeApp welcomeapp)
    {
        
        app = welcomeapp;
    }
    
    @Override
    public void run()
    {
        Toast.makeText(app, com.shangyoo.dynamicsecret.android.cat.R.string.connection_timeout, Toast.LENGTH_LONG).show();
    }
}
