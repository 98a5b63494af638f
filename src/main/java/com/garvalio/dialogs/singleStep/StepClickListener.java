/*
 * Runs the pending command group when the step button is pressed, subscribes the runnable's
 * subject to the results, and disables the button so one press triggers one execution.
 */
package com.garvalio.dialogs.singleStep;

import android.view.View;

import com.garvalio.rx.ForwardingSubscriber;

class StepClickListener implements View.OnClickListener {
  final StepReadyRunnable runnable;
  StepClickListener(StepReadyRunnable runnable) {
    this.runnable=runnable;
  }

  @Override
  public void onClick(View view) {
    runnable.callback.execute(runnable.command).subscribe(new ForwardingSubscriber<>(runnable.subject));
    runnable.dialog.stepButton.setEnabled(false);
  }
}
