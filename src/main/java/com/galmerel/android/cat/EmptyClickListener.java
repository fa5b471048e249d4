/*
 * Dialog button handler with an empty body, so a button given it does only what its dialog does by
 * default.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
    final FixTime fixTime;

    EmptyClickListener(FixTime fixTime) {
        this.fixTime = fixTime;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
