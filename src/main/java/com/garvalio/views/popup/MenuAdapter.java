/*
 * Adapter holding MenuSection entries for a popup menu, each with an id, an icon resource, a text
 * resource and an enabled flag. addItem appends an entry and notifies the list, and getView fills
 * a popup_menu_item row: the id becomes the row's view id, enabled entries show the normal text
 * view and disabled ones the disabled text view, and the icon is hidden when its resource is not
 * positive and drawn faded when disabled.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

/** Adapter for the items of a popup menu. */
public class MenuAdapter extends BaseAdapter {
    ArrayList<MenuSection> items = new ArrayList<MenuSection>();

    public void addItem(int id, int icon, int resText, boolean enabled) {
        items.add(new MenuSection(id, icon, resText, enabled));
        notifyDataSetChanged();
    }

    @Override
    public MenuSection getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as adapter ids; the menu id is set on the row view instead.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        if (view == null) {
            // Inflated without a parent; recycled rows are reused, and every field is reset below.
            view = LayoutInflater.from(context).inflate(ViewIds2.popup_menu_item, null);
        }

        MenuSection wrapper = items.get(position);
        view.setId(wrapper.id);

        TextView textEnabled = (TextView) view.findViewById(ViewIds.menu_text);
        TextView textDisabled = (TextView) view.findViewById(ViewIds.menu_text_disabled);
        if (wrapper.enabled) {
            textEnabled.setVisibility(View.VISIBLE);
            textEnabled.setText(wrapper.textResId);
            textDisabled.setVisibility(View.GONE);
        }
      else {
            textDisabled.setVisibility(View.VISIBLE);
            textEnabled.setVisibility(View.GONE);
            textDisabled.setText(wrapper.textResId);
            textEnabled.setVisibility(View.GONE);
        }
        ImageView icon = (ImageView) view.findViewById(ViewIds.menu_icon);
        if (wrapper.iconRes > 0) {
            icon.setImageResource(wrapper.iconRes);
            icon.setVisibility(View.VISIBLE);
            // Full alpha for enabled entries, 100 of 255 for disabled ones.
            if (wrapper.enabled)
                icon.setAlpha(255);
            else
                icon.setAlpha(100);
        }
        else
            icon.setVisibility(View.GONE);

        // The row's tag is its MenuSection, so click handlers can read the entry back from the
        // view.
        view.setTag(wrapper);
        return view;
    }

}
