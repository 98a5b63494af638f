/*
 * Background loader that lists the named forms of one group table as selectable items, all in the
 * ON state. It delivers them to a ResultCallback inside a SelectAdapter, or delivers null when the
 * query returns no cursor.
 */
package com.garvalio.grouplist;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.FormStore;

import java.util.ArrayList;
import java.util.List;

class ItemLoadTask extends AsyncTask<Context, Void, List<GroupListItem>> {
    private final GroupAccess connection;
    private final String tableName;

    private final SelectAdapter.ResultCallback callback;

    ItemLoadTask(GroupAccess context, String tableName, SelectAdapter.ResultCallback callback) {
        this.connection = context;
        this.tableName = tableName;
        this.callback = callback;
    }

    @Override
    protected List<GroupListItem> doInBackground(Context... args) {
        FormStore dao = new FormStore(connection);
        Cursor cursor = null;
        List<GroupListItem> items = null;
        try {
            cursor = dao.queryByGroupSorted(tableName);
            if (cursor != null) {
                // The capacity is the row count, but rows without a name are skipped, so the list
                // can be shorter.
                items = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    String name = null;
                    // Column 5 is checked for SQL NULL before it is read, so both null and empty
                    // names are skipped.
                    if (!cursor.isNull(5)) {
                            name = cursor.getString(5);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        // Each item gets a FormAccess built from the group connection and the
                        // value in column 1 of the row.
                        FormAccess form = new FormAccess(connection, cursor.getString(1));
                        items.add(new GroupListItem(form, cursor.getString(3), name, cursor.getInt(6), SelectState.ON, -1));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed and the store is released even when the query throws.
            dao.release();
        }

        return items;
    }

    @Override
    protected void onPostExecute(List<GroupListItem> items) {
        // The mode is 0 in both cases; a null adapter means no cursor came back.
        if (items == null) {
            callback.onResult(null, 0);
        } else {
            callback.onResult(new SelectAdapter(items), 0);
        }
    }
}
