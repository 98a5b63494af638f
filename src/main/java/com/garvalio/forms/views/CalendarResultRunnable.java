/*
 * Deferred calendar launch: posted on the date entry for ViewAsyncHelper activities, it starts the
 * prepared intent with the click listener's request code.
 */
package com.garvalio.forms.views;

import android.content.Intent;

class CalendarResultRunnable implements Runnable {
    final TimestampCalendarClickListener clickListener;
    final Intent intent;

    CalendarResultRunnable(TimestampCalendarClickListener clickListener, Intent intent) {
        this.clickListener = clickListener;
        this.intent = intent;
    }

    @Override
    public void run() {
        clickListener.activity.startActivityForResult(intent, clickListener.requestCode);
    }
}
