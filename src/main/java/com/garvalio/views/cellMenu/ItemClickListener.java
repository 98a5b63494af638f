/*
 * Handles a tap on the read-only list popup's floating button: it joins the sub-labels of all list
 * items, closes the popups and saves the joined string to the cell's field, passing the
 * CellMenu.fetchOptions subject so the record is written and busy mode ends.
 */
package com.garvalio.views.cellMenu;

import android.view.View;

import com.garvalio.common.SailUtils;
import com.garvalio.views.listBox.ListBoxItem;

import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

class ItemClickListener implements View.OnClickListener {
  final PositionPopupTask task;

  ItemClickListener(PositionPopupTask task) {
    this.task = task;
  }

  @Override
  public void onClick(View view) {
    List<ListBoxItem> items = task.listBoxContent.getItems();
    // A null or empty item list saves an empty value.
    String value = "";
    if (items != null && items.size() > 0) {
      List<String> arr = new ArrayList<>(items.size());
      for (ListBoxItem item : items) {
        arr.add(item.getSubLabel().toString());
      }
      value = SailUtils.joinStrings(arr);
    }

    // Close the popup of list values
    task.owner.popupView.dismissAll();

    // Fetch the in-memory values of form data (important)
    PublishSubject observable = CellMenu.fetchOptions(task.owner.group, task.owner.formData, task.owner.onInteractionFinished);

    // Save form data under our new value
    task.owner.column.saveValue(task.field, task.owner.group, value, observable);
  }
}
