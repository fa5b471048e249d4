/*
 * Handles unlock attempts for SetKeyPassword. A wrong password shows an error toast and reopens
 * the same password dialog for another try, and a successful unlock refreshes the OK button.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

class SetKeyPasswordCallback implements KeyUnlockCallback
{
    final SetKeyPassword activity;
    
    SetKeyPasswordCallback(SetKeyPassword activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onWrongPassword(OtpKey key, PasswordDialog dialog)
    {
        Toast.makeText(activity, R.string.key_password_error, Toast.LENGTH_SHORT).show();
        dialog.show();
    }
    
    @Override
    public void onUnlockResult(OtpKey key, boolean result)
    {
        // A failed unlock result changes nothing.
        if (result)
        {
            assert key == activity.key;
            activity.updateOkButton();
        }
    }
}
