package com.galmerel.android.cat;

import android.content.DialogInterface;

/**
 * Item 0 asks for an authorization code, item 1 agrees a key offline.
 */
class MakeNewKeyItemListener implements DialogInterface.OnClickListener
{
    final MakeNewKey key;

    MakeNewKeyItemListener(MakeNewKey key)
    {
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == 0)
            key.showWorkingDialog();
        else if (which == 1)
            key.showLoadingDialog();
    }
}
