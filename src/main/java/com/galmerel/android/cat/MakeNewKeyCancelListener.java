/*
 * When the dialog it is set on is cancelled, by back or by a touch outside, the whole MakeNewKey
 * screen finishes.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

class MakeNewKeyCancelListener implements DialogInterface.OnCancelListener
{
    final MakeNewKey screen;

    MakeNewKeyCancelListener(MakeNewKey screen)
    {
        this.screen = screen;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        screen.finish();
    }
}
