/*
 * Keeps a form's saved sorts, filters and reports as rows of the listsort table. Rows are keyed by
 * form id and a per-row sync id, and the _default column holds a ReportType code. Most static
 * helpers open a store over a GroupAccess, do one operation and release it in a finally block.
 * Instance methods run queries on the inherited database handle and return cursors the caller must
 * close. saveItem reuses a form's existing code-2 or code-6 row instead of inserting another.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.form.items.LinkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ListSortStore extends DatabaseAccessor {
    /**
     * Several methods read this order by index: 0 _id, 1 _sync_id, 2 _default, 3 title. Indices 4,
     * 7 and 10 are the three sort columns, each followed by its direction and break. Then come 13
     * _where, 14 to 17 the totals, 18 chart and 19 columns. fillValues and genHashCode read these
     * positions.
     */
    private static final String[] COLUMNS = { "_id", "_sync_id",
            "_default", "title", "col1",
            "dir1", "break1", "col2",
            "dir2", "break2", "col3",
            "dir3", "break3", "_where",
            "total", "total1", "total2",
            "total3", "chart", "columns" };

    /**
     * These codes are stored in the _default column, and the queries below use them by number: for
     * example 2 is TEMPORARY, 5 is LIST_FILTER and 6 is TEMPORARY_STASHED_REPORT. getReportType
     * yields REPORT_NOT_FOUND (0) when no row matches.
     */
    public enum ReportType {
        NO_NAME_DEFAULT(1), NAMED_DEFAULT(4), NAMED_SAVED(3),
        TEMPORARY(2), LIST_FILTER(5), REPORT_NOT_FOUND(0), TEMPORARY_STASHED_REPORT(6);
        private final int code;
        ReportType(int code) {
            this.code = code;
        }
    }

    private ListSortStore(GroupAccess groupAccess) {
        super(groupAccess);
    }

    /**
     * Reads every code-5 row of the form into SavedQuery objects in query order. Returns an empty
     * list when there are none, and closes the cursor even if building a SavedQuery throws.
     */
    private List<SavedQuery> loadSortItems(String formId) {
        List<SavedQuery> items = new ArrayList<SavedQuery>();
        Cursor cursor = null;
        try {
            cursor = queryListFilters(formId);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    items.add(new SavedQuery(cursor, formId));
                }
            }
        }finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return items;
    }

    public interface ListCallback {
        void onLoaded(List<SavedQuery> items);
    }

    /**
     * The load runs on ThreadManager's executor, and the list reaches the listener through the
     * activity's runOnUiThread. The store is released right after posting; the list is already
     * fully read by then, so the callback does not touch the database.
     */
    public static void loadItemsAsync(final GroupContext groupContext, final String formId, final ListCallback listener) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final ListSortStore store =  ListSortStore.open(groupContext.groupAccess);
                try {
                    final List<SavedQuery> items = store.loadSortItems(formId);
                    groupContext.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(items);
                        }
                    });
                } finally {
                    store.release();
                }
            }
        });

    }

    /**
     * Reads an integer column, treating SQL NULL as 0.
     */
    private static int nullInt(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
    }

    /**
     * Returns the title of the row with this form and sync id, or null when the command is empty
     * or no row matches.
     */
    public static String getTitle(GroupAccess groupAccess, String formId, String command) {
        ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            return listSortStore.getTitleBySync(formId, command);
        } finally {
            listSortStore.release();
        }
    }

    public static SavedQuery findItem(final GroupAccess groupAccess, final String formToSortId, final String command) {
        SavedQuery savedItem = null;
        ListSortStore store =  ListSortStore.open(groupAccess);
        Cursor cursor = null;
        try {
            // Only code-5 rows match, so a row of another code with the same sync id is not
            // returned. The result is null when nothing matches.
            cursor = store.queryListFilterBySync(formToSortId, command);
            if (cursor != null && cursor.moveToFirst()) {
                savedItem = new SavedQuery(cursor, formToSortId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            store.release();
        }

        return savedItem;
    }

    /**
     * Returns the first column of DbUtils.SYNC_ID_COLUMNS for the row with this _id, or null when
     * no such row exists.
     */
    public static String getTitleById(final GroupAccess groupAccess, final long lastFilterId) {
        ListSortStore store = ListSortStore.open(groupAccess);
        try {
            return store.getWhereById(lastFilterId);
        } finally {
            store.release();
        }
    }

    // Hash over the stored sort settings of one row; 0 when the row is missing.
    private int genHashCode(String formId, String sinceCommand) {
        // Each field is added and the total is then multiplied by 31, so field order matters and
        // int overflow just wraps. The title and _default (indices 2 and 3) are not hashed.
        // Example: if only column 19 holds "a" and the rest are NULL, the result is "a".hashCode()
        // = 97, since the last term is never multiplied. A row whose hashed columns are all NULL
        // gives 0, the same as a missing row.
        int hash = 0;
        Cursor cursor = null;
        try {
            cursor = this.queryBySync(formId, sinceCommand);
            if (cursor != null && cursor.moveToFirst()) {
                hash += hashStringColumn(cursor, 4);
                hash *= 31;
                hash += hashStringColumn(cursor, 4);
                hash *= 31;
                hash += nullInt(cursor, 5);
                hash *= 31;
                hash += nullInt(cursor, 6);
                hash *= 31;
                hash += hashStringColumn(cursor, 7);
                hash *= 31;
                hash += nullInt(cursor, 8);
                hash *= 31;
                hash += nullInt(cursor, 9);
                hash *= 31;
                hash += hashStringColumn(cursor, 10);
                hash *= 31;
                hash += nullInt(cursor, 11);
                hash *= 31;
                hash += nullInt(cursor, 12);
                hash *= 31;
                hash += hashStringColumn(cursor, 13);
                hash *= 31;
                hash += hashStringColumn(cursor, 14);
                hash *= 31;
                hash += hashStringColumn(cursor, 15);
                hash *= 31;
                hash += hashStringColumn(cursor, 16);
                hash *= 31;
                hash += hashStringColumn(cursor, 17);
                hash *= 31;
                hash += hashStringColumn(cursor, 18);
                hash *= 31;
                hash += hashStringColumn(cursor, 19);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hash;
    }

    public static int computeHashFor(GroupAccess groupAccess, String formToSortId, String sinceCommand) {
        // Opens a store just for this hash and releases it even if the query throws.
        ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            return listSortStore.genHashCode(formToSortId, sinceCommand);
        } finally {
            listSortStore.release();
        }
    }

    /**
     * Linear search over the enum constants. A code with no constant, such as 7, throws
     * IllegalArgumentException.
     */
    public static ReportType fromCode(int idx) {
        for (ReportType type : ReportType.values()) {
            if ( type.code == idx )
                return type;
        }
        throw new IllegalArgumentException("ReportType " + idx + " not valid.");
    }

    public static ReportType getReportType(GroupAccess groupAccess, String formToSortId, String command) {
        ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            // A missing row gives 0, which maps to REPORT_NOT_FOUND instead of throwing; a stored
            // code outside 0 to 6 throws.
            int idx = listSortStore.getDefaultType(formToSortId, command);
            return fromCode(idx);
        } finally {
            listSortStore.release();
        }
    }

    public static String getFirstName(final GroupAccess groupAccess, final String formToSortId) {
        ListSortStore store = ListSortStore.open(groupAccess);
        Cursor cursor = null;
        try {
            // Returns the _sync_id (index 1) of the first code-4 row. If the form has no code-4
            // row, it uses the first code-1 row, and returns null if neither exists.
            cursor = store.queryPreferred(formToSortId);
            if ( cursor != null && cursor.moveToFirst() ) {
                return cursor.getString(1);
            }
        }finally {
            if ( cursor != null ) {
                cursor.close();
            }
            store.release();
        }

        return null;
    }

    /**
     * String.hashCode of the value, or 0 for NULL.
     */
    private static int hashStringColumn(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? 0 : cursor.getString(columnIndex).hashCode();
    }

    /**
     * Returns the row id of the form's first code-2 row, or -1, the "none" value that saveItem
     * tests for.
     */
    private long queryDefaultIdType2(String formToSortId) {
        Cursor cursor = null;
        try {
            cursor = queryType2(formToSortId);
            if ( cursor != null && cursor.moveToFirst() ) {
                return cursor.getLong(0);
            }
        }finally {
            if ( cursor != null )
                cursor.close();
        }

        return -1L;
    }

    /**
     * Returns the row id of the form's first code-6 row, or -1 when there is none.
     */
    private long queryDefaultIdType6(String formToSortId) {
        Cursor cursor = null;
        try {
            cursor = queryType6(formToSortId);
            if ( cursor != null && cursor.moveToFirst() ) {
                return cursor.getLong(0);
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1L;
    }

    /**
     * Returns the _default code of the first matching row, or 0 when none matches.
     */
    private int getDefaultType(String formId, String command) {
        Cursor cursor = null;
        try {
            cursor = database.query("listsort", new String[]{ "_default" },
                    "formid = ? AND _sync_id = ? ", new String[]{formId, command}, null, null, null);
            if ( cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }finally {
            if ( cursor != null ) cursor.close();
        }

        return 0;
    }

    /**
     * The steps are separate ifs, not else-ifs, so an old database also gets every later step.
     * Example: oldVersion 2 adds chart and columns, oldVersion 1 also adds the four total columns,
     * and 4 or above changes nothing.
     */
    static void upgradeColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( oldVersion <= 1 ) {
            db.execSQL("alter table listsort add column total text");
            db.execSQL("alter table listsort add column total1 text");
            db.execSQL("alter table listsort add column total2 text");
            db.execSQL("alter table listsort add column total3 text");
        }
        if ( oldVersion <= 2 ) {
            db.execSQL("alter table listsort add column chart text");
        }
        if (oldVersion <= 3) {
            db.execSQL("alter table listsort add column columns text");
        }
    }

    // Only named reports (saved or default) are moved over to the other sync id.
    private void updateItem(String formId, String command, String newCommand, String newTitle) {
        int defaultType = getDefaultType( formId, command );
        if ( defaultType == 3 || defaultType == 4 ) {
            // The row at command is deleted first. Then the row at newCommand takes command as its
            // sync id, along with the deleted row's code and, if it is non-empty, the new title.
            // Other codes leave both rows untouched.
            deleteBySync(formId, command);
            updateExisting(formId, newCommand, command, defaultType, newTitle);
        }
    }

    public static void updateItemFor(GroupAccess groupAccess, String formToSortId, String command, String newCommand, String title) {
        ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            listSortStore.updateItem(formToSortId, command, newCommand, title);
        } finally {
            if ( listSortStore != null )
                listSortStore.release();
        }
    }

    /**
     * Deletes all of the form's code-6 rows.
     */
    public static void deleteTemporary(GroupAccess groupAccess, String formToSortId) {
        ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            listSortStore.deleteType6(formToSortId);
        } finally {
            listSortStore.release();
        }
    }

    /**
     * Deletes all of the form's code-2 rows.
     */
    public static void deleteDefaults(GroupAccess groupAccess, String formToSortId) {
        ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            listSortStore.deleteType2(formToSortId);
        } finally {
            listSortStore.release();
        }
    }

    /**
     * Creates the full current column set, so a new database needs none of upgradeColumns' steps.
     * _sync_state is not in COLUMNS, and no method here reads it.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL( "create table listsort ( " +
                "_id integer primary key autoincrement, " +
                "_sync_id text not null, " +
                "_sync_state text, " +
                "formid text, " +
                "_default integer, " +
                "title text, " +
                "col1 text, " +
                "dir1 integer, " +
                "break1 integer, " +
                "col2 text, " +
                "dir2 integer, " +
                "break2 integer, " +
                "col3 text, " +
                "dir3 integer, " +
                "break3 integer, " +
                "_where text, " +
                "total text, " +
                "total1 text, " +
                "total2 text, " +
                "total3 text, " +
                "chart text, " +
                "columns text );");
    }

    public static long saveItem(GroupAccess groupAccess, String sinceCommand, int type, long filterId, String formId, String col1,
                                int dir1, int break1, String col2, int dir2, int break2, String col3, int dir3, int break3,
                                String whereClause, List<String>[] totals, String chartsValue, String shownColumnsValue) {
        ListSortStore store = ListSortStore.open(groupAccess);
        // filterId is the caller's row id, with -1 meaning none.
        long sortItemId = filterId;
        try {
            ContentValues values = new ContentValues();
            values.put("_default", type);
            values.put("formid", formId);
            DbUtils.putStringOrNull(values, "col1", col1);
            values.put("dir1", dir1);
            values.put("break1", break1);
            DbUtils.putStringOrNull(values, "col2", col2);
            values.put("dir2", dir2);
            values.put("break2", break2);
            DbUtils.putStringOrNull(values, "col3", col3);
            values.put("dir3", dir3);
            values.put("break3", break3);
            DbUtils.putStringOrNull(values, "_where", whereClause);
            // totals must hold at least four lists: indices 0 to 3 go to total through total3 as
            // JSON arrays.
            DbUtils.putStringOrNull(values, "total", DbUtils.toJsonArray(totals[0]));
            DbUtils.putStringOrNull(values, "total1", DbUtils.toJsonArray(totals[1]));
            DbUtils.putStringOrNull(values, "total2", DbUtils.toJsonArray(totals[2]));
            DbUtils.putStringOrNull(values, "total3", DbUtils.toJsonArray(totals[3]));
            DbUtils.putStringOrNull(values, "chart", chartsValue);
            DbUtils.putStringOrNull(values, "columns", shownColumnsValue);
            // The title is set only when sinceCommand is non-empty, so an update keeps any
            // existing title.
            if (!TextUtils.isEmpty(sinceCommand)) {
                values.put("title", sinceCommand);
            }

            // Picks the row to overwrite. Codes 2 and 6 reuse the form's existing row of that code
            // and ignore filterId. Other codes use filterId, or the form's code-1 row when
            // filterId is -1. Example: type 3 with filterId -1, when a code-1 row with id 5
            // exists, rewrites row 5, which then holds code 3.
            if ( type == 2 ) {
                sortItemId = store.queryDefaultIdType2(formId);
            } else if ( type == 6 ) {
                sortItemId = store.queryDefaultIdType6(formId);
            } else if ( sortItemId == -1L ) {
                sortItemId = store.queryDefaultIdType1(formId);
            }

            // A value that is still -1 means there is no row to reuse, so a new row with a random
            // sync id is inserted and its id returned. An update returns the chosen id even if no
            // row had it.
            if ( sortItemId == -1L ) {
                sortItemId = store.insertItem(values);
            } else  {
                store.updateById(sortItemId, values);
            }
        } finally {
            store.release();
        }

        return sortItemId;
    }

    public static void copyItems(GroupAccess groupAccess, String formToCopyUuid, String newFormUuid, String mergeTagValue, String webReferenceTagValue, String newFormTitle) {
        final ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            listSortStore.copyAll(groupAccess, formToCopyUuid, newFormUuid, mergeTagValue, webReferenceTagValue, newFormTitle);
        } finally {
            listSortStore.release();
        }
    }

    /**
     * Changes only the first matching row, and keeps the old title when the new one is empty.
     */
    private void updateExisting(String formId, String oldCommand, String newCommand, int defaultType, String title) {
        Cursor cursor = null;
        try {
            cursor = database.query("listsort", DbUtils.ID_COLUMNS,
                    "formid = ? AND _sync_id = ? ", new String[] { formId, oldCommand }, null, null, null );
            if ( cursor != null && cursor.moveToFirst() ) {
                ContentValues values = new ContentValues();
                if ( !TextUtils.isEmpty(title) )
                    values.put("title", title);
                values.put("_sync_id", newCommand);
                values.put("_default", defaultType);

                long pk = cursor.getLong(0);
                this.updateById(pk, values);
            }
        }finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    /**
     * Empty or null values are skipped, leaving the column unset, so the inserted copy holds NULL
     * there.
     */
    private void putFormatted(ContentValues values, String parmName, String parmValue, String mergeTagValue, String webReferenceTagValue) {
        if (!TextUtils.isEmpty(parmValue)) {
            DbUtils.putStringOrNull(values, parmName, LinkUtils.mapAliasReference(parmValue, mergeTagValue, webReferenceTagValue));
        }
    }

    public static void replaceDefault(GroupAccess groupAccess, String formToSortId, String sinceCommand) {
        final ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            // The form's code-2 rows are deleted before the demotion, so the demoted row, which
            // becomes code 2, survives.
            listSortStore.deleteType2(formToSortId);
            listSortStore.demoteNamedDefault(sinceCommand);
        } finally {
            listSortStore.release();
        }
    }

    public static void setDefaultType(GroupAccess groupId, String formToSortId, String sinceCommand, int value) {
        final ListSortStore listSortStore = ListSortStore.open(groupId);
        // Sets the code on every row that matches the form and sync id.
        listSortStore.updateDefaultType(formToSortId, sinceCommand, value);
        listSortStore.release();
    }

    private void demoteNamedDefault(String sinceCommand) {
        Cursor cursor = null;
        try {
            // Matches on sync id alone, not on form id, and changes only the first match to
            // TEMPORARY (2).
            cursor = database.query("listsort", new String[] { "_id", "_sync_id" },
                    "_sync_id = ? ", new String[] { sinceCommand }, null, null, null );
            if ( cursor != null && cursor.moveToFirst() ) {

                ContentValues values = new ContentValues();
                values.put("_default", ReportType.TEMPORARY.code);

                long pk = cursor.getLong(0);
                this.updateById(pk, values);
            }
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
    }

    public static void updateTitle(GroupAccess groupAccess, String formToSortId, String oldCommand, String sinceCommand) {
        final ListSortStore listSortStore = ListSortStore.open(groupAccess);
        try {
            // Does nothing unless the row at oldCommand has a non-empty title, and updateItem then
            // acts only on codes 3 and 4.
            String title = listSortStore.getTitleBySync(formToSortId, oldCommand);
            if ( !TextUtils.isEmpty(title) ) {
                listSortStore.updateItem(formToSortId, oldCommand, sinceCommand, title);
            }
        } finally {
            listSortStore.release();
        }
    }

    public static void setFormId(GroupAccess groupId, String oldFormId, String formId) {
        final ListSortStore listSortStore = ListSortStore.open(groupId);
        try {
            // Moves all rows of oldFormId to formId.
            listSortStore.reassignForm(oldFormId, formId);
        } finally {
            listSortStore.release();
        }
    }

    public static String renameAndGetId(GroupAccess groupId, String formToSortId, String title) {
        ListSortStore listSortStore = ListSortStore.open(groupId);
        try {
            // Turns the form's first code-2 row into a NAMED_SAVED (3) row with this title and
            // returns its unchanged sync id. Returns null if the form has no code-2 row.
            return listSortStore.renameDefault(formToSortId, title);
        } finally {
            if ( listSortStore != null )
                listSortStore.release();
        }
    }

    public static long saveOrInsert(GroupAccess groupAccess, long lastFilterId, ContentValues values) {
        final ListSortStore store =  ListSortStore.open(groupAccess);
        try {
            // An id of -1 means insert and return the new row id; any other id is updated in place
            // and returned as given.
            if ( lastFilterId == -1 ) {
                lastFilterId = store.insertItem(values);
            } else
                store.updateById(lastFilterId, values);
        } finally {
            store.release();
        }

        return lastFilterId;
    }

        private void fillValues(GroupAccess groupAccess, Cursor cursor, ContentValues values, String oldFormId, String formTitle, String mergeTagValue, String webReferenceTagValue) {
        // Reads by COLUMNS index, so the cursor must come from a query with that projection. The
        // sort and total columns go through LinkUtils.mapAliasReference, while _where, chart and
        // columns get their own LinkUtils rewrites. No _sync_id is copied, so insertItem gives the
        // copy a fresh one.
        values.put("_default", cursor.getInt(2));
        values.put("title", cursor.getString(3));
        putFormatted(values, "col1", cursor.getString(4), mergeTagValue, webReferenceTagValue);
        putFormatted(values, "col2", cursor.getString(7), mergeTagValue, webReferenceTagValue);
        putFormatted(values, "col3", cursor.getString(10), mergeTagValue, webReferenceTagValue);
        putFormatted(values, "total", cursor.getString(14), mergeTagValue, webReferenceTagValue);
        putFormatted(values, "total1", cursor.getString(15), mergeTagValue, webReferenceTagValue);
        putFormatted(values, "total2", cursor.getString(16), mergeTagValue, webReferenceTagValue);
        putFormatted(values, "total3", cursor.getString(17), mergeTagValue, webReferenceTagValue);
        String rewriteWhereValue = LinkUtils.rewriteWhereKeys(cursor.getString(13), mergeTagValue, webReferenceTagValue);
        DbUtils.putStringOrNull(values, "_where", rewriteWhereValue);
        String mapChartValue = LinkUtils.rewriteChartKeys(cursor.getString(18), mergeTagValue, webReferenceTagValue);
        DbUtils.putStringOrNull(values, "chart", mapChartValue);
        String columnValue = LinkUtils.replaceFormReference(groupAccess, cursor.getString(19), oldFormId, formTitle, mergeTagValue, webReferenceTagValue);
        DbUtils.putStringOrNull(values, "columns", columnValue);
        values.put("dir1", cursor.getInt(5));
        values.put("break1", cursor.getInt(6));
        values.put("dir2", cursor.getInt(8));
        values.put("break2", cursor.getInt(9));
        values.put("dir3", cursor.getInt(11));
        values.put("break3", cursor.getInt(12));
        // Inserting is the last step, into whatever formid the caller already put in values.
        insertItem(values);
    }

    public static void deleteItem(GroupAccess groupAccess, String formToSortId, String sinceCommand) {
        final ListSortStore store =  ListSortStore.open(groupAccess);
        // Deletes the rows that match the form and sync id.
        store.deleteBySync( formToSortId, sinceCommand );
        store.release();
    }

    public static ListSortStore open(GroupAccess groupAccess) {
        // Each call builds a new store, and the helpers here pair it with release().
        return new ListSortStore(groupAccess);
    }

    private long queryDefaultIdType1(String formToSortId) {
        Cursor cursor = null;
        try {
            cursor = queryDefaultType1(formToSortId);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1L;
    }

    public Cursor queryListFilters( String formId ) {
        // Cursor over the form's code-5 rows with the COLUMNS projection; the caller closes it.
        return database.query("listsort", COLUMNS,
                "formid = ? AND _default = 5", new String[]{formId}, null, null, null);
    }

    public Cursor queryNonSpecial(String formId) {
        // Every row of the form except codes 2 and 6.
        return database.query("listsort", COLUMNS,
                "formid = ? AND _default != 2 AND _default != 6", new String[]{formId}, null, null, null);
    }

    public String getTitleBySync(String formId, String command) {
        String title = null;
        Cursor cursor = null;
        // An empty or null command returns null without querying.
        if (!TextUtils.isEmpty(command)) {
            try {
                cursor = database.query("listsort", new String[]{"title"},
                        "formid = ? AND _sync_id = ? ", new String[]{formId, command}, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    title = cursor.getString(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return title;
    }

    public String getWhereById(long filterId) {
        Cursor cursor = null;
        try {
            cursor = database.query("listsort", DbUtils.SYNC_ID_COLUMNS,
                    "_id = " + filterId, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public Cursor queryNamedDefaults(String formToSortId) {
        return database.query("listsort", COLUMNS, "formid = ? AND _default = 4",
                new String[]{formToSortId}, null, null, null);
    }

    public Cursor queryPreferred(String formId) {
        // Code-4 rows come first. When there are none, the empty cursor is closed before falling
        // back to code-1 rows, so one cursor is returned and the caller must close it.
        Cursor cursor = this.queryNamedDefaults(formId);
        if ( cursor == null || cursor.getCount() == 0 ) {
            if (cursor != null) {
                cursor.close();
            }

            cursor = this.queryDefaultType1(formId);
        }

        return cursor;
    }

    public Cursor queryType2(String formId) {
        return database.query("listsort", COLUMNS, "formid = ? AND _default = 2",
                new String[]{formId}, null, null, null);
    }

    public Cursor queryType6(String formId) {
        return database.query("listsort", COLUMNS, "formid = ? AND _default = 6",
                new String[]{formId}, null, null, null);
    }

    /**
     * True when the form has at least one code-1 row.
     */
    public boolean hasDefault(String formToSortId) {
        Cursor cursor = null;
        boolean retv = false;

        try {
            cursor = queryDefaultType1( formToSortId );
            if (cursor != null && cursor.getCount() > 0) {
                retv = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retv;
    }

    public long insertItem(ContentValues values) {
        // A sync id supplied by the caller is kept, which lets replaceItem reinsert under the same
        // id. Otherwise a random UUID fills the not-null _sync_id column.
        if ( !values.containsKey("_sync_id") ) {
            UUID sort_id = UUID.randomUUID();
            values.put( "_sync_id", sort_id.toString() );
        }
        stampSync(values);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return database.insert("listsort", null, values);
    }

    public void deleteType6(String formId) {
        database.delete("listsort", "formid = ? AND _default = 6", new String[]{formId} );
    }

    public void deleteType2(String formId) {
        database.delete("listsort", "formid = ? AND _default = 2", new String[]{formId} );
    }

    /**
     * Deleting the form's row with the same sync id first keeps one such row per form and sync id.
     * Without a sync id nothing is deleted, and insertItem creates a new id. values is changed in
     * place by the formid put.
     */
    public void replaceItem(ContentValues values, String formId) {
        values.put( "formid", formId );
        String sync_id = values.getAsString("_sync_id");
        if (!TextUtils.isEmpty(sync_id)) {
            database.delete("listsort",
                    "formid = ? AND _sync_id = ? ",
                    new String[]{formId, sync_id});
        }

        insertItem(values);
    }

    public Cursor queryBySync(String formId, String syncId) {
        // Rows of the form with this sync id, whatever their code.
        return database.query("listsort", COLUMNS,
                "formid = ? AND _sync_id = ? ", new String[]{formId, syncId}, null, null, null);
    }

    public Cursor queryListFilterBySync(String formId, String syncId) {
        return database.query("listsort", COLUMNS, "formid = ? AND _sync_id = ? AND _default = 5",
                    new String[]{formId, syncId}, null, null, null);
    }

    private void stampSync(ContentValues values) {
    }

    public void updateDefaultType(String formId, String command, int defaultType) {
        // Changes only _default on the rows that match the form and sync id.
        ContentValues values = new ContentValues();

        values = new ContentValues();
        values.put("_default", defaultType);
        database.update("listsort", values, "formid = ? AND _sync_id = ? ",
                new String[] { formId, command });
    }

    public boolean updateById(long rowId, ContentValues values) {
        stampSync(values);
        // True when at least one row had this _id.
        return database.update("listsort", values, "_id=" + rowId, null) > 0;
    }

    public void reassignForm(String oldFormId, String formId) {
        Cursor cursor = null;
        try {
            cursor = database.query( "listsort", COLUMNS,
                    "formid = ? ", new String[] { oldFormId }, null, null, null );
            if ( cursor != null ) {
                // One ContentValues is cleared and reused for each row, and each row is updated by
                // its _id.
                ContentValues values = new ContentValues();
                while ( cursor.moveToNext() ) {
                    values.clear();
                    values.put("formid", formId);
                    long pk = cursor.getLong(0);
                    updateById(pk, values);
                }
            }
        } finally {
            if ( cursor != null )
                cursor.close();
        }
    }

    public String renameDefault(String formId, String title) {
        Cursor cursor = null;
        try {
            cursor = database.query("listsort", new String[] { "_id", "_sync_id" },
                    "formid = ? AND _default = 2", new String[] { formId }, null, null, null );
            if ( cursor != null && cursor.moveToFirst() ) {

                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("_default", ReportType.NAMED_SAVED.code);

                long pk = cursor.getLong(0);
                updateById(pk, values);

                return cursor.getString(1);

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public void copyAll(GroupAccess groupAccess, String formToCopyUuid, String newFormUuid, String mergeTagValue, String webReferenceTagValue, String formToCopyTitle) {
        // now go get the listsorts list for this form and make changes.
        Cursor cursor = null;

        try {
            // Each source row becomes a new row of newFormUuid. values is cleared per row so
            // nothing carries over from the previous copy, and the copies get the new form id in
            // place of the one the query matches.
            cursor = database.query( "listsort", COLUMNS,
                    "formid = ? ", new String[] { formToCopyUuid }, null, null, null );
            if ( cursor != null ) {
                ContentValues values = new ContentValues();
                while ( cursor.moveToNext() ) {
                    values.clear();
                    values.put("formid", newFormUuid);

                    fillValues(groupAccess, cursor, values, formToCopyUuid, formToCopyTitle, mergeTagValue, webReferenceTagValue);
                }
            }
        } finally {
            if ( cursor != null )
                cursor.close();
        }
    }

    public boolean deleteBySync(String formId, String sinceCommand) {
        // True when any row was deleted.
        return database.delete("listsort", "formid = ? AND _sync_id = ? ", new String[]{formId, sinceCommand}) > 0;
    }

    public Cursor queryTitles(String formId) {
        // Returns only _id, _sync_id, title and _default, in that order, for every row of the
        // form.
        return database.query("listsort", new String[] {
                        "_id",
                        "_sync_id",
                        "title",
                        "_default" },
                "formid = ? ", new String[]{formId}, null, null, null);
    }

    public Cursor queryBySyncId(String formId, String syncId) {
        // Rows of the form with this sync id, with the COLUMNS projection.
        return database.query("listsort", COLUMNS,
                "formid = ? AND _sync_id = ? ", new String[]{formId, syncId}, null, null, null);
    }

    public Cursor queryDefaultType1(String formToSortId) {
        // The form's code-1 (NO_NAME_DEFAULT) rows with the COLUMNS projection.
        return database.query("listsort", COLUMNS,
                "formid = ? AND _default = 1", new String[]{formToSortId}, null, null, null);
    }
}
