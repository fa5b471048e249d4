/*
 * One worker in a parallel time sync. It asks one URL for the server time offset, stores the
 * answer in its own slot of the shared results array, then counts down the latch that the waiting
 * side blocks on.
 */
package com.galmerel.android.cat;

import java.util.concurrent.CountDownLatch;

class ParallelSyncTask implements Runnable {
     final FixTime fixTime;
     final Integer[] results;
     final CountDownLatch latch;
	 int index;
	 String url;

    public ParallelSyncTask(FixTime fixTime, int index, String url, Integer[] results, CountDownLatch latch) {
        this.fixTime = fixTime;
        this.results = results;
        this.latch = latch;
		this.index = index;
		this.url = url;
    }

    @Override
    public void run() {
        final Integer diff = FixTime.requestServerTimeOffset(this.fixTime, this.url);
        // Each task writes only its own index, so tasks never share a slot.
        this.results[this.index] = diff;
        // Counted down after the store, so a thread that gets past the latch sees this result.
        this.latch.countDown();
    }
}
