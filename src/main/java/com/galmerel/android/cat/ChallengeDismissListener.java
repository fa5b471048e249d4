package com.galmerel.android.cat;

import android.content.DialogInterface;

class ChallengeDismissListener implements DialogInterface.OnDismissListener
{
    final ShowOTP otp;
    final ChallengeDialog challengeSource;
    final OtpKey keyEntry;
    
    ChallengeDismissListener(ShowOTP showotp, ChallengeDialog challengedialog, OtpKey otpkey)
    {
        
        otp = showotp;
        challengeSource = challengedialog;
        keyEntry = otpkey;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        byte[] challenge = challengeSource.getChallengeBytes();
        otp.runOnUiThread(new ChallengeResultTask(this, challenge));
    }
}
