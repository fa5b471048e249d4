/*
 * Runs ShowOTP.runRefreshLoop on its own thread, off the UI thread.
 */
package com.galmerel.android.cat;

class ShowOtpThread extends Thread
{
    final ShowOTP otp;
    
    ShowOtpThread(ShowOTP otp)
    {
        this.otp = otp;
    }
    
    @Override
    public void run()
    {
        otp.runRefreshLoop();
    }
}
