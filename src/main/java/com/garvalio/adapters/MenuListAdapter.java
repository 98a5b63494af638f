/*
 * Backs a menu of sections, each pairing a MenuAction with an ActionListAdapter of its commands.
 * getMenuView inflates a header showing the action's title, description and icon. getListView
 * builds a DraggingListView over the section's content. The standard getView builds nothing and
 * returns convertView unchanged. Change notifications and the readiness check fan out to every
 * section's content.
 */
package com.garvalio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.commands.MenuAction;
import com.garvalio.views.DraggingListView;
import com.garvalio.views.ScrollGestureLayout;
import com.garvalio.views.ScrollingCommandsView;

import java.util.List;

public class MenuListAdapter extends BaseAdapter {

    /**
     * Pairs the menu action shown in a header with the adapter that fills that section's list.
     */
    public static class MenuItem {
        private final MenuAction info;
        private final ActionListAdapter content;

        public MenuItem(MenuAction info, ActionListAdapter content) {
            this.info = info;
            this.content = content;
        }

        public ActionListAdapter getContent() {
            return content;
        }

        public MenuAction getInfo() {
            return info;
        }
    }
    private List<MenuItem> items;

    public MenuListAdapter(List<MenuItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Every section's content is refreshed before observers of this adapter are told.
        for (MenuItem item : items) {
            item.content.notifyChanged();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getMenuView(int position, ScrollingCommandsView parent) {
        View result = LayoutInflater.from(parent.getContext()).inflate(ViewIds2.menus_list_header, parent, false);
        MenuItem item = items.get(position);
        TextView tv = (TextView) result.findViewById(ViewIds.text);
        tv.setText(item.info.getTitleId());
        tv = (TextView) result.findViewById(ViewIds.description);
        tv.setText(item.info.getDescId());
        int resourceId = item.info.getIconId();
        ImageView icon = (ImageView) result.findViewById(ViewIds.icon);
        // An icon id of zero or less hides the icon instead of showing an empty image.
        if (resourceId > 0) {
            icon.setImageResource(resourceId);
            icon.setVisibility(View.VISIBLE);
        }
        else icon.setVisibility(View.GONE);
        return result;
    }
    public View getListView(int position, ScrollGestureLayout parent) {
        // A new list view is created on each call and bound to the section's content. The content
        // is then refreshed so the list shows current data.
        DraggingListView result = new DraggingListView(parent.getContext(), parent);
        MenuItem item = items.get(position);
        result.setAdapter(item.content);
        item.content.notifyChanged();
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    /**
     * Returns true only when every section's content reports complete; an empty menu counts as
     * ready.
     */
    public boolean areAllReady() {
        for (MenuItem item : items) {
            if (! item.content.isComplete()) return false;
        }
        return true;
    }
}
