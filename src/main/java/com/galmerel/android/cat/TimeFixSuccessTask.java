/*
 * Reports a successful time fix with a toast and closes the loading dialog. It relies on
 * TimeFixProgressShowTask, posted earlier to the same UI queue, having set loadingDialog.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

class TimeFixSuccessTask implements Runnable
{
    final WelcomeTimeFixTask task;
    
    TimeFixSuccessTask(WelcomeTimeFixTask task)
    {
        this.task = task;
    }
    
    @Override
    public void run()
    {
        Toast.makeText(task.app, R.string.time_fix_success, Toast.LENGTH_LONG).show();
        task.app.loadingDialog.dismiss();
    }
}
