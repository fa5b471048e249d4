package com.galmerel.android.cat;

class ShowOtpThread extends Thread
{
    final ShowOTP otp;
    
    ShowOtpThread(ShowOTP showotp)
    {
        
        otp = showotp;
    }
    
    @Override
    public void run()
    {
        otp.runRefreshLoop();
    }
}
