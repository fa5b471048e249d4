/*
 * Switches the welcome screen into its error state. It closes any loading dialog, hides the
 * progress view, shows the error and reactivate areas and toasts the given message.
 */
package com.galmerel.android.cat;

import android.view.View;
import android.widget.Toast;

class WelcomeMessageTask implements Runnable
{
    final WelcomeApp app;
    final String message;
    
    WelcomeMessageTask(WelcomeApp app, String message)
    {
        this.app = app;
        this.message = message;
    }
    
    @Override
    public void run()
    {
        // loadingDialog stays null when no progress dialog was shown, hence the check.
        if (app.loadingDialog != null)
            app.loadingDialog.dismiss();
        app.initTokenView.setVisibility(View.GONE);
        app.errorMsgArea.setVisibility(View.VISIBLE);
        app.reactivateArea.setVisibility(View.VISIBLE);
        Toast.makeText(app, message, Toast.LENGTH_LONG).show();
    }
}
