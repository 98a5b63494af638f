/*
 * Rebuilds the picker's list on the UI thread from a freshly loaded set of layouts, choosing the
 * row builder for the dialog's mode and reaching the dialog's package-visible fields through the
 * callback.
 */
package com.garvalio.dialogs2;

import com.garvalio.form.layout.PageLayoutSet;

import java.util.List;

class LayoutsRefresher implements Runnable {
    final LayoutsLoadCallback callback;
    final List<PageLayoutSet> layouts;

    LayoutsRefresher(LayoutsLoadCallback callback, List<PageLayoutSet> layouts) {
        this.callback = callback;
        this.layouts = layouts;
    }

    @Override
    public void run() {
        // All rows are removed first so that a reload never stacks a second copy, and the add row,
        // if the mode has one, is put back at the top.
        callback.dialog.listContainer.removeAllViews();
        if (callback.dialog.addEntryView != null) {
            callback.dialog.listContainer.addView(callback.dialog.addEntryView);
        }
        // PICK_ONLY_PDF is the only mode that puts the "Default" entry first; PICK_EDIT_PDF and
        // PICK_ONLY_FORM_LAYOUTS share the flat list.
        switch (callback.dialog.mode) {
            case PICK_ONLY_PDF: {
                callback.dialog.addDefaultEntry();
                callback.dialog.addStandardEntries(layouts);
            }
            break;
            case PICK_EDIT_PDF: {
                callback.dialog.addStandardEntries(layouts);
            }
            break;
            case PICK_ONLY_FORM_LAYOUTS:
                callback.dialog.addStandardEntries(layouts);
                break;
            case PICK_SUB_LAYOUTS: {
                callback.dialog.addPortraitLandscapeEntries(layouts, callback.reload);
            }
            break;
            case PICK_SINGLE_SUB_LAYOUTS: {
                callback.dialog.addSubLayoutEntries(layouts);
            }
            break;
            default:
                break;
        }
    }
};
