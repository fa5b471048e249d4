/*
 * When the challenge dialog closes, reads its challenge bytes and posts a ChallengeResultTask to
 * the ShowOTP UI thread. That task either shows the OTP for keyEntry or reports that a challenge
 * is missing.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

class ChallengeDismissListener implements DialogInterface.OnDismissListener
{
    final ShowOTP otp;
    final ChallengeDialog challengeSource;
    final OtpKey keyEntry;
    
    ChallengeDismissListener(ShowOTP otp, ChallengeDialog challengeSource, OtpKey keyEntry)
    {
        this.otp = otp;
        this.challengeSource = challengeSource;
        this.keyEntry = keyEntry;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        byte[] challenge = challengeSource.getChallengeBytes();
        otp.runOnUiThread(new ChallengeResultTask(this, challenge));
    }
}
