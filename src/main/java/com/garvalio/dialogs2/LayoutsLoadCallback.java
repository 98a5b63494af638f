/*
 * Receives the layout list loaded by LayoutStore and posts a LayoutsRefresher with it to the
 * activity's UI thread, keeping the dialog and its reload flag for that step.
 */
package com.garvalio.dialogs2;

import com.garvalio.database.LayoutStore;
import com.garvalio.form.layout.PageLayoutSet;

import java.util.List;

class LayoutsLoadCallback implements LayoutStore.LayoutListCallback {
    final LayoutPickerDialog dialog;
    final boolean reload;

    LayoutsLoadCallback(LayoutPickerDialog dialog, boolean reload) {
        this.dialog = dialog;
        this.reload = reload;
    }

    @Override
    public void onResults(final List<PageLayoutSet> layouts) {
        dialog.host.getActivity().runOnUiThread(new LayoutsRefresher(this, layouts));
    }
}
