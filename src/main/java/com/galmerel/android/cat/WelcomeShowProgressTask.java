/*
 * Shows the welcome screen's progress view and hides the error and reactivate areas; the bind
 * areas keep their visibility.
 */
package com.galmerel.android.cat;

import android.view.View;

class WelcomeShowProgressTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeShowProgressTask(WelcomeApp app)
    {
        this.app = app;
    }
    
    @Override
    public void run()
    {
        app.initTokenView.setVisibility(View.VISIBLE);
        app.errorMsgArea.setVisibility(View.GONE);
        app.reactivateArea.setVisibility(View.GONE);
    }
}
