package com.galmerel.android.cat;

import android.app.ProgressDialog;

class TimeFixProgressShowTask implements Runnable
{
    final WelcomeTimeFixTask task;
    
    TimeFixProgressShowTask(WelcomeTimeFixTask welcometimefixtask)
    {
        
        task = welcometimefixtask;
    }
    
    @Override
    public void run()
    {
        String message = task.app.getString(com.shangyoo.dynamicsecret.android.cat.R.string.loading);
        task.app.loadingDialog = ProgressDialog.show(task.app, "", message, false);
    }
}
