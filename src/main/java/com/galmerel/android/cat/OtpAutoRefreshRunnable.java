/*
 * Posted task that calls ShowOTP.refreshIfAvailable each time it runs.
 */
package com.galmerel.android.cat;

class OtpAutoRefreshRunnable implements Runnable
{
    final ShowOTP otp;

    OtpAutoRefreshRunnable(ShowOTP otp)
    {
        this.otp = otp;
    }

    @Override
    public void run()
    {
        otp.refreshIfAvailable();
    }
}
