package com.galmerel.android.cat;

import android.widget.Toast;

class WelcomeMessageTask implements Runnable
{
    final WelcomeApp app;
    final String message;
    
    WelcomeMessageTask(WelcomeApp welcomeapp, String s)
    {
        
        app = welcomeapp;
        message = s;
    }
    
    @Override
    public void run()
    {
        if (app.loadingDialog != null)
            app.loadingDialog.dismiss();
        app.initTokenView.setVisibility(8);
        app.errorMsgArea.setVisibility(0);
        app.reactivateArea.setVisibility(0);
        Toast.makeText(app, message, 1).show();
    }
}
