/*
 * Opens the calendar activity when the calendar button of a timestamp entry is clicked, unless the
 * entry was locked at setup. The intent carries the item name, whether the date entry is enabled
 * and, when the current date text parses, its year, month and day. For ViewAsyncHelper activities
 * the launch is posted on the date entry through CalendarResultRunnable. Otherwise focus moves to
 * the date entry and the activity starts directly.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garvalio.activities.CalendarAct;
import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.format.EntryFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;

class TimestampCalendarClickListener implements View.OnClickListener {
    final TimestampView timestampView;
    final boolean locked;
    final Activity activity;
    final String itemName;
    final int requestCode;

    TimestampCalendarClickListener(TimestampView timestampView, boolean locked, Activity activity,
                          String itemName, int requestCode) {
        this.timestampView = timestampView;
        this.locked = locked;
        this.activity = activity;
        this.itemName = itemName;
        this.requestCode = requestCode;
    }

    public void onClick(View v) {

        if (!locked) {
            Intent i = new Intent(activity, CalendarAct.class);
            i.putExtra("item.name", itemName);
            i.putExtra("calendar.enabled", timestampView.dateField.isEnabled());

            String dateString = timestampView.getDateString();
            GregorianCalendar existing = DbFormat.parseDateWithPattern(dateString,
                    EntryFormat.dateFormatDisplay, null);

            // A date that does not parse gives null, and then no year, month or day extras are
            // sent at all.
            if (existing != null) {
                i.putExtra("calendar.year", existing.get(Calendar.YEAR));
                // Calendar months count from zero, so adding one sends March as 3 rather than 2.
                i.putExtra("calendar.month", existing.get(Calendar.MONTH) + 1);
                i.putExtra("calendar.day", existing.get(Calendar.DAY_OF_MONTH));
            }

            if (activity instanceof ViewAsyncHelper) {
                ((ViewAsyncHelper) activity).postOnView(timestampView.dateField,
                        new CalendarResultRunnable(this, i));
            } else {
                timestampView.dateField.requestFocus();
                activity.startActivityForResult(i, requestCode);
            }
        }
    }
}
