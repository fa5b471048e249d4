package com.galmerel.android.cat;

class WelcomeTimeFixTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeTimeFixTask(WelcomeApp welcomeapp)
    {
        
        app = welcomeapp;
    }
    
    @Override
    public void run()
    {
        app.runOnUiThread(new TimeFixProgressShowTask(this));
        String timeApiUrl = app.getString(com.shangyoo.dynamicsecret.android.cat.R.string.time_fix_url);
        Integer i = app.fetchServerTime(timeApiUrl);
        TimeFixPrefs.setTimeFix(app, i.intValue());
        app.runOnUiThread(new TimeFixSuccessTask(this));
    }
}
