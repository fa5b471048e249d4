/*
 * Shows the time left as the TTL bar's max minus its progress; for example max 30 and progress 12
 * give 18.
 */
package com.galmerel.android.cat;

class ShowOtpCountdownTask implements Runnable
{
    final ShowOTP otp;
    
    ShowOtpCountdownTask(ShowOTP otp)
    {
        this.otp = otp;
    }
    
    @Override
    public void run()
    {
        otp.updateTimeDisplay(otp.ttlProgressBar.getMax() - otp.ttlProgressBar.getProgress());
    }
}
