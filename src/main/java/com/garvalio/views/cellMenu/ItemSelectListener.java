package com.garvalio.views.cellMenu;

import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.Popup;

import rx.subjects.PublishSubject;

/**
 * Handles a selection in the bubble popup. The popup is dismissed before anything is saved.
 */
class ItemSelectListener implements BasePopup.PopupCallback {
  final PositionPopupTask task;

  ItemSelectListener(PositionPopupTask task) {
    this.task = task;
  }

  @Override
  public void onSelected(Popup view, int itemHitIndex, boolean isLongClick) {
    // Close the popup of list values
    task.owner.popupView.dismissAll();

    // Save the new value in the data set
    ListBoxObjectItem item = task.listBoxContent.getItem(itemHitIndex);
    // State 0 saves the item's sub-label and state 1 saves an empty value. States 2 and 3 save
    // nothing and only end the busy look. Any other state does nothing here.
    switch (item.getState()) {

      case 0: {
        // Fetch the in-memory values of form data (important)
        PublishSubject observable = CellMenu.fetchOptions(task.owner.group, task.owner.formData, task.owner.onInteractionFinished);

        // Save the new item
        task.owner.column.saveValue(task.field, task.owner.group, item.getSubLabel().toString(), observable);
        break;
      }

      case 1: {
        // Fetch the in-memory values of form data (important)
        PublishSubject observable = CellMenu.fetchOptions(task.owner.group, task.owner.formData, task.owner.onInteractionFinished);

        // Save an empty value
        task.owner.column.saveValue(task.field, task.owner.group, "", observable);
        break;
      }

      case 2:
      case 3:
        // Turn off busy mode and force a row redraw
        task.owner.onInteractionFinished.run();
        break;
    }
  }
}
