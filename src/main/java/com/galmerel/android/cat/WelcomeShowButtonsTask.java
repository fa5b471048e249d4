/*
 * Shows only the bind prompt and bind button on the welcome screen, hiding the progress, error and
 * reactivate areas. Unlike WelcomeResetTask, it leaves the loading dialog alone.
 */
package com.galmerel.android.cat;

import android.view.View;

class WelcomeShowButtonsTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeShowButtonsTask(WelcomeApp app)
    {
        this.app = app;
    }
    
    @Override
    public void run()
    {
        app.initTokenView.setVisibility(View.GONE);
        app.errorMsgArea.setVisibility(View.GONE);
        app.reactivateArea.setVisibility(View.GONE);
        app.promptBindArea.setVisibility(View.VISIBLE);
        app.bindButtonArea.setVisibility(View.VISIBLE);
    }
}
