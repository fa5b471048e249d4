package com.galmerel.android.cat;

class ShowOtpValueTask implements Runnable
{
    final ShowOTP outerOtp;
    final ShowOTP otp;
    final long value;
    
    ShowOtpValueTask(ShowOTP showotp, ShowOTP showotp1, long l)
    {
        
        outerOtp = showotp;
        otp = showotp1;
        value = l;
    }
    
    @Override
    public void run()
    {
        otp.showKey(value);
    }
}
