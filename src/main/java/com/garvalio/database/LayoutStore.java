/*
 * Persists page layouts for forms in the SQLite table SF1Layouts, one row per layout with the
 * owning form's guid, a name, a JSON body, a flag bitmask and a sort order. Two flag bits drive
 * most of the logic: FORM_LAYOUT separates form layouts from other layouts, and DEFAULT marks the
 * form layout to prefer, which applyDefault sets on the matching row and clears on every other
 * form layout. Static helpers each open a store, run one instance method and release it in
 * finally; the async variants do the same on a ThreadManager worker or inside an RxJava Single on
 * the computation scheduler. Copying and moving layouts between forms rewrite the formGuid of
 * rows, and copies get fresh sync ids.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.form.layout.PageLayoutSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Single;
import rx.schedulers.Schedulers;

public class LayoutStore extends DatabaseAccessor {

    /**
     * Gates the Log.d calls in findLayoutData.
     */
    private static boolean debug;

    /**
     * Used by queryJson, which reads index 1, the json column.
     */
    public static final String[] summaryColumns = { "name", "json" };
    /**
     * Cursor readers depend on this order: index 0 is _id, 1 is _sync_id, 3 is name, 4 is json, 5
     * is flags and 6 is sort_order. PageLayoutSet is also built directly from cursors over these
     * columns.
     */
    public static final String[] columns = { "_id", "_sync_id", "formGuid", "name", "json", "flags", "sort_order" };

    /**
     * Bit flags stored in the integer flags column. FORM_LAYOUT has bit value 1 and DEFAULT has 2,
     * so a default form layout stores 3.
     */
    public enum LayoutFlag {
        FORM_LAYOUT("formLayout", false,1),
        DEFAULT("default", false,1 << 1);

        final int bit;

        LayoutFlag(String name, boolean notInUse, int bit) {
            this.bit = bit;
        }

        /**
         * True only when every bit of this flag is set; e.g. flags 3 has DEFAULT (3 & 2 == 2),
         * while flags 1 does not.
         */
        public boolean hasBit(int flags) {
            return (flags & bit) == bit;
        }

        /**
         * Returns a new value and leaves other bits alone: clearing DEFAULT from 3 gives 3 & ~2 =
         * 1, and setting it on 1 gives 1 | 2 = 3.
         */
        public int applyTo(boolean set, int flags) {
            if (set) {
                return flags | bit;
            } else {
                return flags & ~bit;
            }
        }
    }

    /**
     * Unordered query over every layout of the form; callers must close the cursor.
     */
    private Cursor queryByForm(String formGuid) {
        return database.query("SF1Layouts", columns,
                "formGuid = ?", new String[]{formGuid},
                null, null, null);
    }

    public LayoutStore(GroupAccess groupAccess) {
        super(groupAccess);
    }

    public interface LayoutListCallback {
        public void onResults(List<PageLayoutSet> layoutSets);
    }
    /**
     * The query runs on a ThreadManager worker. The callback is invoked inside that Runnable while
     * the store is still open, and release happens only after the callback returns.
     */
    public static void loadListAsync(final GroupAccess groupAccess, final String formGuid, final boolean nonFormOnly, final LayoutListCallback callback) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LayoutStore layoutStore = new LayoutStore(groupAccess);
                try {
                    List<PageLayoutSet> layouts = layoutStore.listLayouts(formGuid, nonFormOnly);
                    callback.onResults(layouts);
                } finally {
                    layoutStore.release();
                }
            }
        });
    }

    /**
     * Nothing is queried until the Single is subscribed. The work then runs on the computation
     * scheduler, and the store is released before the list is emitted.
     */
    public static Single<List<PageLayoutSet>> observeList(final GroupAccess groupAccess, final String formGuid, final boolean nonFormOnly) {
        return Single.fromCallable(() -> {
                    LayoutStore layoutStore = new LayoutStore(groupAccess);
                    try {
                        return layoutStore.listLayouts(formGuid, nonFormOnly);
                    } finally {
                        layoutStore.release();
                    }
                })
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Scans all of the form's rows and returns true as soon as one carries both FORM_LAYOUT and
     * DEFAULT.
     */
    private boolean hasDefaultLayout(String formGuid) {
        Cursor cursor = null;
        try {
            cursor = queryByForm(formGuid);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int flags = getFlags(cursor);
                    if (LayoutFlag.FORM_LAYOUT.hasBit(flags) && LayoutFlag.DEFAULT.hasBit(flags)) {
                        return true;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public static boolean hasDefault(GroupAccess groupAccess, String formGuid) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            return layoutStore.hasDefaultLayout(formGuid);
        } finally {
            layoutStore.release();
        }
    }

    public interface LayoutCallback {
        public void onResult(PageLayoutSet pageLayoutSet);
    }

    public static boolean isFormLayout(int flags) {
        return LayoutFlag.FORM_LAYOUT.hasBit(flags);
    }
    private static boolean isNotFormLayout(int flags) {
        return !LayoutFlag.FORM_LAYOUT.hasBit(flags);
    }

    /**
     * FORM_LAYOUT is always set and DEFAULT only when asked, so flags end up as 3 for a default
     * layout and 1 otherwise. The row is written synchronously on the calling thread.
     */
    public static PageLayoutSet createLayout(GroupAccess groupAccess, String formGuid, boolean defaultLayout, String title, String displayJsonTxt) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            int flags = 0;
            flags = LayoutFlag.DEFAULT.applyTo(defaultLayout, flags);
            flags = LayoutFlag.FORM_LAYOUT.applyTo(true, flags);
            return layoutStore.insertNew(formGuid, title, displayJsonTxt, flags);
        } finally {
            layoutStore.release();
        }
    }

    @SuppressWarnings("UnusedParameters")
    static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks are cumulative: upgrading from 10 runs both ALTERs, while upgrading
        // from 11 or 12 runs only the sort_order one. Rows that already existed get NULL in the
        // new columns, and getFlags reads a NULL flags value as 0.
        if (oldVersion <= 10) {
            db.execSQL("alter table SF1Layouts add column flags integer");
        }
        if (oldVersion <= 12) {
            db.execSQL("alter table SF1Layouts add column sort_order integer");
        }
    }

    /**
     * Throws IllegalStateException unless the layout has a row id, a guid and a title. Only name
     * and json are written, and the write is queued through updateAsync, so it may not have
     * reached the database when this returns.
     */
    public static void saveLayout(GroupAccess groupAccess, PageLayoutSet layout) {
        if(layout.getId() == -1 || TextUtils.isEmpty(layout.getGuid()) || TextUtils.isEmpty(layout.getTitle())){
            throw new IllegalStateException("Saving an Invalid layout");
        }
        ContentValues values = new ContentValues();
        values.put("name", layout.getTitle());
        values.put("json", layout.getJsonText());
        updateAsync(groupAccess, layout.getId(), values);
    }

    public static void setDefault(GroupAccess groupAccess, String formGuid, String title) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            layoutStore.applyDefault(formGuid, title);
        } finally {
            layoutStore.release();
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void reassignForm(String oldFormGuid, String newFormGuid) {
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Layouts", columns,
                    "formGuid = ? ", new String[] { oldFormGuid }, null, null, null);
            if (cursor != null) {
                ContentValues updateValues = new ContentValues();
                while (cursor.moveToNext()) {
                    updateValues.clear();
                    updateValues.put("formGuid", newFormGuid);
                    update(cursor.getLong(0), updateValues);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void moveLayouts(GroupAccess groupAccess, String sourceFormGuid, String targetFormGuid) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            layoutStore.reassignForm(sourceFormGuid, targetFormGuid);
        } finally {
            layoutStore.release();
        }
    }

    /**
     * The values object is read later on the worker thread, so the caller must not change it after
     * this call.
     */
    public static void updateAsync(final GroupAccess groupAccess, final long layoutId, final ContentValues values) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LayoutStore layoutStore = new LayoutStore(groupAccess);
                try {
                    layoutStore.update(layoutId, values);
                } finally {
                    layoutStore.release();
                }
            }
        });
    }

    static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table SF1Layouts ( ");
        sb.append("_id integer primary key autoincrement, ");
        sb.append("_sync_id text not null, ");
        sb.append("_sync_state text, ");
        sb.append("formGuid text not null, ");
        sb.append("name text not null,");
        sb.append("json text,");
        sb.append("flags integer, ");
        sb.append("sort_order integer");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Synchronous; the returned set has no JSON body.
     */
    public static PageLayoutSet addLayout(GroupAccess groupAccess, String formGuid, String title, boolean defaultLayout, boolean formLayout) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            return layoutStore.addLayoutRow(formGuid, title, defaultLayout, formLayout);
        } finally {
            layoutStore.release();
        }
    }

    /**
     * addLayout does the insert on the worker thread, and its result is passed to the callback
     * there. That result can carry id -1 if the insert failed.
     */
    public static void addLayoutAsync(final GroupAccess groupAccess,
                                      final String formGuid, final String title, final boolean defaultLayout,
                                      final boolean formLayout, final LayoutCallback callback) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                PageLayoutSet set = addLayout(groupAccess, formGuid, title, defaultLayout, formLayout);
                callback.onResult(set);
            }
        });
    }

    public static void copyLayouts(GroupAccess groupAccess, String templateFormGuid, String formGuid, String titlePrefix, String srcTable) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
             layoutStore.copyForm(templateFormGuid, formGuid, titlePrefix, srcTable);
        } finally {
            layoutStore.release();
        }
    }

    /**
     * Copies name, json, flags and sort_order from columns 3 to 6 of the source row and gives the
     * copy a new random _sync_id, so a copy never shares a sync id with its template. formGuid
     * must already be in copyValues.
     */
    private void copyRow(Cursor cursor, ContentValues copyValues) {
        copyValues.put("name", cursor.getString(3));
        copyValues.put("json", cursor.getString(4));
        copyValues.put("flags", cursor.getInt(5));
        copyValues.put("sort_order", cursor.getInt(6));
        copyValues.put("_sync_id", UUID.randomUUID().toString());
        insert(copyValues);
    }

    @SuppressWarnings("UnusedParameters")
    private void copyForm(String templateFormGuid, String formGuid, String titlePrefix, String atTable) {
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Layouts", columns, "formGuid = ? ",
                    new String[] { templateFormGuid }, null, null, null);
            if (cursor != null) {
                ContentValues copyValues = new ContentValues();
                while (cursor.moveToNext()) {
                    copyValues.clear();
                    copyValues.put("formGuid", formGuid);
                    copyRow(cursor, copyValues);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void deleteLayout(GroupAccess groupAccess, PageLayoutSet layout){
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            layoutStore.deleteRow(layout.getId());
        } finally {
            layoutStore.release();
        }
    }

    public static void deleteByForm(GroupAccess groupAccess, String formGuid) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            layoutStore.deleteForm(formGuid);
        } finally {
            layoutStore.release();
        }
    }

    public static String getLayoutData(GroupAccess groupAccess, String formGuid) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            return layoutStore.findLayoutData(formGuid);
        } finally {
            layoutStore.release();
        }
    }

    /**
     * A NULL flags column, as in rows created before the flags column was added, counts as 0,
     * which means neither a form layout nor a default.
     */
    private int getFlags(Cursor cursor) {
        return cursor.isNull(5) ? 0 : cursor.getInt(5);
    }

    public static PageLayoutSet findLayout(GroupAccess groupAccess, String formGuid, String layoutSyncId) {
        LayoutStore layoutStore = new LayoutStore(groupAccess);
        try {
            return layoutStore.findBySyncId(formGuid, layoutSyncId);
        } finally {
            layoutStore.release();
        }
    }

    /**
     * Returns null when no row matches, when the json column is empty or NULL, or when the text is
     * not valid JSON.
     */
    private JSONObject queryJson(String formGuid, String layoutSyncId) {
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Layouts", summaryColumns,
                    "formGuid = ? AND _sync_id = ?", new String[]{formGuid, layoutSyncId},
                    null, null, null);
            if ((cursor != null) && cursor.moveToNext()) {
                String layoutJson = cursor.getString(1);
                if (!TextUtils.isEmpty(layoutJson)) {
                    return new JSONObject(layoutJson);
                }
            }
        } catch (JSONException e) {
            //noinspection UnnecessaryReturnStatement
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    public static JSONObject getJson(GroupAccess groupAccess, String formGuid, String layoutSyncId) {
        // An empty sync id skips opening the store and returns null.
        if (!TextUtils.isEmpty(layoutSyncId)) {
            LayoutStore layoutStore = new LayoutStore(groupAccess);
            try {
                return layoutStore.queryJson(formGuid, layoutSyncId);
            } finally {
                layoutStore.release();
            }
        }
        return null;
    }

    /**
     * An empty guid yields an empty list without querying. With nonFormOnly true only rows lacking
     * FORM_LAYOUT are kept, otherwise only rows that have it, so the two modes split the form's
     * layouts between them. Rows come sorted by sort_order ascending, and SQLite puts NULL sort
     * orders first.
     */
    public List<PageLayoutSet> listLayouts(String guid, boolean nonFormOnly) {
        ArrayList<PageLayoutSet> layouts = new ArrayList<PageLayoutSet>();
        if (!TextUtils.isEmpty(guid)) {
            Cursor cursor = null;
            try {
                cursor = database.query("SF1Layouts", columns, "formGuid = ?", new String[]{guid}, null, null, "sort_order ASC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int flags = getFlags(cursor);
                        if (nonFormOnly) {
                            if (isNotFormLayout(flags)) {
                                layouts.add(new PageLayoutSet(cursor));
                            }
                        } else {
                            if (isFormLayout(flags)) {
                                layouts.add(new PageLayoutSet(cursor));
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return layouts;
    }

    /**
     * Unlike ExtrasStore.insert, this fills in no _sync_id. Callers must supply one because the
     * column is NOT NULL; without it SQLiteDatabase.insert returns -1.
     */
    public long insert(ContentValues values) {
        return database.insert("SF1Layouts", null, values);
    }

    /**
     * The returned set is built from the arguments and the new row id rather than read back, so
     * its id is -1 if the insert failed. sort_order is left NULL.
     */
    public PageLayoutSet insertNew(String formGuid, String name, String json, int flags) {
        ContentValues values = new ContentValues();
        values.put("formGuid", formGuid);
        values.put("name", name);
        values.put("flags", flags);
        String syncId = UUID.randomUUID().toString();
        values.put("_sync_id", syncId);
        values.put("json", json);
        long id = insert(values);
        return new PageLayoutSet(name, id, syncId, json, flags);
    }

    /**
     * Returns null for an empty guid or sync id, or when no row matches; if several rows match,
     * the first one wins.
     */
    public PageLayoutSet findBySyncId(String guid, String syncId) {
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(syncId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Layouts", columns, "formGuid = ? AND _sync_id = ?", new String[] { guid, syncId }, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                return new PageLayoutSet(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Only form layouts are touched. The one whose column 1, the _sync_id, equals title gets
     * DEFAULT set, and every other form layout has DEFAULT cleared. Rows already in the right
     * state are not written. title must not be null, because equals is called on it.
     */
    public void applyDefault(String formGuid, String title) {
        Cursor cursor = null;
        try {
            cursor = queryByForm(formGuid);
            if (cursor != null) {
                // One ContentValues serves every update; each put replaces the previous flags
                // value, so no stale value carries over between rows.
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    int flags = getFlags(cursor);
                    if (LayoutFlag.FORM_LAYOUT.hasBit(flags)) {
                        if (title.equals(cursor.getString(1))) {
                            if (!LayoutFlag.DEFAULT.hasBit(flags)) {
                                flags = LayoutFlag.DEFAULT.applyTo(true, flags);
                                values.put("flags", flags);
                                update(cursor.getLong(0), values);
                            }
                        } else {
                            if (LayoutFlag.DEFAULT.hasBit(flags)) {
                                flags = LayoutFlag.DEFAULT.applyTo(false, flags);
                                values.put("flags", flags);
                                update(cursor.getLong(0), values);
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean update(long layoutId, ContentValues values) {
        // True only when exactly one row changed, so a missing id yields false.
        return database.update("SF1Layouts", values, "_id=" + layoutId, null) == 1;
    }

    /**
     * The flags come from both booleans; e.g. defaultLayout true and formLayout false gives 2.
     * json and sort_order are left NULL.
     */
    public PageLayoutSet addLayoutRow(String formGuid, String title, boolean defaultLayout, boolean formLayout) {
        ContentValues newLayout = new ContentValues();
        newLayout.put("formGuid", formGuid);
        newLayout.put("name", title);
        int flags = 0;
        flags = LayoutFlag.DEFAULT.applyTo(defaultLayout, flags);
        flags = LayoutFlag.FORM_LAYOUT.applyTo(formLayout, flags);
        newLayout.put("flags", flags);
        String syncId = UUID.randomUUID().toString();
        newLayout.put("_sync_id", syncId);
        long id = insert(newLayout);
        return new PageLayoutSet(title, id, syncId, null, flags);
    }

    /**
     * Stores the caller's sync id as given rather than generating one. sort_order stays NULL, and
     * the new row id is discarded.
     */
    public void insertRaw(String formGuid, String syncId, String title, int flags, String json) {
        ContentValues newLayout = new ContentValues();
        newLayout.put("formGuid", formGuid);
        newLayout.put("_sync_id", syncId);
        newLayout.put("name", title);
        newLayout.put("flags", flags);
        newLayout.put("json", json);
        insert(newLayout);
    }

    public boolean deleteRow(long id) {
        // True when any row was removed.
        return database.delete("SF1Layouts", "_id=" + id, null) > 0;
    }

    public void deleteForm(String guid) {
        // Walks the form's layouts without removing any rows.
        List<PageLayoutSet> layouts = listLayouts(guid, false);
        for (PageLayoutSet layout : layouts) {
        }
    }

    /**
     * Unlike listLayouts, this returns every row of the form regardless of flags, ordered by
     * sort_order.
     */
    public List<PageLayoutSet> listForForm(String formGuid) {
        ArrayList<PageLayoutSet> guides = new ArrayList<PageLayoutSet>();
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Layouts", columns, "formGuid = ?", new String[]{formGuid}, null, null, "sort_order ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PageLayoutSet layout = new PageLayoutSet(cursor);
                    guides.add(layout);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return guides;
    }

    /**
     * Returns the first row that has both FORM_LAYOUT and DEFAULT. The query has no ORDER BY, so
     * when several rows qualify, SQLite decides which comes first.
     */
    public PageLayoutSet findDefault(String formGuid) {
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Layouts", columns, "formGuid = ?", new String[]{formGuid}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int flags = cursor.getInt(5);
                    if (LayoutFlag.FORM_LAYOUT.hasBit(flags) && LayoutFlag.DEFAULT.hasBit(flags)) {
                        return new PageLayoutSet(cursor);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Makes two passes over the same cursor. The first looks for a form layout with DEFAULT; if
     * none is found, the second returns the first form layout of any kind. The value returned is
     * column 1, the row's _sync_id, and null comes back when the form has no form layouts.
     */
    public String findLayoutData(String formGuid) {
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Layouts", columns, "formGuid = ?", new String[] { formGuid }, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int flags = cursor.getInt(5);
                    if (LayoutFlag.FORM_LAYOUT.hasBit(flags) && LayoutFlag.DEFAULT.hasBit(flags)) {
                        if(debug) Log.d("SF", "Screen Layout, Found Default");
                        return cursor.getString(1);
                    }
                }
                // The first loop left the cursor past the last row, so it must be rewound before
                // the second pass. moveToFirst returns false for an empty cursor, which skips the
                // do-while.
                if (cursor.moveToFirst()) {
                    do {
                        int flags = cursor.getInt(5);
                        if (LayoutFlag.FORM_LAYOUT.hasBit(flags)) {
                            if(debug) Log.d("SF", "Screen Layout Not Found, Using First layout");
                            return cursor.getString(1);
                        }
                    } while (cursor.moveToNext());
                }
            }
            if(debug) Log.d("SF", "Screen Layout Not Found, return null");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
