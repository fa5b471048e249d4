package com.galmerel.android.cat;

class ApplyTimeTask implements Runnable {
    final TimeSetListener outer;
    ApplyTimeTask(TimeSetListener t) {
        this.outer = t;
    }
    
    @Override
    public void run() {
        this.outer.fixTime.applyTimeDifference(this.outer.fixTime.calendar.getTime(), this.outer.fixTime.syncDate);
        this.outer.fixTime.refreshDisplay();
    }
}
