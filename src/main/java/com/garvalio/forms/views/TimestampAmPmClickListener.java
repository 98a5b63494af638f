/*
 * Toggles a 12-hour timestamp entry between am and pm when its am/pm button is clicked, then sends
 * the date and time strings to the TimestampField so it sees the new half of the day. Locked
 * entries ignore the click. ViewAsyncHelper activities run the same steps later through
 * AmPmUpdateRunnable.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.view.View;

import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.entry.format.TimestampField;

class TimestampAmPmClickListener implements View.OnClickListener {
    final TimestampView timestampView;
    final boolean locked;
    final Activity activity;
    final TimestampField field;

    TimestampAmPmClickListener(TimestampView timestampView, boolean locked, Activity activity,
                      TimestampField field) {
        this.timestampView = timestampView;
        this.locked = locked;
        this.activity = activity;
        this.field = field;
    }
    public void onClick(View v) {

        if (!locked) {
            if (activity instanceof ViewAsyncHelper) {
                ((ViewAsyncHelper) activity).postOnView(timestampView.timeField,
                        new AmPmUpdateRunnable(this));
            } else {
                timestampView.timeField.requestFocus();
                // setAmPm takes true for am, so passing isPm() flips the state: a pm button
                // becomes am and an am button becomes pm.
                timestampView.setAmPm(timestampView.isPm());
                if (field != null) {
                    field.setTimestampFromStrings(timestampView.getDateString(),
                            timestampView.getTimeString());
                }
            }
        }
    }
}
