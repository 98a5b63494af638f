package com.garvalio.views.cellMenu;

/**
 * Ends the busy look whenever the multi-select list popup is removed.
 */
class ListDismissRunner implements Runnable {
  final PositionPopupTask task;

  ListDismissRunner(PositionPopupTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    // Turn off busy mode and force a row redraw
    task.owner.onInteractionFinished.run();
  }
}
