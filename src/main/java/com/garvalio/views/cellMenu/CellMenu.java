package com.garvalio.views.cellMenu;

import com.garvalio.commands.CommandResult;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.RowView;
import com.garvalio.views.RowViewItem;

import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * Cell menu interface, the starting point to eventually produce a popup list or checkbox action
 */
public class CellMenu {

  /**
   * When the list spec has already been fixed this function should be called, it pops up a window of varying size,
   * depending on the length of the list.  Select a string and that string is stored as the actual value of the cell
   *
   * @param globalMenuRectTop - the global offset where the cell starts, the top of the item
   */
  private static void showListPopup(final GroupContext group,
                                    final FormDataSet formData,
                                    final TableView tableView,
                                    final int globalMenuRectTop,
                                    final PopupViewLayout popupView,
                                    final ReportColumn column,
                                    final RowView row,
                                    final Runnable onInteractionFinished) {

    // Close other popups
    popupView.dismissAll();

    // Show busy animation
    row.setBusy(true, true);
    // The list is built off the UI thread. ShowListTask posts back to the UI thread to place the
    // popup, and the row stays busy until onInteractionFinished runs.
    ThreadManager.getInstance().execute(new ShowListTask(formData, column, row, popupView, tableView, globalMenuRectTop,
        group, onInteractionFinished));
  }

  /**
   * When the cell spec is checkbox just call the checkbox action, note that this code does not clear the selection
   */
  private static void runCheckboxAction(final GroupContext group,
                                        final FormDataSet formData,
                                        final ReportColumn column,
                                        RowView row,
                                        Runnable onInteractionFinished) {

    // Show busy animation
    row.setBusy(true, true);

    // This runs off the UI thread. The busy look set above ends only when one of the callbacks
    // from fetchOptions posts onInteractionFinished.
    ThreadManager.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        // Fetch the in-memory values of form data (important)
        PublishSubject observable = fetchOptions(group, formData, onInteractionFinished);

        // Kick off a checkbox action
        column.loadValues(column.createBinder(formData), group, observable);
      }
    });
  }

  /**
   * Returns true when an action was started for the item's column, and false when the item or its
   * report column is null.
   */
  public static boolean showCellMenu(final GroupContext group,
                                     final FormDataSet formData,
                                     final TableView tableView,
                                     final int globalMenuRectTop,
                                     final PopupViewLayout layout,
                                     final RowView row,
                                     RowViewItem item,
                                     Runnable onInteractionFinished) {
    if (item != null) {
      ReportColumn column = item.getReportItem();
      if (column != null) {
        EntryFormat format = column.getFormat();
        // Both checkbox formats act at once, with no popup. Every other format gets the list
        // popup.
        switch (format) {

          case FORMAT_CHECKBOX_OFF:
          case FORMAT_CHECKBOX_ON:
            runCheckboxAction(group, formData, column, row, onInteractionFinished);
            return true;

          default:
            showListPopup(group, formData, tableView, globalMenuRectTop, layout, column, row, onInteractionFinished);
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds the object handed to loadValues or saveValue. Both onCompleted() and onError() post
   * onInteractionFinished to the UI thread, so the busy look ends on either path. Only
   * onCompleted() writes the form data first, with NO_UPDATE_UI. onNext() ignores each result.
   */
  static PublishSubject<CommandResult> fetchOptions(final GroupContext group,
                                       final FormDataSet formData,
                                       final Runnable onInteractionFinished) {
    PublishSubject<CommandResult> list = PublishSubject.create();
    list.subscribe(new Subscriber<CommandResult>() {
      @Override
      public void onCompleted() {
        // Write the data set
        formData.writeRecord(group, BaseField.UpdateMode.NO_UPDATE_UI, false, 0);

        // Turn off busy mode and force a row redraw
        group.getActivity().runOnUiThread(onInteractionFinished);
      }

      @Override
      public void onNext(CommandResult result) {
        // Do nothing
      }

      @Override
      public void onError(Throwable e) {
        SailUtils.logError("SF", e);
        // Turn off busy mode and force a row redraw
        group.getActivity().runOnUiThread(onInteractionFinished);
      }
    });
    return list;
  }
}
