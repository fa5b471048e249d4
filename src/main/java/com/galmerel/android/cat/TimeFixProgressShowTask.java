/*
 * Shows a loading ProgressDialog on the WelcomeApp and stores it in app.loadingDialog, where
 * TimeFixSuccessTask and the Welcome tasks later dismiss it.
 */
package com.galmerel.android.cat;

import android.app.ProgressDialog;

import com.shangyoo.dynamicsecret.android.cat.R;

class TimeFixProgressShowTask implements Runnable
{
    final WelcomeTimeFixTask task;
    
    TimeFixProgressShowTask(WelcomeTimeFixTask task)
    {
        this.task = task;
    }
    
    @Override
    public void run()
    {
        String message = task.app.getString(R.string.loading);
        task.app.loadingDialog = ProgressDialog.show(task.app, "", message, false);
    }
}
