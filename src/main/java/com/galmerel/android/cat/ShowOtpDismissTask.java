package com.galmerel.android.cat;

class ShowOtpDismissTask implements Runnable
{
    final ShowOTP otp;
    
    ShowOtpDismissTask(ShowOTP showotp)
    {
        
        otp = showotp;
    }
    
    @Override
    public void run()
    {
        otp.showStatus(com.shangyoo.dynamicsecret.android.cat.R.string.otp_na);
    }
}
