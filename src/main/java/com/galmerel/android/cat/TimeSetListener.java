/*
 * Takes the hour and minute from a TimePickerDialog and stores them on FixTime. It builds syncDate
 * from the calendar's current time with those two fields replaced, then has ApplyTimeTask apply
 * the difference on the UI thread.
 */
package com.galmerel.android.cat;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class TimeSetListener implements
        TimePickerDialog.OnTimeSetListener {
    final FixTime fixTime;
    TimeSetListener(FixTime fixTime) {
        this.fixTime = fixTime;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.fixTime.hours = hourOfDay;
        this.fixTime.minutes = minute;
        // getTime returns a new Date, so setting its hours and minutes leaves calendar unchanged;
        // the seconds still come from the calendar.
        this.fixTime.syncDate = this.fixTime.calendar.getTime();
        this.fixTime.syncDate.setHours(this.fixTime.hours);
        this.fixTime.syncDate.setMinutes(this.fixTime.minutes);
        this.fixTime.runOnUiThread(new ApplyTimeTask(this));
    }
}
