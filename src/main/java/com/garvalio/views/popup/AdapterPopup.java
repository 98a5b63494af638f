/*
 * Contract for list popups, filled from ListBoxItems, from any ListAdapter with a selected
 * position, or from a ListBoxRecyclerAdapter, each taking a divider mode.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.widget.ListAdapter;

import java.util.List;

import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;

public interface AdapterPopup extends Popup {
    void setListItems(Context context, List<? extends ListBoxItem> items, ListPopup.DividerMode dividerMode);

    void setAdapter2(Context context, ListAdapter adapter, int selectorId, ListPopup.DividerMode dividerMode);

    void setListItemSource(Context context, ListBoxRecyclerAdapter source, int currentPopupSelected, ListPopup.DividerMode dividerMode);
}
