/*
 * Deferred form of the am/pm tap: it flips the marker on the listener's view and saves the field.
 */
package com.garvalio.forms.views;

class AmPmResultRunnable implements Runnable {
  final AmPmClickListener listener;

  AmPmResultRunnable(AmPmClickListener listener_) {
    this.listener = listener_;
  }

  @Override
  public void run() {
    listener.timeView.setAmPm(listener.timeView.isPm());
    listener.timeView.saveTime(listener.field);
  }
}
