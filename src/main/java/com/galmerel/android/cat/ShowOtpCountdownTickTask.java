package com.galmerel.android.cat;

class ShowOtpCountdownTickTask implements Runnable
{
    final ShowOTP otp;
    
    ShowOtpCountdownTickTask(ShowOTP showotp)
    {
        
        otp = showotp;
    }
    
    @Override
    public void run()
    {
        otp.updateCountdown(otp.progressBar.getMax() - otp.progressBar.getProgress());
    }
}
