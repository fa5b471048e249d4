/*
 * Runs twice. The first run is on a worker thread, where it blocks until the latch reaches zero;
 * the second, with collected set, is on the UI thread. The mean uses integer division over the
 * non-null offsets only: {10, null, 14} gives 24 / 2 = 12 seconds. With no answers the stored fix
 * is left as it was, but the dialog still closes. An interrupt during the wait returns without
 * closing the dialog.
 */
package com.galmerel.android.cat;

import android.app.Dialog;

import java.util.concurrent.CountDownLatch;

/**
 * Waits for every server's offset, stores the mean of those that are not null, then runs again
 * on the UI thread to close the dialog and show the corrected time.
 */
class OffsetCollector implements Runnable {
    final FixTime fixTime;
    final CountDownLatch latch;
    final int count;
    final Integer[] offsets;
    final Dialog dialog;
    /**
     * Set before the task posts itself, so the second run takes the UI branch.
     */
    boolean collected = false;

    OffsetCollector(FixTime fixTime, CountDownLatch latch, int count, Integer[] offsets, Dialog dialog) {
        this.fixTime = fixTime;
        this.latch = latch;
        this.count = count;
        this.offsets = offsets;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (collected) {
            dialog.dismiss();
            fixTime.loadCurrentTime();
            fixTime.refreshDisplay();
            return;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            return;
        }
        long sum = 0;
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (offsets[i] != null) {
                sum += offsets[i];
                n++;
            }
        }
        if (n > 0)
            TimeFixPrefs.setTimeFix(fixTime, (int) (sum / n));
        collected = true;
        fixTime.runOnUiThread(this);
    }
}
