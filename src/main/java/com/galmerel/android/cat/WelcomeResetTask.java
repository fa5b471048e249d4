package com.galmerel.android.cat;

class WelcomeResetTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeResetTask(WelcomeApp welcomeapp)
    {
        
        app = welcomeapp;
    }
    
    @Override
    public void run()
    {
        app.initTokenView.setVisibility(8);
        app.bindButtonArea.setVisibility(0);
        app.promptBindArea.setVisibility(0);
        if (app.loadingDialog != null)
            app.loadingDialog.dismiss();
    }
}
