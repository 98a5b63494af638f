/*
 * Background loader that lists the forms of every group in one database for a ListLoadCallback;
 * within each group, only the first added row carries the group title. doInBackground walks the
 * group table and calls addRows for each group, which queries that group's forms and chooses each
 * row's state and icon. With a filter name, the matching group comes first and the rest follow in
 * cursor order; without one, groups keep cursor order. A single FormStore serves every addRows
 * call and is released together with the group store at the end.
 */
package com.garvalio.grouplist;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.DrawableIds;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;

import java.util.ArrayList;
import java.util.List;

public class ListLoadTask extends AsyncTask<Context, Void, List<GroupListItem>> {
    private final SysAccess dataSource;
    private final String filterName;
    private final ListLoadCallback callback;
    private final String excludedName;
    private final List<String> selectedNames;
    private final boolean checkFavorites;
    private final boolean showIcons;
    private final boolean useCursorIcon;

    ListLoadTask(SysAccess dataSource, String filterName, ListLoadCallback callback, String excludedName, List<String> selectedNames, boolean checkFavorites, boolean showIcons, boolean useCursorIcon) {
        this.dataSource = dataSource;
        this.filterName = filterName;
        this.callback = callback;
        this.excludedName = excludedName;
        this.selectedNames = selectedNames;
        this.checkFavorites = checkFavorites;
        this.showIcons = showIcons;
        this.useCursorIcon = useCursorIcon;
    }

    /**
     * The caller owns dao and releases it; only this method's cursor is closed here. Rows with an
     * empty name or the excluded name are skipped.
     */
    private void addRows(FormStore dao, List<GroupListItem> grouped, GroupAccess form, String groupTitle) {
        Cursor cursor = null;
        try {
            cursor = dao.queryByGroupSorted(form.guid);
            if (cursor != null) {
                // The check is created disabled, and the task's showIcons value decides whether it
                // asks about outside connections after a password. One instance serves the whole
                // group.
                OutsideConnectionCheck outsideCheck = new OutsideConnectionCheck(form, false, showIcons);
                String title = groupTitle;
                while (cursor.moveToNext()) {
                    String name = cursor.getString(5);
                    if (TextUtils.isEmpty(name)) {
                        Log.d("SF", "Load Adapter found null name");
                    }
                    if (!TextUtils.isEmpty(name) && !name.equals(excludedName)) {
                        SelectState state = SelectState.NONE;
                        int resId = -1;
                        // Priority order: cursor-icon mode gives ICON with the row's own icon.
                        // Otherwise a selected name gives ICON with the link icon. Otherwise, when
                        // favorites are checked, the front-page flag in column 9 gives FAVORITE.
                        // If none applies, the state stays NONE and resId stays -1.
                        if (useCursorIcon) {
                            state = SelectState.ICON;
                            resId = FormStore.getIconResFromCursor(cursor);
                        } else {
                            boolean checked = selectedNames != null && selectedNames.contains(name);
                            if (checked) {
                                state = SelectState.ICON;
                                resId = DrawableIds.ic_link_sm;
                            } else if (checkFavorites) {
                                int flags = cursor.getInt(9);
                                if (FormStore.hasFrontPageFlag(flags))
                                    state = SelectState.FAVORITE;
                            }
                        }
                        // The item's FormAccess uses column 1 of the form row; title is non-null
                        // only for the first row added from this group.
                        grouped.add(new GroupListItem(new FormAccess(form, cursor.getString(1)), title, outsideCheck, cursor.getString(3), cursor.getString(5), cursor.getInt(6), state, resId));
                        title = null;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null only when the group query gives no cursor. Each GroupAccess is built from the
     * cursor's current row, so the cursor must stay on that row while it is constructed.
     */
    @Override
    protected List<GroupListItem> doInBackground(Context... args) {
        FormStore dao = new FormStore(dataSource);
        GroupStore groupDao = GroupStore.create(dataSource);
        Cursor cursor = null;
        List<GroupListItem> grouped = null;
        try {
            cursor = groupDao.queryAll();
            if (cursor != null) {
                grouped = new ArrayList<>();
                if (!TextUtils.isEmpty(filterName)) {
                    // the filtered group comes first, then all other groups
                    while (cursor.moveToNext()) {
                        String groupName = cursor.getString(1);
                        // The first pass stops at the first group named filterName; if no group
                        // matches, this pass adds nothing.
                        if (groupName.equals(filterName)) {
                            GroupAccess form = new GroupAccess(dataSource, cursor, dataSource.fileName, dataSource.dbType);
                            addRows(dao, grouped, form, form.name);
                            break;
                        }
                    }
                    // The rewind lets the second pass start at row 0 and add the groups that don't
                    // match. For example, order B, A, C with filter A gives A, B, C.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        String groupName = cursor.getString(1);
                        if (!groupName.equals(filterName)) {
                            GroupAccess form = new GroupAccess(dataSource, cursor, dataSource.fileName, dataSource.dbType);
                            addRows(dao, grouped, form, form.name);
                        }
                    }
                } else {
                    while (cursor.moveToNext()) {
                        GroupAccess form = new GroupAccess(dataSource, cursor, dataSource.fileName, dataSource.dbType);
                        addRows(dao, grouped, form, form.name);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Both stores are released even when a query throws.
            dao.release();
            groupDao.release();
        }

        return grouped;
    }

    @Override
    protected void onPostExecute(List<GroupListItem> grouped) {
        // Runs on the UI thread; the list is null when no group cursor came back.
        callback.onLoaded(grouped);
    }

    /**
     * Receives the items that ListLoadTask built.
     */
    public interface ListLoadCallback {
        void onLoaded(List<GroupListItem> items);
    }
}
