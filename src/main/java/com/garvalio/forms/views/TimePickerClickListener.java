/*
 * Opens the time picker activity when the clock button of a timestamp entry is clicked, unless the
 * entry was locked at setup. The intent carries the item name, whether the time entry is enabled,
 * the hour and minute to start from, and whether the format is 24-hour. For ViewAsyncHelper
 * activities the launch is posted on the time entry through TimestampPickerResultRunnable.
 * Otherwise focus moves to the time entry and the activity starts at once.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;

import com.garvalio.activities.TimePickerAct;
import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.format.EntryFormat;

class TimePickerClickListener implements View.OnClickListener {
    final TimestampView timestampView;
    final boolean locked;
    final Activity activity;
    final String itemName;
    final EntryFormat format;
    final int requestCode;

    TimePickerClickListener(TimestampView timestampView, boolean locked, Activity activity,
                            String itemName, EntryFormat format, int requestCode) {
        this.timestampView = timestampView;
        this.locked = locked;
        this.activity = activity;
        this.itemName = itemName;
        this.format = format;
        this.requestCode = requestCode;
    }

    public void onClick(View v) {


        if (!locked) {
            Intent i = new Intent(activity, TimePickerAct.class);

            i.putExtra("item.name", itemName);
            i.putExtra("time.enabled", timestampView.timeField.isEnabled());

            String timeString = timestampView.getTimeString();
            // Null is passed as the fallback, so a time that cannot be parsed gives null here, and
            // the picker then starts from the current clock time.
            Time existing = DbFormat.parseTimeOfDay(timeString, null);
            if (existing == null) {
                existing = new Time();
                existing.set(System.currentTimeMillis());
            }
            i.putExtra("time.hour", existing.hour);
            i.putExtra("time.min", existing.minute);
            i.putExtra("time.24", format == EntryFormat.FORMAT_TIMESTAMP24);

            if (activity instanceof ViewAsyncHelper) {
                ((ViewAsyncHelper) activity).postOnView(timestampView.timeField,
                        new TimestampPickerResultRunnable(this, i));
            } else {
                timestampView.timeField.requestFocus();
                activity.startActivityForResult(i, requestCode);
            }
        }
    }
}
