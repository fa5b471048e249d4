package com.galmerel.android.cat;

import android.content.DialogInterface;

class MakeNewKeyConfirmListener implements DialogInterface.OnClickListener
{
    final MakeNewKey key;

    MakeNewKeyConfirmListener(MakeNewKey makenewkey)
    {
        key = makenewkey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        key.showDialog(1);
    }
}
