/*
 * Dialog button handler: it closes the dialog, then starts FixTime's sync, or shows a
 * check-network toast when no network is available.
 */
package com.galmerel.android.cat;

import android.content.DialogInterface;
import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

class CancelSyncListener implements DialogInterface.OnClickListener {
    final FixTime fixTime;

    CancelSyncListener(FixTime fixTime) {
        this.fixTime = fixTime;
    }

    public void onClick(DialogInterface dialog, int w) {
        dialog.cancel();
        if(fixTime.isNetworkAvailable())
			fixTime.startSync();
        else
			Toast.makeText(this.fixTime, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
    }
}
