package com.galmerel.android.cat;

class ShowOtpEnableTask implements Runnable
{
    final ShowOTP otp;
    
    ShowOtpEnableTask(ShowOTP showotp)
    {
        
        otp = showotp;
    }
    
    @Override
    public void run()
    {
        otp.refreshButton.setClickable(true);
        otp.refreshButton.setEnabled(true);
    }
}
