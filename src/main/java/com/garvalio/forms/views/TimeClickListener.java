/*
 * Opens the time picker activity for a time field when the clock button is tapped, unless the
 * field is read-only. The intent carries the item name, whether the text box is enabled, the
 * starting hour and minute, and whether the format is 24-hour. The picker's result comes back to
 * the activity under requestCode. Launching is posted through the activity's view queue when it
 * offers one.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;

import com.garvalio.activities.TimePickerAct;
import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.TimeField;

class TimeClickListener implements View.OnClickListener {
  final TimeView timeView;
  final TimeField field;
  final Activity activity;
  final String itemName;
  final EntryFormat format;
  final int requestCode;

  TimeClickListener(TimeView timeView, TimeField field, Activity activity, String itemName, EntryFormat format, int requestCode) {
    this.timeView = timeView;
    this.field = field;
    this.activity = activity;
    this.itemName = itemName;
    this.format = format;
    this.requestCode = requestCode;
  }

  @Override
  public void onClick(View v) {
    if(field == null || !field.isReadOnly()) // If readOnly, block event
    {
      final Intent intent = new Intent(activity, TimePickerAct.class);
      intent.putExtra("item.name", itemName);
      intent.putExtra("time.enabled", timeView.editText.isEnabled());
      // With a field, its stored time is used and the typed text is ignored; without one, the text
      // box is parsed. A null result from either source becomes the current time, so a blank field
      // opens the picker at now.
      Time time = null;
      if(field != null)
        time = field.getTime();
      else
        time = timeView.getTime();

      if (time == null) {
        time = new Time();
        time.set(System.currentTimeMillis());
      }
      intent.putExtra("time.hour", time.hour);
      intent.putExtra("time.min", time.minute);
      intent.putExtra("time.24", format == EntryFormat.FORMAT_TIME24);
      if (activity instanceof ViewAsyncHelper) {
        ViewAsyncHelper asyncHelper = (ViewAsyncHelper) activity;
        asyncHelper.postOnView(timeView.editText, new TimePickerResultRunnable(this, intent));
      } else {
        timeView.editText.requestFocus();
        activity.startActivityForResult(intent, requestCode);
      }
    }
  }
}
