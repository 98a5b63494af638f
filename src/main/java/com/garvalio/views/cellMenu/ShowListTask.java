/*
 * Runs on a ThreadManager worker thread, started by CellMenu.showListPopup. It finds the cell's
 * field, formats its choices into list-box content and works out where the popup should sit, then
 * posts a PositionPopupTask to the UI thread. PositionPopupTask and its listeners read the fields
 * below through their owner reference for as long as the popup is shown.
 */
package com.garvalio.views.cellMenu;

import android.graphics.Rect;

import com.garvalio.DimenIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.RowView;
import com.garvalio.views.listBox.ListBoxContent;

final class ShowListTask implements Runnable {

  final FormDataSet formData;
  final ReportColumn column;
  final RowView row;
  final PopupViewLayout popupView;
  final TableView tableView;
  final int globalMenuRectTop;
  final GroupContext group;
  final Runnable onInteractionFinished;

  ShowListTask(FormDataSet formData, ReportColumn column, RowView row, PopupViewLayout popupView, TableView tableView,
               int globalMenuRectTop, GroupContext group, Runnable onInteractionFinished) {
    this.formData = formData;
    this.column = column;
    this.row = row;
    this.popupView = popupView;
    this.tableView = tableView;
    this.globalMenuRectTop = globalMenuRectTop;
    this.group = group;
    this.onInteractionFinished = onInteractionFinished;
  }

  @Override
  public void run() {
    // The field is looked up by the column's name, so the form data must hold an item under that
    // name.
    BaseField field = formData.getItem(column.getColumnName());

    // Format the list items
    final ListBoxContent listBoxContent = field.createListBox(false);

    // Build popup
    Rect localRect = row.getRowRect(column);
    Rect popupViewRect = SailUtils.getScreenRect(popupView);
    Rect tableRect = SailUtils.getScreenRect(tableView);
    // Moves the row-relative rectangle down by the cell's global top plus the table's and the
    // popup layout's screen tops, less one tableFudge.
    localRect.offset(0, globalMenuRectTop + tableRect.top + popupViewRect.top - group.context.getResources()
        .getDimensionPixelSize(DimenIds.tableFudge));

    final int spacing = FormRenderer.getInstance().getScaledLineSpacing(1);

    // Back to UI thread to place popup, and convert busy-look to active-look
    group.getActivity().runOnUiThread(new PositionPopupTask(this, listBoxContent, field, localRect, spacing));
  }
}
