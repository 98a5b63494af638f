/*
 * Background loader that turns every row of the group table into a state item and returns the
 * items to a ResultCallback in a SelectAdapter, or returns null when no cursor comes back.
 */
package com.garvalio.grouplist;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.garvalio.data.SysAccess;
import com.garvalio.database.GroupStore;

import java.util.ArrayList;
import java.util.List;

class StateLoadTask extends AsyncTask<Context, Void, List<GroupListItem>> {
    private final String selectedValue;
    private final SysAccess dataSource;

    private final SelectAdapter.ResultCallback callback;

    StateLoadTask(SelectAdapter.ResultCallback callback, SysAccess dataSource, String selectedValue) {
        this.callback = callback;
        this.selectedValue = selectedValue;
        this.dataSource = dataSource;
    }

    @Override
    protected List<GroupListItem> doInBackground(Context... args) {
        GroupStore dao = GroupStore.create(dataSource);
        Cursor cursor = null;
        List<GroupListItem> items = null;
        try {
            cursor = dao.queryAll();
            if (cursor != null) {
                // The capacity matches the row count, since every group row yields one item.
                items = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    String state = cursor.getString(1);
                    // With no selected value, every item is NONE. Otherwise the group whose
                    // column-1 name equals the value is ON and the rest are OFF; e.g. "B" over A,
                    // B, C gives OFF, ON, OFF.
                    if (selectedValue == null) {
                        items.add(new GroupListItem(cursor.getString(2), state, SelectState.NONE));
                    } else {
                        boolean current = state.equals(selectedValue);
                        items.add(new GroupListItem(cursor.getString(2), state, current ? SelectState.ON : SelectState.OFF));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed and the store is released even if the query throws.
            dao.release();
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<GroupListItem> items) {
        if (items == null) {
            callback.onResult(null, 0);
        } else {
            callback.onResult(new SelectAdapter(items), 0);
        }
    }
}
