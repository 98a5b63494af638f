/*
 * Holds a clicked row, its cell item and record id, so TableRowListener can post them and later
 * call the table control's showPopup with the listener's stored user view.
 */
package com.garvalio.tablecontrol;

import com.garvalio.views.RowView;
import com.garvalio.views.RowViewItem;

class PopupRunnable implements Runnable {
    final TableRowListener owner;
    final RowView row;
    final RowViewItem item;
    final long id;

    PopupRunnable(TableRowListener owner, RowView row, RowViewItem item, long id) {
        this.owner = owner;
        this.row = row;
        this.item = item;
        this.id = id;
    }

    @Override
    public void run() {
        owner.owner.showPopup(owner.view, row, item, id);
    }
}
