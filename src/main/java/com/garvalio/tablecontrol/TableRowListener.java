/*
 * Forwards the table's cell clicks to TableItemControl.showPopup with the user view captured at
 * construction.
 */
package com.garvalio.tablecontrol;

import com.garvalio.activities.ViewAsyncHelper;
import com.garvalio.forms.views.TableView;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.RowView;
import com.garvalio.views.RowViewItem;

class TableRowListener implements TableView.CellClickListener {
    final FormRunControlView view;
    final TableItemControl owner;

    TableRowListener(TableItemControl owner, FormRunControlView userView) {
        this.owner = owner;
        this.view = userView;
    }

    @Override
    public void onCellClick(final RowView aRow, final RowViewItem aRowItem, final long id) {
        // When the context is a ViewAsyncHelper, the call is deferred through postOnView in a
        // PopupRunnable; otherwise it runs at once on the calling thread.
        if (owner.formContext.context instanceof ViewAsyncHelper) {
            ((ViewAsyncHelper) owner.formContext.context).postOnView(null, new PopupRunnable(this, aRow, aRowItem, id));
        } else {
            owner.showPopup(view, aRow, aRowItem, id);
        }
    }
}
