/*
 * Fetches the server time offset from the time_fix_url string and stores it with TimeFixPrefs. A
 * progress dialog and a success toast, both posted to the UI thread, come before and after the
 * fetch.
 */
package com.galmerel.android.cat;

import com.shangyoo.dynamicsecret.android.cat.R;

class WelcomeTimeFixTask implements Runnable
{
    final WelcomeApp app;
    
    WelcomeTimeFixTask(WelcomeApp app)
    {
        this.app = app;
    }
    
    @Override
    public void run()
    {
        app.runOnUiThread(new TimeFixProgressShowTask(this));
        String timeApiUrl = app.getString(R.string.time_fix_url);
        // If the fetch or the store throws, run ends before TimeFixSuccessTask is posted.
        Integer offset = app.fetchServerTime(timeApiUrl);
        TimeFixPrefs.setTimeFix(app, offset.intValue());
        app.runOnUiThread(new TimeFixSuccessTask(this));
    }
}
