/*
 * Applies the gap between the calendar's current time and the picked syncDate to FixTime, then
 * redraws; TimeSetListener hands it to the UI thread.
 */
package com.galmerel.android.cat;

class ApplyTimeTask implements Runnable {
    final TimeSetListener listener;
    ApplyTimeTask(TimeSetListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        this.listener.fixTime.applyTimeDifference(this.listener.fixTime.calendar.getTime(), this.listener.fixTime.syncDate);
        this.listener.fixTime.refreshDisplay();
    }
}
