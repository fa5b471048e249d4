package com.galmerel.android.cat;

class ShowOtpCountdownTask implements Runnable
{
    final ShowOTP otp;
    
    ShowOtpCountdownTask(ShowOTP showotp)
    {
        
        otp = showotp;
    }
    
    @Override
    public void run()
    {
        otp.updateTimeDisplay(otp.ttlProgressBar.getMax() - otp.ttlProgressBar.getProgress());
    }
}
