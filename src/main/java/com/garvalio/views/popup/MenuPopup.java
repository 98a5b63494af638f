/*
 * List popup used as a menu: addMenuItem creates the divider-less list on first use, installs a
 * MenuAdapter when the list has no adapter, and appends each item, so items appear in call order.
 */
package com.garvalio.views.popup;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

public class MenuPopup extends ListPopup {

    public MenuPopup(Activity context, String popupId, BasePopup.ArrowPosition pointer, BasePopup.PopupCallback listener) {
        super(context, popupId, pointer, listener);
    }

    /**
     * Adds an item to the menu, creating the menu adapter on first use.
     */
    public void addMenuItem(Context context, int id, int icon, int text, boolean enabled) {
        ListView listView = getOrCreateListView(context, DividerMode.NO_DIVIDER);
        MenuAdapter adapter = (MenuAdapter) listView.getAdapter();
        if (adapter == null) {
            adapter = new MenuAdapter();
            listView.setAdapter(adapter);
        }
        adapter.addItem(id, icon, text, enabled);
    }
}
