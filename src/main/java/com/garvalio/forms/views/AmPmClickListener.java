/*
 * Flips a time field's am/pm marker when its button is tapped, unless the field is read-only, and
 * writes the new text to the field. When the host activity offers a view queue, the work is posted
 * there instead of run at once.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.view.View;

import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.entry.format.TimeField;

class AmPmClickListener implements View.OnClickListener {
  final TimeView timeView;
  final TimeField field;

  AmPmClickListener(TimeView timeView, TimeField field) {
    this.timeView = timeView;
    this.field = field;
  }

  @Override
  public void onClick(View v) {
    if(field == null || !field.isReadOnly()) // If readOnly, block event
    {
      Activity activity = (Activity) timeView.getContext();
      if (activity instanceof ViewAsyncHelper) {
        ViewAsyncHelper asyncHelper = (ViewAsyncHelper) activity;
        asyncHelper.postOnView(timeView.editText, new AmPmResultRunnable(this));
      } else {
        timeView.editText.requestFocus();
        // isPm() true leads to setAmPm(true), which shows "am", so each tap flips the marker
        // before saving.
        timeView.setAmPm(timeView.isPm());
        timeView.saveTime(field);
      }
    }
  }
}
