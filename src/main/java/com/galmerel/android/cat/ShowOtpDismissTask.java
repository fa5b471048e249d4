/*
 * Sets the ShowOTP status to the otp_na string, as a Runnable that can be posted to the UI thread.
 */
package com.galmerel.android.cat;

import com.shangyoo.dynamicsecret.android.cat.R;

class ShowOtpDismissTask implements Runnable
{
    final ShowOTP otp;
    
    ShowOtpDismissTask(ShowOTP otp)
    {
        this.otp = otp;
    }
    
    @Override
    public void run()
    {
        otp.showStatus(R.string.otp_na);
    }
}
