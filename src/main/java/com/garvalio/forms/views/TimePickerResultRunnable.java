/*
 * Deferred launch of the time picker: it starts the prepared intent from the listener's activity
 * with the listener's request code.
 */
package com.garvalio.forms.views;

import android.content.Intent;

class TimePickerResultRunnable implements Runnable {
  final TimeClickListener listener;
  final Intent intent;

  TimePickerResultRunnable(TimeClickListener timeClickListener, Intent intent_) {
    listener = timeClickListener;
    intent = intent_;
  }

  @Override
  public void run() {
    listener.activity.startActivityForResult(intent, listener.requestCode);
  }
}
