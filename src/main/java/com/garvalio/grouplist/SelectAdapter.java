/*
 * ListAdapter over a list of GroupListItem that inflates one row layout and lets each item bind
 * itself to its row. It keeps a single data-set observer, which notifyChanged signals after
 * callers change items, and an optional click listener that is passed to every bound row.
 */
package com.garvalio.grouplist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garvalio.ViewIds2;
import com.garvalio.views.popup.ListPopup;

import java.util.List;

public class SelectAdapter implements ListAdapter {

    private List<GroupListItem> items;
    private DataSetObserver dataObserver;
    private View.OnClickListener clickListener;

    public SelectAdapter(List<GroupListItem> entries) {
        this.items = entries;
    }

    @Override
    public GroupListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Linear search that returns the first item with that key, or null. key must not be null,
     * because equals is called on it.
     */
    public GroupListItem findItem(String key) {
        for (GroupListItem item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Compares by identity rather than equals, so only the same instance is found; returns -1 when
     * it is absent.
     */
    public int indexOf(GroupListItem item) {
        for (int i = 0, iMax = items.size(); i < iMax; i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Wraps the popup so that clicks on any bound row are forwarded to its onClick; rows bound
     * before this call don't get it.
     */
    public void setClickListener(final ListPopup listener) {
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when no view is recycled; a recycled view is simply rebound
        // to the item at this position.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(ViewIds2.group_form_item, null);
        }
        GroupListItem entry = items.get(position);
        entry.bindView(parent.getContext(), view, position, clickListener, null);
        return view;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void notifyChanged() {
        if (dataObserver != null) {
            dataObserver.onChanged();
        }
    }

    /**
     * Keeps only the latest observer; registering a new one replaces the previous one.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataObserver = observer;
    }

    /**
     * Clears the observer whatever argument is passed.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataObserver = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position)  {
        return true;
    }

    /**
     * Receives a built adapter or null, plus a mode; every loader shown passes 0.
     */
    public interface ResultCallback {
        void onResult(SelectAdapter result, int mode);
    }
}
