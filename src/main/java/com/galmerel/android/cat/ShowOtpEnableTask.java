/*
 * Re-enables the ShowOTP refresh button, making it both clickable and enabled, as a Runnable for
 * the UI thread.
 */
package com.galmerel.android.cat;

class ShowOtpEnableTask implements Runnable
{
    final ShowOTP otp;
    
    ShowOtpEnableTask(ShowOTP otp)
    {
        this.otp = otp;
    }
    
    @Override
    public void run()
    {
        otp.refreshButton.setClickable(true);
        otp.refreshButton.setEnabled(true);
    }
}
