/*
 * Runs the deferred part of an am/pm click: it flips the button between am and pm, then sends the
 * current date and time strings to the TimestampField when one is attached.
 */
package com.garvalio.forms.views;

class AmPmUpdateRunnable implements Runnable {
    final TimestampAmPmClickListener clickListener;

    AmPmUpdateRunnable(TimestampAmPmClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {

        clickListener.timestampView.setAmPm(clickListener.timestampView.isPm());

        if (clickListener.field != null) {
            clickListener.field.setTimestampFromStrings(clickListener.timestampView.getDateString(),
                    clickListener.timestampView.getTimeString());
        }
    }
}
