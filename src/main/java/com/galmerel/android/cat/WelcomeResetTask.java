/*
 * Returns the welcome screen to the bind prompt: hides the progress view, shows the bind button
 * and prompt areas, and closes any loading dialog. The error and reactivate areas are left as they
 * are.
 */
package com.galmerel.android.cat;

import android.view.View;

class WelcomeResetTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeResetTask(WelcomeApp app)
    {
        this.app = app;
    }
    
    @Override
    public void run()
    {
        app.initTokenView.setVisibility(View.GONE);
        app.bindButtonArea.setVisibility(View.VISIBLE);
        app.promptBindArea.setVisibility(View.VISIBLE);
        if (app.loadingDialog != null)
            app.loadingDialog.dismiss();
    }
}
