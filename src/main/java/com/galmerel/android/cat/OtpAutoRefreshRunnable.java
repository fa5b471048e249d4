package com.galmerel.android.cat;

class OtpAutoRefreshRunnable implements Runnable
{
    final ShowOTP otp;

    OtpAutoRefreshRunnable(ShowOTP showotp)
    {
        otp = showotp;
    }

    @Override
    public void run()
    {
        otp.refreshIfAvailable();
    }
}
