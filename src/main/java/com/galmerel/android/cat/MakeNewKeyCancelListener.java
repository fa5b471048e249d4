package com.galmerel.android.cat;

import android.content.DialogInterface;

class MakeNewKeyCancelListener implements DialogInterface.OnCancelListener
{
    final MakeNewKey key;

    MakeNewKeyCancelListener(MakeNewKey key)
    {
        this.key = key;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        key.finish();
    }
}
