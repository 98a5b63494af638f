/*
 * Adapts a list of ListRow objects for a ListView, with an optional header view at position 0 that
 * shifts every row down by one. Each row's style index picks its view type. getView builds a
 * ListItemView from the row's layout and binds the four listeners given at construction to it.
 * Change notifications are passed on to innerAdapter when it is set.
 */
package com.garvalio.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.garvalio.views.ListItemView;
import com.garvalio.views.ListRow;

import java.util.ArrayList;

/**
 *  simple list adapter for showing listView
 */

public class ItemListAdapter2 extends BaseAdapter {

    private ArrayList<ListRow> items = new ArrayList<>();
    private final View.OnClickListener clickListener;
    private final View.OnClickListener actionListener;
    private final View.OnClickListener action2Listener;
    private final CompoundButton.OnCheckedChangeListener checkedListener;
    private View headerView;
    private BaseAdapter innerAdapter;

    /**
     * Builds an adapter with no listeners, so bindRow receives null for each of them.
     */
    public ItemListAdapter2() {
     this(null, null, null, null);
    }

    public ItemListAdapter2(View.OnClickListener clickListener, View.OnClickListener actionListener, View.OnClickListener action2Listener, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.clickListener = clickListener;
        this.actionListener = actionListener;
        this.action2Listener = action2Listener;
        this.checkedListener = checkedListener;
    }

    private int adjustPosition(int position) {
        // With a header, adapter position 1 maps to row 0, position 2 to row 1, and so on.
        return (headerView!=null)? position-1 : position;
    }

    public void addItem(ListRow item, boolean refresh) {
        items.add(item);
        if (refresh) notifyDataSetChanged();
    }
    @Override
    public ListRow getItem(int position) {
        return items.get(position);
    }
    @Override
    public int getCount() {
        return items.size() + (headerView!=null? 1:0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null) {
            // The header gets the view type one past the last row style. With three styles it is
            // 3, and getViewTypeCount makes room for it by adding one.
            return (position == 0) ? ListRow.RowStyle.values().length
                    : getItem(adjustPosition(position)).getStyleIndex();
        }
        return  getItem(position).getStyleIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0 && headerView != null) return headerView;
        ListRow item =  items.get(adjustPosition(position));
        // A recycled view is reused as is, so it relies on getItemViewType having matched its
        // layout to this row's style.
        if(convertView == null)   {
            convertView = new ListItemView(parent.getContext(), item.getLayoutRes());
        }
        // The row is told its adapter position, which counts the header when there is one.
        item.onIndexChanged(position);
        ( (ListItemView) convertView).bindRow(item, clickListener, actionListener, action2Listener, checkedListener);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return ListRow.RowStyle.values().length +  (headerView!=null? 1:0);
    }


    @Override
    public void notifyDataSetChanged() {
        // The inner adapter is notified before this adapter's own observers.
        if (innerAdapter!=null) innerAdapter.notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (innerAdapter!=null) innerAdapter.notifyDataSetInvalidated();
        super.notifyDataSetInvalidated();
    }
}
