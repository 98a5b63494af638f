/*
 * Background loader that builds the list of forms a parameter can pick, grouped by form group, and
 * hands the list to a parameter view. doInBackground reads the group table. When a parent name is
 * given, the list holds only that parent's row. Otherwise it may start with a header row and then
 * appends form rows through addRows, which queries one group's forms and marks names that are
 * selected or that match the selected or favorite key. Single-select lists show the task's own
 * group first and then the others; multi-select lists use only the first row of the sync-id query.
 * onPostExecute wraps the items in a recycler adapter or a list adapter, depending on the grouped
 * flag.
 */
package com.garvalio.grouplist;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.DrawableIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.Param;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.text.SpannableTextKt;

import java.util.ArrayList;
import java.util.List;

class FormListLoadTask extends AsyncTask<Context, Void, List<GroupListItem>> {
    final SysAccess dataSource;
    final String formName;
    final List<String> selectedValues;
    private final CommandParam resources;
    private final boolean multiSelect;
    private final boolean grouped;
    private final Param.ParamListView callback;
    private final String selectedKey;
    private final String favoriteKey;
    private final String parentName;
    private final String excludedName;
    private final String titleField;
    private final String subtitleField;

    FormListLoadTask(GroupAccess form, List<String> selectedValues, CommandParam resources, boolean multiSelect, boolean grouped, Param.ParamListView callback, String selected, String favorite, String title, String subtitle, String excluded, String parent) {
        this.dataSource = form.sysAccess;
        this.formName = form.guid;
        this.selectedValues = selectedValues;
        this.resources = resources;
        this.multiSelect = multiSelect;
        this.grouped = grouped;
        this.callback = callback;
        this.selectedKey = selected;
        this.favoriteKey = favorite;
        // Title and subtitle each fall back to the other, so one non-empty value fills both; e.g.
        // title "" and subtitle "Pick" give "Pick" for both fields.
        titleField = (TextUtils.isEmpty(title) ? subtitle : title);
        subtitleField = !TextUtils.isEmpty(subtitle) ? subtitle : title ;
        this.excludedName = excluded;
        this.parentName = parent;
    }

