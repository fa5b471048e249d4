/*
 * Shows the OTP for keyId on otp through showKey, wrapped as a Runnable so the call can be posted
 * to that activity's UI thread.
 */
package com.galmerel.android.cat;

class ShowOtpValueTask implements Runnable
{
    final ShowOTP outerOtp;
    final ShowOTP otp;
    final long keyId;
    
    ShowOtpValueTask(ShowOTP outerOtp, ShowOTP otp, long keyId)
    {
        this.outerOtp = outerOtp;
        this.otp = otp;
        this.keyId = keyId;
    }
    
    @Override
    public void run()
    {
        otp.showKey(keyId);
    }
}
