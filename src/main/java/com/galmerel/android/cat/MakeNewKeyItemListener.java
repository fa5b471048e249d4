/*
 * Routes a choice in MakeNewKey's item dialog to one of its two follow-up dialogs. Any index other
 * than 0 or 1 does nothing.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

/**
 * Item 0 asks for an authorization code, item 1 agrees a key offline.
 */
class MakeNewKeyItemListener implements DialogInterface.OnClickListener
{
    final MakeNewKey screen;

    MakeNewKeyItemListener(MakeNewKey screen)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == 0)
            screen.showAuthCodeDialog();
        else if (which == 1)
            screen.showHandshakeDialog();
    }
}
