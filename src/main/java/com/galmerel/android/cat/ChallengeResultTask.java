/*
 * Runs on the UI thread after a challenge dialog is dismissed and chooses the OTP display outcome
 * from the challenge bytes.
 */
package com.galmerel.android.cat;

import com.shangyoo.dynamicsecret.android.cat.R;

class ChallengeResultTask implements Runnable
{
    final ChallengeDismissListener listener;
    final byte[] challenge;
    
    ChallengeResultTask(ChallengeDismissListener listener, byte[] challenge)
    {
        this.listener = listener;
        this.challenge = challenge;
    }
    
    @Override
    public void run()
    {
        // A null challenge means none was given, so the status asks for one and refresh stays
        // disabled.
        if (challenge != null)
        {
            listener.otp.showOtp(listener.keyEntry, challenge);
        }
        else
        {
            listener.otp.showStatus(R.string.otp_na_need_challenge);
            listener.otp.setRefreshEnabled(false);
        }
    }
}
