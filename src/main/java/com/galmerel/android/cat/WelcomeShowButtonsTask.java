package com.galmerel.android.cat;

class WelcomeShowButtonsTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeShowButtonsTask(WelcomeApp welcomeapp)
    {
        
        app = welcomeapp;
    }
    
    @Override
    public void run()
    {
        app.initTokenView.setVisibility(8);
        app.errorMsgArea.setVisibility(8);
        app.reactivateArea.setVisibility(8);
        app.promptBindArea.setVisibility(0);
        app.bindButtonArea.setVisibility(0);
    }
}
