package com.galmerel.android.cat;

import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

class SetKeyPasswordCallback implements KeyUnlockCallback
{
    private static final boolean assertionsDisabled = !SetKeyPassword.class.desiredAssertionStatus();
    final SetKeyPassword activity;
    
    SetKeyPasswordCallback(SetKeyPassword activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onUnlocked(OtpKey key, PasswordDialog dialog)
    {
        Toast.makeText(activity, R.string.key_password_error, Toast.LENGTH_SHORT).show();
        dialog.show();
    }
    
    @Override
    public void onUnlockResult(OtpKey key, boolean result)
    {
        if (result)
        {
            if (!assertionsDisabled && key != activity.key)
                throw new AssertionError();
            activity.updateOkButton();
        }
    }
}