    /**
     * Appends one item for each named form in tableName. A FormStore is opened here and released
     * at the end of each call. includeOutside becomes the enabled flag of the access check that
     * this group's rows share.
     */
    private void addRows(GroupAccess form, List<GroupListItem> grouped, String tableName, String groupTitle, boolean includeOutside) {
        FormStore dao = new FormStore(form);
        Cursor cursor = null;
        try {
            cursor = dao.queryByGroupSorted(tableName);
            if (cursor != null) {
                // One check instance serves every row of this group, so once it caches a true
                // result, the group's other rows pass without prompting.
                OutsideConnectionCheck outsideCheck = new OutsideConnectionCheck(form, includeOutside, true);
                // only the first row of a group carries the group title
                String title = groupTitle;
                while (cursor.moveToNext()) {
                    String formName = cursor.getString(5);
                    if (TextUtils.isEmpty(formName)) {
                        Log.d("SF", "Load Adapter found null name");
                    }
                    // Rows with an empty name are logged above and then dropped here, together
                    // with the excluded name.
                    if (!TextUtils.isEmpty(formName) && !formName.equals(excludedName)) {
                        FormParam param = new FormParam(resources, false, cursor.getString(5), cursor.getString(3));
                        // A name found in selectedValues gets the ICON state; every other row
                        // starts as NONE.
                        boolean checked = selectedValues != null && selectedValues.contains(formName);
                        GroupListItem item = new GroupListItem(title, outsideCheck, cursor.getString(3), cursor.getInt(6), param, resources, checked ? SelectState.ICON : SelectState.NONE, DrawableIds.ic_link_sm);
                        // A match with the selected or favorite key marks the item checked,
                        // independent of the state chosen above.
                        if (formName.equals(selectedKey) || formName.equals(favoriteKey)) {
                            item.setChecked(true);
                        }
                        grouped.add(item);
                        title = null;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed first and the store is released even if the query throws.
            dao.release();
        }
    }

    /**
     * Returns null only when the group query gives no cursor; otherwise it returns a list, which
     * may be empty. multiSelect chooses the query: the sync id of the task's own group, or all
     * groups.
     */
    @Override
    protected List<GroupListItem> doInBackground(Context... args) {
        GroupStore dao = GroupStore.create(dataSource);
        Cursor cursor = null;
        List<GroupListItem> grouped = null;
        try {
            if (multiSelect) {
                cursor = dao.queryBySyncId(formName);
            } else {
                cursor = dao.queryAll();
            }
            if (cursor != null) {
                grouped = new ArrayList<>();
                // The task's own group connection may be null, and then its rows and the parent
                // row are skipped.
                GroupAccess form = dataSource.makeGroupAccess(formName);
                if (!TextUtils.isEmpty(parentName)) {
                    if (form != null) {
                        String title = FormStore.getTitleByDbName(form, parentName);
                        if (TextUtils.isEmpty(title)) {
                            // A parent whose title can't be found still gets a row, labelled
                            // "Missing " followed by its name.
                            title = "Missing " + parentName;
                        }
                        FormParam param = new FormParam(resources, false, parentName, title);
                        // The parent row's check is enabled and prompts before an outside
                        // connection is used.
                        grouped.add(new GroupListItem(null, new OutsideConnectionCheck(form, true, true), title, -2, param, resources, SelectState.NONE, -1));
                    }
                } else {
                    // The header row is added only when title or subtitle text exists. It shows
                    // the subtitle through greySpanned and the title through errorSpanned, and it
                    // is marked checked.
                    if (!TextUtils.isEmpty(titleField))
                    {
                        GroupListItem groupInfo = new GroupListItem(null, new OutsideConnectionCheck(null, true, true), SpannableTextKt.greySpanned(subtitleField), SpannableTextKt.errorSpanned(titleField), null, DrawableIds.listbox_states, DrawableIds.delete_sm);
                        groupInfo.setChecked(true);
                        grouped.add(groupInfo);
                    }

                    if (multiSelect) {
                        // Only the cursor's first row is used, and only when the task's own group
                        // resolved.
                        if (cursor.moveToFirst() && form != null) {
                            addRows(form, grouped, cursor.getString(1), cursor.getString(2), true);
                        }
                    } else {
                        // the current group comes first, then all other groups
                        while (cursor.moveToNext()) {
                            String groupName = cursor.getString(1);
                            // First pass: find the task's own group, add its rows with the check
                            // enabled, and stop scanning.
                            if (groupName.equals(formName)) {
                                if (form != null) {
                                    addRows(form, grouped, groupName, cursor.getString(2), true);
                                }
                                break;
                            }
                        }
                        // Rewinding to -1 makes the next moveToNext land on row 0, so the second
                        // pass sees every group again.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            String groupName = cursor.getString(1);
                            // Second pass: each other group that resolves adds its rows with the
                            // check disabled. For example, cursor order B, A, C with A as the own
                            // group gives rows A, then B, then C.
                            if (!groupName.equals(formName)) {
                                GroupAccess g = dataSource.makeGroupAccess(groupName);
                                if (g != null) {
                                    addRows(g, grouped, groupName, cursor.getString(2), false);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dao.release();
        }
        return grouped;
    }

    @Override
    protected void onPostExecute(List<GroupListItem> grouped) {
        // A recycler adapter gets an empty list in place of null; the list adapter gets the result
        // as it is.
        if (this.grouped) {
            callback.setRecycler(new GroupListAdapter(grouped != null ? grouped : new ArrayList<GroupListItem>(), formName));
        } else {
            callback.setAdapter(new SelectAdapter(grouped));
        }
    }
}
