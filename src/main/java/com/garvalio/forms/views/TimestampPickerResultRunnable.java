/*
 * Deferred time picker launch: TimePickerClickListener posts it on the time entry for
 * ViewAsyncHelper activities, and it starts the prepared intent with that listener's request code.
 */
package com.garvalio.forms.views;

import android.content.Intent;

class TimestampPickerResultRunnable implements Runnable {
    final TimePickerClickListener clickListener;
    final Intent intent;

    TimestampPickerResultRunnable(TimePickerClickListener clickListener, Intent intent) {
        this.clickListener = clickListener;
        this.intent = intent;
    }

    @Override
    public void run() {
        clickListener.activity.startActivityForResult(intent, clickListener.requestCode);
    }
}
