/*
 * Launches the calendar activity after CalendarClickListener posts it. run starts the prepared
 * Intent for a result with the listener's activity and request code.
 */
package com.garvalio.forms.views;

import android.content.Intent;

class CalendarLaunchRunnable implements Runnable {
  final CalendarClickListener clickListener;
  final Intent intent;

  CalendarLaunchRunnable(CalendarClickListener clickListener, Intent intent) {
    this.clickListener=clickListener;
    this.intent=intent;
  }

  @Override
  public void run() {
    clickListener.activity.startActivityForResult(intent, clickListener.requestCode);

  }
}
