package com.garvalio.views.cellMenu;

/**
 * Ends the busy look whenever the bubble popup is removed.
 */
class PopupDismissRunner implements Runnable {
  final PositionPopupTask task;

  PopupDismissRunner(PositionPopupTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    // Turn off busy mode and force a row redraw
    task.owner.onInteractionFinished.run();
  }
}
