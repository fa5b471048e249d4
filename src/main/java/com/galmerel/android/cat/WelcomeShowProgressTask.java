package com.galmerel.android.cat;

class WelcomeShowProgressTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeShowProgressTask(WelcomeApp welcomeapp)
    {
        
        app = welcomeapp;
    }
    
    @Override
    public void run()
    {
        app.initTokenView.setVisibility(0);
        app.errorMsgArea.setVisibility(8);
        app.reactivateArea.setVisibility(8);
    }
}
