/*
 * Any button of the dialog it is set on opens the MakeNewKey dialog with id 1, whichever button
 * was pressed.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

class MakeNewKeyConfirmListener implements DialogInterface.OnClickListener
{
    final MakeNewKey screen;

    MakeNewKeyConfirmListener(MakeNewKey screen)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        screen.showDialog(1);
    }
}
