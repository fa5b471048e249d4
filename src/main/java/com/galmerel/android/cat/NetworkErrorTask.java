/*
 * Shows the check-network toast over the FixTime screen. Toasts need a Looper, so run this on the
 * UI thread.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

class NetworkErrorTask implements Runnable {
    final FixTime fixTime;

    NetworkErrorTask(FixTime fixTime) {
        this.fixTime = fixTime;
    }

    @Override
    public void run() {
        Toast.makeText(this.fixTime, R.string.check_network_connection, Toast.LENGTH_SHORT).show();
    }
}
