/*
 * Shows a short toast, with FixTime as the context, saying no web-sync URLs are available; as a
 * Runnable it can be passed to the UI thread.
 */
package com.galmerel.android.cat;

import android.widget.Toast;

import com.shangyoo.dynamicsecret.android.cat.R;

class NoUrlsToastTask implements Runnable {
     final FixTime fixTime;

     NoUrlsToastTask(FixTime f) {
        this.fixTime = f;
    }

    @Override
    public void run() {
        Toast.makeText(this.fixTime, R.string.web_sync_no_urls_available, Toast.LENGTH_SHORT).show();
    }
}
