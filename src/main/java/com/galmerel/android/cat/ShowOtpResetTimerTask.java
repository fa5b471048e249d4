/*
 * Timer callback that clears ShowOTP.backPressed and sets exitScheduled; both fields are static,
 * so every ShowOTP instance sees the change.
 */
package com.galmerel.android.cat;

import java.util.TimerTask;

class ShowOtpResetTimerTask extends TimerTask
{
    final ShowOTP otp;
    
    ShowOtpResetTimerTask(ShowOTP otp)
    {
        this.otp = otp;
    }
    
    @Override
    public void run()
    {
        ShowOTP.backPressed = false;
        ShowOTP.exitScheduled = true;
    }
}
