/*
 * Opens the calendar activity for a date field when its button is pressed, unless the control is
 * read-only. The Intent carries the item name, whether the edit text is enabled, and the current
 * date. It is launched for a result either directly or by posting a CalendarLaunchRunnable through
 * ViewAsyncHelper, which reads activity and requestCode back from this listener.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garvalio.activities.CalendarAct;
import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.entry.format.DateRunControl;
import com.garvalio.entry.format.EntryFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;

class CalendarClickListener implements View.OnClickListener {
  final DateView dateView;
  final DateRunControl control;
  final Activity activity;
  final String itemName;
  final EntryFormat format;
  final int requestCode;

  CalendarClickListener(DateView dateView,
                        DateRunControl control, Activity activity,
                        String itemName, EntryFormat format, int requestCode) {
    this.dateView=dateView;
    this.control = control;
    this.activity = activity;
    this.itemName = itemName;
    this.format = format;
    this.requestCode=requestCode;
  }

  @Override
  public void onClick(View view) {
    // A null control skips the read-only check and the calendar opens.
    if (control!=null && control.isReadOnly()) {
      return;
    }
    Intent it = new Intent(activity, CalendarAct.class);
    it.putExtra("item.name", itemName);
    it.putExtra("calendar.enabled", dateView.editText.isEnabled());
    // The control's date is preferred; without a control the edit text is parsed with the display
    // pattern. A null date sends no year, month or day extras.
    GregorianCalendar date = (control!=null)? control.getDate(): dateView.parseDate(format);
    if (date != null) {
      it.putExtra("calendar.year", date.get(Calendar.YEAR));
      // Calendar.MONTH is zero-based, so March (2) is sent as 3.
      it.putExtra("calendar.month", date.get(Calendar.MONTH)+1);
      it.putExtra("calendar.day", date.get(Calendar.DAY_OF_MONTH));
    }
    if (activity instanceof ViewAsyncHelper) {
      ((ViewAsyncHelper)activity).postOnView(dateView.editText,
          new CalendarLaunchRunnable(this, it));
    } else {
      // Focus moves to the edit text only on this direct path.
      dateView.editText.requestFocus();
      activity.startActivityForResult(it, requestCode);
    }
  }
}
