package com.galmerel.android.cat;

import android.content.DialogInterface;

class MakeNewKeyConfirmListener implements DialogInterface.OnClickListener
{
    final MakeNewKey key;

    MakeNewKeyConfirmListener(MakeNewKey key)
    {
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        key.showDialog(1);
    }
}
