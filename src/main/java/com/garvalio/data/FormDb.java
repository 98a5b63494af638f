/*
 * Loads one form's field definitions and keeps the form's own SQLite table in step with them.
 * loadFields reads the items from FormItems into entries, fieldsByKey and fieldsByColumn.
 * loadOrCreateTable then either creates the table or compares its stored CREATE statement with the
 * fields: it adds missing columns, rewrites rows whose field format changed and, when asked, moves
 * the form and its related rows to a new form id. The same maps back the descriptor lists, the XML
 * record export, the text summary, field creation and deletion, cloning, backup and restore.
 * Methods that walk entries need loadFields to have run first.
 */
package com.garvalio.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvalio.activities.AlertAct;
import com.garvalio.common.FilterIterable;
import com.garvalio.common.FormField;
import com.garvalio.common.SailUtils;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.FormStore;
import com.garvalio.database.LayoutStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.tablecontrol.ControlType;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.formula.EquationEditor;
import com.garvalio.report.FormDbColumn;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import rx.subjects.BehaviorSubject;

/**
 * Only access to openRecords is synchronized; the field maps, entries and table names are read and
 * changed without any lock.
 */
public class FormDb {

    /**
     * Chooses what loadFields does about the form id. The first flag is passed to
     * loadOrCreateTable as convertGuid, so only the two CONVERT_GUID modes let a format migration
     * give the form a new sync id.
     */
    public enum GuidMode {
        CONVERT_GUID_SETUP_REMOTES(true, true),
        CONVERT_GUID_NO_REMOTES(true, false),
        SKIP_GUID_NO_REMOTES(false, false);

        final boolean convertsGuid;
        final boolean keepsRemotes;

        GuidMode(boolean convertsGuid, boolean keepsRemotes) {
            this.convertsGuid = convertsGuid;
            this.keepsRemotes = keepsRemotes;
        }
    }

    /**
     * Selects how processMetaData treats the error list. MAIN_SHOW_ERRORS and IGNORE_ERRORS accept
     * a null list and create one, while APPEND_ERRORS requires the caller's list. Only
     * MAIN_SHOW_ERRORS shows the collected messages in an alert.
     */
    public enum ErrorMode {
        MAIN_SHOW_ERRORS,
        APPEND_ERRORS,
        IGNORE_ERRORS
    }

    /**
     * Row id of this form in the forms table, read from cursor column 0; the sync-state write and
     * the sync-id regeneration both address the form by it.
     */
    private final long formRowId;
    private final int flags;
    private final int entryCount;
    /**
     * tableName and quotedTableName must change together; setTableName is the only place in this
     * class that assigns them.
     */
    private String tableName;
    private String quotedTableName;
    /**
     * Replaced by migrateForm when it regenerates the sync id, after the dependent tables have
     * been moved to the new id.
     */
    private String formId;
    private String formName;
    private FormSyncState rows;
    /**
     * Column names that stay in the table but no longer belong to a live field. getFieldsForForm
     * fills it, deleteField adds the columns of saved fields and migrateForm adds replaced
     * columns. isColumnNameTaken checks it, so assignUniqueColumnName does not pick one of these
     * names.
     */
    private ArrayList<String> removedColumns = new ArrayList<>();
    /**
     * Null until loadFields runs; the descriptor getters, hasDeferredFields, applyDefaults,
     * exportSummary and createField all dereference it.
     */
    private List<FormDbItem> entries;
    /**
     * Keyed by FormDbItem.getName and holding every loaded item; primaryFilter and secondaryFilter
     * split it into views. HashMap order is unspecified, so any order derived from its values
     * follows no fixed sequence.
     */
    private HashMap<String, FormDbItem> fieldsByKey;
    /**
     * Maps each database column name a field owns, from getDbNames, to that field. storeValue and
     * getFieldByColumn resolve through it, and a later field registering the same name replaces
     * the earlier one.
     */
    private HashMap<String, FormDbItem> fieldsByColumn;
    /**
     * Weak references let open FormDataSet objects be collected without being unregistered;
     * notifyRecordChanged drops the cleared ones. All access happens inside
     * synchronized(openRecords).
     */
    private List<WeakReference<FormDataSet>> openRecords = new ArrayList<>();
    /**
     * Parsed from metaData by processMetaData and then reused; stays null while metaData is empty
     * or fails to parse.
     */
    private JSONObject metaJson;
    private String metaData;
    /**
     * Built on the first getHelper call from that call's FormDataSet and returned unchanged
     * afterwards.
     */
    private QueryBuilder cursorHelper;
    private final FormAccess store;
    /**
     * Set by reportErrors, so processMetaData loads and reports field errors at most once per
     * instance.
     */
    private boolean errorsReported;

    /**
     * Backs getShownFields and therefore getFieldWrappers: keeps the items whose isDataItem is
     * true.
     */
    private FilterIterable.Predicate<FormDbItem> primaryFilter = new FilterIterable.Predicate<FormDbItem>() {
        @Override
        public boolean matches(FormDbItem item) {
            return item.isDataItem();
        }
    };
    /**
     * Backs getOtherFields, which drives table creation, column sync, migration, export column
     * specs and name clash checks: keeps the items whose isEntry is true.
     */
    private FilterIterable.Predicate<FormDbItem> secondaryFilter = new FilterIterable.Predicate<FormDbItem>() {
        @Override
        public boolean matches(FormDbItem item) {
            return item.isEntry();
        }
    };

    /**
     * Reads a forms-table row by fixed column position: 0 row id, 1 form id, 3 name, 5 table name,
     * 6 entry count, 9 flags, 11 metadata. The cursor must already be positioned on that row. The
     * field maps start empty, and entries stays null until loadFields.
     */
    public FormDb(@NonNull GroupAccess groupAccess, @NonNull Cursor cursor) {
        this.formId = cursor.getString(1);
        this.setTableName(cursor.getString(5));
        this.store = new FormAccess(groupAccess, this.formId);
        this.rows = new FormSyncState(cursor);
        this.formRowId = cursor.getLong(0);
        this.formName = cursor.getString(3);
        cursor.getString(4);
        this.entryCount = cursor.getInt(6);
        this.metaData = cursor.getString(11);
        FormStore.getIconResFromCursor(cursor);
        this.flags = cursor.getInt(9);
        this.fieldsByColumn = new HashMap<>();
        this.fieldsByKey = new HashMap<>();
    }

    // Extracts the quoted column names from a CREATE TABLE statement
    @NonNull
    private static ArrayList<String> parseColumnNames(@NonNull String colDefs) {
        ArrayList<String> templist = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Example: for 'create table "t" ( "_id" integer primary key, "a" text)' the scan starts
        // after the parenthesis, skips the space and collects '"_id"' up to the next space. The
        // quotes are stripped to give _id, and the scan jumps to the next comma. The same steps
        // give a, then no comma follows and the loop ends with [_id, a].
        int posA = colDefs.indexOf('(') + 1;
        int length = colDefs.length();
        while (posA < length) {
            char c = colDefs.charAt(posA);
            if (Character.isWhitespace(c)) {
                if (sb.length() > 0) {
                    // Assumes every name is wrapped in quotes and followed by whitespace, and that
                    // commas occur only between column definitions; the substring drops the first
                    // and last character.
                    templist.add(sb.toString().substring(1, sb.length() - 1));
                    sb.setLength(0);
                    posA = colDefs.indexOf(',', posA);
                    if (posA == -1) {
                        break;
                    }
                }
            } else {
                sb.append(c);
            }
            posA++;
        }

        return templist;
    }

    private FormAccess getStore() {
        return this.store;
    }

    /**
     * A field whose getDbNames is null is not registered.
     */
    private void registerColumns(@NonNull FormDbItem item) {
        String[] columns = item.getDbNames();
        if (columns != null) {
            for (String colName : columns) {
                this.fieldsByColumn.put(colName, item);
            }
        }
    }

    /**
     * Records a FormItems row under this form for the item's current column name and format, with
     * type 0 and the cleared, created and deleted flag bits set. migrateForm calls it before the
     * item is renamed, so the row describes the column being left behind.
     */
    private void insertFormItem(@NonNull SQLiteDatabase database, @NonNull FormDbItem item) {
        ContentValues pArgs = new ContentValues();
        pArgs.put("formid", this.getFormId());
        pArgs.put("dbname", item.getDbNameOrName());
        int flags = 0;
        // Each helper returns the flags with one more bit set; starting from 0, the three calls
        // leave exactly those bits.
        flags = FormItemsDao.withCleared(true, flags);
        flags = FormItemsDao.withCreated(true, flags);
        flags = FormItemsDao.withDeleted(true, flags);
        pArgs.put("flags", flags);
        pArgs.put("type", 0);
        pArgs.put("format", item.getFormat().getKey());
        database.insert("FormItems", null, pArgs);
    }

    /**
     * Reports whether a table named after the form's table plus '!!Backup' exists. Returns false
     * without opening a session when no table name is stored for the form id.
     */
    public static boolean hasImportBackup(@NonNull GroupAccess groupAccess, @NonNull String formId) {
        String curTable = FormStore.lookupDbName(groupAccess, formId);
        boolean result = false;
        if (!TextUtils.isEmpty(curTable)) {
            String bkupTable = curTable + "!!Backup";
            DbSession session = groupAccess.getFormAccess("FormDb.hasImportBackup");
            SQLiteDatabase db = session.getDb();
            try {
                result = FormStore.tableExists(db, bkupTable);
            } finally {
                session.close("FormDb.hasImportBackup");
            }
        }
        return result;
    }

    /**
     * Compares each entry field's column names with the table's existing columns, ignoring case as
     * SQLite does for identifiers. An exact match needs nothing. A match that differs only in case
     * deletes the field's FormItems row and drops the field from the loop. A name with no match is
     * added with ALTER TABLE.
     */
    private void syncColumns(@NonNull SQLiteDatabase database, @NonNull List<String> existingColumns, @NonNull ArrayList<FormDbItem> deferred) {
        FilterIterable<FormDbItem> others = this.getOtherFields();
        for (FormDbItem item : others) {
            String[] colNames = item.getDbNames();
            boolean dataLost = false;
            if (colNames != null) {
                for (String name : colNames) {
                // Empty names are skipped, so no blank column is added.
                if (!TextUtils.isEmpty(name)) {
                    boolean matched = false;
                    boolean rename = false;
                    for (String testName : existingColumns) {
                        if (testName.equalsIgnoreCase(name)) {
                            matched = true;
                            rename = !testName.equals(name);
                            break;
                        }
                    }
                    if (rename) {
                        FormItemsDao.deleteItem(this.getDatabaseManager(), item.getRecId());
                        try {
                            others.remove();
                        } catch (IllegalStateException e) {
                            // deleted already in List<>
                        }
                        fieldsByKey.remove(item);
                    } else if (!matched) {
                        addColumn(database, item, name);
                        dataLost = true;
                    }
                }
                }
            }
            // Items that needed a new column are marked created (isSaved). Those with a read-only format are
            // also returned in deferred, so migrateForm writes their value into every existing
            // row.
            if (dataLost) {
                item.markCreated();
                if (item.isReadOnlyFormat()) {
                    deferred.add(item);
                }
            }
        }
    }

    /**
     * Builds a CREATE TABLE IF NOT EXISTS statement with three fixed columns (_id autoincrement
     * key, _sync_id text, _sync_state integer), followed by whatever each entry field appends. The
     * name is used as given, so callers pass it already quoted; an existing table is left
     * untouched.
     */
    private String createTableSql(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(tableName);
        sb.append(" ( \"").append("_id").append("\" integer primary key autoincrement, ");
        sb.append("\"").append("_sync_id").append("\" text, ");
        sb.append("\"").append("_sync_state").append("\" integer");
        // Field columns follow the HashMap order of fieldsByKey, so column order in a new table is
        // not tied to the order of entries.
        FilterIterable<FormDbItem> others = this.getOtherFields();
        for (FormDbItem item : others) {
            item.appendColumns(sb);
        }
        sb.append(" );");
        return sb.toString();
    }

    /**
     * Rewrites stored values for every entry field whose hasLabelFormat is true, then switches
     * each of those fields to its format's parent. It runs from migrateForm only when no field has
     * distinct formats and nothing was deferred. Nothing happens when no field qualifies.
     */
    private void convertFloats(@NonNull GroupContext gc, @NonNull SQLiteDatabase database, BehaviorSubject<ProgressEvent> progress) {
        ArrayList<FormDbItem> convertList = null;
        FilterIterable<FormDbItem> others = this.getOtherFields();
        for (FormDbItem item : others) {
            if (item.hasLabelFormat()) {
                if (convertList == null) {
                    convertList = new ArrayList<>();
                }
                convertList.add(item);
            }
        }
        if ( convertList != null) {
            // progress may be null, so each event send is guarded; the row count is sent before
            // the loop and one INCREMENT per row inside it.
            if ( progress != null) {
                progress.onNext(new ProgressEvent(6, "Converting Floats..."));
            }
            List<String> names = new ArrayList<>();
            names.add("_id");
            for (FormDbItem item : convertList) {
                String[] dbNames = item.getDbNames();
                for (String colName : dbNames) {
                    names.add("\"" + colName + "\"");
                }
            }
            String[] colNames = new String[names.size()];
            names.toArray(colNames);

            Cursor cursor = null;
            ContentValues vals = new ContentValues();
            try {
                // Selects _id plus the quoted columns of the converting fields; _id sits at index
                // 0, which the row loop reads.
                cursor = database.query(this.getQuotedTableName(), colNames, null, null, null, null, null);
                if ( cursor != null) {
                    if ( progress != null) {
                        progress.onNext(new ProgressEvent(5, cursor.getCount()));
                        progress.onNext(new ProgressEvent(3, 0));
                    }
                    // Each field resolves its column positions from this cursor before the first
                    // row is read.
                    for (FormDbItem item : convertList) {
                        item.rebindCursor(cursor);
                    }

                    while (cursor.moveToNext()) {
                        if ( progress != null) {
                            progress.onNext(ProgressEvent.INCREMENT);
                        }

                        long rowId = cursor.getLong(0);
                        vals.clear();
                        // Each field puts its converted values into the shared vals, which is
                        // cleared per row so no row carries over another row's values.
                        for (FormDbItem item : convertList) {
                            item.updateFromCursor(gc, database, cursor, vals);
                        }

                        database.update(this.getQuotedTableName(), vals, "_id = " + rowId, null);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            FormManager.getInstance().removeFromCache(this.getFormId());

            // The FormItems row and the in-memory item both move to the parent format, keeping the
            // stored definition and the loaded one equal.
            for (FormDbItem item : convertList) {
                EntryFormat fp = item.getFormat().getParent();

                vals.clear();
                vals.put("format", fp.getKey());
                database.update("FormItems", vals, "_id = " + item.getRecId(), null);
                item.setFormat(fp);
            }
        }
    }

    /**
     * Drops a trailing underscore plus one digit, so numbering restarts from the base name.
     * 'speed_2' becomes 'speed', while 'x_12' (two digits) and 'a_1' (not longer than three
     * characters) stay as they are.
     */
    private static String trimSuffix(@NonNull String colName) {
        int length = colName.length();
        if ( length > 3 && colName.charAt(length-2) == '_' && Character.isDigit(colName.charAt(length-1))) {
            colName = colName.substring(0, length-2);
        }
        return colName;
    }

    /**
     * Marks errors as reported and lets every field append its load errors through loadFromRecord.
     * For MAIN_SHOW_ERRORS with at least one message, it starts an alert activity holding the
     * messages joined with no separator.
     */
    private void reportErrors(@NonNull GroupContext gc, @NonNull ErrorMode errorMode, @NonNull ArrayList<String> errorsList) {
        errorsReported = true;
        for ( FormDbItem item : fieldsByKey.values()) {
            item.loadFromRecord(gc, errorsList);
        }

        if ( errorMode == ErrorMode.MAIN_SHOW_ERRORS && errorsList.size() > 0 ) {
            StringBuilder sb = new StringBuilder();
            for (String errMsg : errorsList) {
                sb.append(errMsg);
            }

            Intent intent = AlertAct.createIntent(gc.context, "Form Errors", sb.toString(), AlertAct.CancelType.NONE);
            gc.context.startActivity(intent);
        }
    }

    /**
     * Does nothing when the form has no stored table name.
     */
    public static void restoreBackup(@NonNull GroupAccess gAccess, @NonNull String formId) {
        // The backup replaces the live table inside one transaction, so a failure rolls back both
        // the drop and the rename. The form's entry count is refreshed whether or not a backup
        // existed. The tag given to getFormAccess is repeated exactly in close.
        String curTable = FormStore.lookupDbName(gAccess, formId);
        if ( !TextUtils.isEmpty(curTable)) {
            String bkupTable = curTable + "!!Backup";
            DatabaseManager.getInstance();
            DbSession session = gAccess.getFormAccess("FormDb.hasImportBackup");
            SQLiteDatabase db = session.getDb();
            db.beginTransaction();
            try {
                if ( FormStore.tableExists(db, bkupTable)) {
                    db.execSQL("DROP TABLE \"" + curTable + "\"");
                    db.execSQL("ALTER TABLE \"" + bkupTable+ "\" RENAME TO \"" + curTable+ "\"");
                }

                FormStore.updateEntryCount(gAccess, formId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                session.close("FormDb.hasImportBackup");
            }
        }
    }

    /**
     * Handles format changes inside loadOrCreateTable's transaction. Fields with distinct formats
     * that pass isFormatCompatible get a fresh column. Every row is then read with old and new
     * columns, converted by the fields and written back with the deferred fields' values. With
     * convertGuid the form and its dependent rows then move to a new id; with nothing to convert
     * or defer, convertFloats runs instead.
     */
    private void migrateForm(@NonNull GroupContext gc, @NonNull SQLiteDatabase database, BehaviorSubject<ProgressEvent> progress, List<FormDbItem> deferred, boolean convertGuid) {
        ArrayList<FormDbItem> convertList = null;
        FilterIterable<FormDbItem> others = this.getOtherFields();
        for (FormDbItem item : others) {
            if ( item.hasDistinctFormats()) {
                if ( convertList == null ) {
                    convertList = new ArrayList<>();
                }
                convertList.add(item);
            }
        }

        // deferred alone is enough to enter this branch; an empty convertList is then created so
        // the row pass still writes the deferred values.
        if ( convertList != null || deferred.size() > 0) {
            if ( convertList == null ) {
                convertList = new ArrayList<>();
            }

            if ( progress != null) {
                progress.onNext(new ProgressEvent(6, "Converting Form..."));
            }

            for (FormDbItem item : convertList) {
                // Fields that fail isFormatCompatible stay in convertList and are still read and
                // updated below, but keep their current column.
                if (item.isFormatCompatible()) {
                    String[] firstNames = item.getDbNames();
                    // The old names go into removedColumns before assignUniqueColumnName runs, so
                    // the new name cannot equal any of them.
                    for (String colName : firstNames) {
                        removedColumns.add(colName);
                    }

                    insertFormItem(database, item);

                    // setColumnNames keeps the old names, so the row query below also selects the
                    // old columns next to the new one.
                    item.setColumnNames(firstNames);
                    assignUniqueColumnName(item);
                    String[] columnNames = item.getDbNames();
                    // When ALTER fails, the letters a to z are appended to the base name in turn,
                    // e.g. 'speed_1a', then 'speed_1b'. If 'z' also fails, a RuntimeException
                    // aborts the load and rolls back the surrounding transaction.
                    if (!addColumn(database, item, columnNames[0])) {
                        for ( char ch = 'a'; ch <= 'z'; ch++ ) {
                            String newName = columnNames[0] + ch;
                            item.setDbName(newName);
                            if ( addColumn(database, item, newName)) {
                                break;
                            } else if ( ch == 'z') {
                                throw new RuntimeException("Cannot alter field name " + columnNames[0]);
                            }
                        }
                    }
                }
            }

            // The column list is _id, then each field's current names, then any old names kept by
            // setColumnNames; fields without old names add only their current columns.
            List<String> names = new ArrayList<>();
            names.add("_id");
            for (FormDbItem item : convertList) {
                String[] colNames = item.getDbNames();
                for (String colName : colNames) {
                    names.add("\"" + colName + "\"");
                }
                colNames = item.getColumnNames();
                if ( colNames != null) {
                    for (String colName : colNames) {
                       names.add("\"" + colName + "\"");
                    }
                }
            }
            String[] colNames = new String[names.size()];
            names.toArray(colNames);

            Cursor cursor = null;
            ContentValues vals = new ContentValues();
            try {
                cursor = database.query(this.getQuotedTableName(), colNames, null, null, null, null, null);
                if ( cursor != null) {
                    if ( progress != null) {
                        progress.onNext(new ProgressEvent(5, cursor.getCount()));
                        progress.onNext(new ProgressEvent(3, 0));
                    }
                    for (FormDbItem item : convertList) {
                        item.bindColumns(cursor);
                    }

                    while (cursor.moveToNext()) {
                        if ( progress != null) {
                            progress.onNext(ProgressEvent.INCREMENT);
                        }

                        long rowId = cursor.getLong(0);
                        vals.clear();
                        for (FormDbItem item : convertList) {
                            item.updateFromCursor(gc, database, cursor, vals);
                        }

                        // Deferred fields are new columns with a read-only format; each row
                        // receives the value the field supplies through putValue.
                        for (FormDbItem item : deferred) {
                            item.putValue(vals);
                        }

                        database.update(this.getQuotedTableName(), vals, "_id = " + rowId, null);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // After the data pass, the second format is cleared and the FormItems row takes the
            // field's final column name and format.
            for (FormDbItem item : convertList) {
                item.resetSecondFormat();
                vals.clear();
                vals.put("dbname", item.getDbNameOrName());
                vals.put("format", item.getFormat().getKey());
                database.update("FormItems", vals, "_id = " + item.getRecId(), null);
            }

            // The new id replaces the old one in the forms row, FormItems, list sorts, layouts and
            // processes, and both ids are dropped from the FormManager cache. This object switches
            // to the new id only at the end, because the calls above still look things up by the
            // old one.
            if (convertGuid) {
                FormStore formActions = new FormStore(gc.groupAccess);
                final String newFormId = formActions.regenerateSyncId(this.getRowId());
                formActions.release();
                final FormItemsDao itemsDao = FormItemsDao.create(gc.groupAccess);
                itemsDao.reassignFormId(this.getFormId(), newFormId);
                itemsDao.release();
                ListSortStore.setFormId(gc.groupAccess, getFormId(), newFormId);
                LayoutStore.moveLayouts(this.getDatabaseManager(), this.getFormId(), newFormId);
                ProcessTable.reassignProcesses(this.getDatabaseManager(), this.getFormId(), newFormId);

                FormManager.getInstance().removeFromCache(newFormId);
                FormManager.getInstance().removeFromCache(this.getFormId());
                this.setFormId(newFormId);
            } else {
                FormManager.getInstance().removeFromCache(this.getFormId());
            }
        } else {
            this.convertFloats(gc, database, progress);
        }
    }

    /**
     * Adds one column, defined by the item for the given name. It returns false instead of
     * throwing when SQLite rejects the statement, for instance when the name already exists;
     * migrateForm relies on false to try another name.
     */
    private boolean addColumn(@NonNull SQLiteDatabase database, @NonNull FormDbItem item, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ").append(this.getQuotedTableName());
        sb.append(" ADD COLUMN ");
        item.appendColumn(sb, columnName);
        sb.append(";");
        try {
            database.execSQL(sb.toString());
            return true;
        } catch (SQLiteException e) {
            Log.d("SF", "Failed " + e.getMessage() );
            return false;
        }
    }

    /**
     * Copies every row of this form's table into backupTable inside one transaction, so an
     * exception rolls back all inserted rows. A FormDataSet opened for restore supplies the query
     * and fills the values row by row. That record set is tracked in openRecords like any other.
     */
    private void copyRecords(@NonNull GroupContext gc, DialogActions progress, String backupTable) {
        Cursor cursor = null;
        ContentValues values = new ContentValues();
        FormDataSet formDataSet = this.openRecord(gc, FormDataSet.OpenMode.OPEN_FOR_RESTORE, new ArrayList<>(), "Copy Records");
        DbSession session = gc.groupAccess.getFormAccess(FormDb.class.getSimpleName());

        SQLiteDatabase db = session.getDb();
        db.beginTransaction();
        try {
            String quotedTableName = this.getQuotedTableName();
            cursor = formDataSet.queryAll(db);
            if (cursor != null) {
                // progress may be null; when present, setMax2 gets the row count, setProgress2
                // gets zero and show is called for every row.
                if (progress != null) {
                    progress.setMax2(cursor.getCount());
                    progress.setProgress2(0);
                }

                // Called once with the cursor before the rows are walked, so every later
                // fillValues reads from the same cursor.
                formDataSet.loadItemsFromCursor(cursor);
                while (cursor.moveToNext()) {
                    if ( progress != null) {
                        progress.show();
                    }

                    formDataSet.fillValues(db, quotedTableName, cursor, values);
                    db.insert(backupTable, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
            session.close(FormDb.class.getSimpleName());
        }
    }

    /**
     * Passes every entry to saveToDb with one shared ContentValues, then bumps the form's sync
     * version and writes the sync state for this form's row. initializeForm wraps the call in a
     * FormItemsDao transaction.
     */
    private void applyDefaults(@NonNull Context context, @NonNull GroupAccess groupAccess, @NonNull FormItemsDao formItemsDao, String FormTag) {
        ContentValues valItems = new ContentValues();
        for (FormDbItem item : entries) {
            item.saveToDb(context, formItemsDao, FormTag, valItems);
        }
        rows.incrementVersion();
        rows.writeSyncState(groupAccess, this.getRowId());
    }

    /**
     * One EquationEditor, built from the record set and the group's global values, is shared by
     * every field's applyFormulas.
     */
    private void initFieldWidgets(@NonNull FormDataSet formData, @NonNull Map<String, FormEntry> globalMapper) {
        EquationEditor editor = new EquationEditor(formData, globalMapper);
        for (FormDbItem item : fieldsByKey.values()) {
            item.applyFormulas(editor);
        }
    }

    /**
     * Writes one rec element holding each column's content. The first column whose writeColumn
     * fails stops the loop and makes the result false, but the end tag is still written so the XML
     * stays balanced.
     */
    private boolean writeRecord(@NonNull Cursor cursor, @NonNull XmlSerializer serializer, @NonNull SQLiteDatabase database, String tableName, @NonNull List<RecordColumn> columns) throws IOException {
        boolean returnCode = true;
        serializer.startTag(null, "rec");
        for (RecordColumn col : columns) {
            if (!col.writeColumn(database, tableName, serializer, cursor)) {
                returnCode = false;
                break;
            }
        }
        serializer.endTag(null, "rec");
        return returnCode;
    }

    /**
     * True when any of columnNames is used by another entry field, checked through matchesAny, or
     * equals a removed column ignoring case; null columnNames counts as free. The target itself is
     * skipped, so a field does not clash with its own names.
     */
    private boolean isColumnNameTaken(String[] columnNames, @NonNull FormDbItem target) {
        if ( columnNames == null ) {
            return false;
        }

        FilterIterable<FormDbItem> others = this.getOtherFields();
        for (FormDbItem otherItem : others) {
            if (target != otherItem && otherItem.matchesAny(columnNames)) {
                return true;
            }
        }

        for (String usedName : removedColumns) {
            for (String possName : columnNames) {
                if (!TextUtils.isEmpty(usedName) && usedName.equalsIgnoreCase(possName)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The first spec is _id with no format, so it maps to exactly one raw column; each entry field
     * follows with its column name and format.
     */
    private List<RecordColumn> buildColumnSpecs() {
        final ArrayList<FormDb.RecordColumn> columns = new ArrayList<>();
        columns.add(new FormDb.RecordColumn("_id", null));
        for (FormDbItem item : getOtherFields()) {
            columns.add(new FormDb.RecordColumn(item.getDbNameOrName(), item.getFormat()));
        }
        return columns;
    }

    /**
     * Descriptors for entry items whose format isTagged; items for which createDescriptor returns
     * null are left out.
     */
    @NonNull
    public List<FormField> getPrintableItems() {
        List<FormField> pictures = new ArrayList<>();
        for (FormDbItem item : entries) {
            if (item.isEntryItem() && item.getFormat().isTagged()) {
                FormField f = item.createDescriptor(this.formName, this.tableName, false, true);
                if (f != null) {
                    pictures.add(f);
                }
            }
        }
        return pictures;
    }

    /**
     * Built over fieldsByKey.values(), a live view of the map, so fields added or removed later
     * show through.
     */
    public FilterIterable<FormDbItem> getShownFields() {
        return new FilterIterable<>(fieldsByKey.values(), this.primaryFilter);
    }

    /**
     * The entry-field view that table creation, column sync, migration, export specs and name
     * checks all iterate.
     */
    public FilterIterable<FormDbItem> getOtherFields() {
        return new FilterIterable<>(fieldsByKey.values(), this.secondaryFilter);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Remote fields are included along with entry items; temporary entries are included only when
     * includeTemps is true.
     */
    @NonNull
    public List<FormField> getExportList(boolean includeTemps) {
        ArrayList<FormField> fields = new ArrayList<>();
        for (FormDbItem item : entries) {
            if (item.isEntryOrRemoteField() && ((includeTemps || !item.isTempEntry()))) {
                FormField f = item.createDescriptor(this.formName, this.tableName, false, false);
                if (f != null) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /**
     * allDates true also keeps temporary entries; otherwise they are skipped.
     */
    @NonNull
    public List<FormField> getReportEntries(boolean allDates) {
        ArrayList<FormField> fields = new ArrayList<>();
        for (FormDbItem item : entries) {
            if (item.isEntryItem() && ((allDates || !item.isTempEntry()))) {
                FormField f = item.createDescriptor(this.formName, this.tableName, false, false);
                if (f != null) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public int getFlags() {
        return this.flags;
    }

    @Nullable
    public FormDbItem getFieldByKey(String fieldname) {
        return fieldsByKey.get(fieldname);
    }

    public GroupAccess getDatabaseManager() {
        return this.store.groupAccess;
    }

    public String getFormId() {
        return formId;
    }

    @Nullable
    public FormDbItem getFieldByColumn(String colname) {
        return fieldsByColumn.get(colname);
    }

    /**
     * Like getReportEntries, but keeps only picklist items and passes true as the last
     * createDescriptor argument.
     */
    @NonNull
    public List<FormField> getFilteredItems(boolean allDates) {
        ArrayList<FormField> fields = new ArrayList<>();
        for (FormDbItem item : entries) {
            if (item.isEntryItem() && ((allDates || !item.isTempEntry()))) {
                if (item.isPicklist()) {
                    FormField f = item.createDescriptor(this.formName, this.tableName, false, true);
                    if (f != null) {
                        fields.add(f);
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Collects whatever each field adds through collectEventIds, in fieldsByKey order; duplicates
     * are not removed.
     */
    @NonNull
    public ArrayList<String> collectColumnNames() {
        ArrayList<String > columns = new ArrayList<>();
        for (FormDbItem item : fieldsByKey.values()) {
            item.collectEventIds(columns);
        }
        return columns;
    }

    /**
     * Entry or control items that have a stored value; temporary entries only when allDates is
     * true.
     */
    @NonNull
    public List<FormField> getChoiceItems(boolean allDates) {
        ArrayList<FormField> fields = new ArrayList<>();
        for (FormDbItem item : entries) {
            if (item.isEntryOrControl() && item.hasStoredValue() && ((allDates || !item.isTempEntry()))) {
                FormField f = item.createDescriptor(this.formName, this.tableName, false, true);
                if (f != null) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * Builds a file name from the form name through SailUtils.toFileName, using a fresh builder.
     */
    @NonNull
    public String getEncodedName() {
        StringBuilder sb = new StringBuilder();
        return SailUtils.toFileName(this.getName(), sb);
    }

    /**
     * Compared by identity with FORMAT_PICTURE, so only that exact format object matches.
     */
    @NonNull
    public List<FormField> getPictureItems() {
        List<FormField> pictures = new ArrayList<>();
        for (FormDbItem item : entries) {
            if (item.isEntryItem() && item.getFormat() == EntryFormat.FORMAT_PICTURE) {
                FormField f = item.createDescriptor(this.formName, this.tableName, false, true);
                if (f != null) {
                    pictures.add(f);
                }
            }
        }
        return pictures;
    }

    public String getQuotedTableName() {
        return quotedTableName;
    }

    public long getRowId() {
        return formRowId;
    }

    /**
     * One FormDbColumn per data item, in fieldsByKey order.
     */
    @NonNull
    public List<ReportColumn> getFieldWrappers() {
        ArrayList<ReportColumn> wrappers = new ArrayList<>();
        FilterIterable<FormDbItem> others = this.getShownFields();
        for (FormDbItem item : others) {
            FormDbColumn wrapper = new FormDbColumn(item);
            wrappers.add(wrapper);
        }
        return wrappers;
    }

    /**
     * The table name plus '!_id', e.g. 'Orders!_id' for table Orders.
     */
    public String getRowIdAlias() {
        return this.getTableName() + "!_id";
    }

    /**
     * The argument is used only on the first call; later calls return the cached builder whatever
     * record set is passed.
     */
    @Nullable
    public QueryBuilder getHelper(FormDataSet fds) {
        if (this.cursorHelper == null) {
            this.cursorHelper = new QueryBuilder();
            this.cursorHelper.buildSingleQuery(fds);
        }
        return this.cursorHelper;
    }

    public FormSyncState getRows() {
        return rows;
    }

    /**
     * Columns with no registered field are ignored; the owning field decides how the value goes
     * into valFields.
     */
    public void storeValue(String colName, String colValue, @NonNull ContentValues valFields) {
        FormDbItem item = fieldsByColumn.get(colName);
        if (item != null) {
            item.addFieldValue(colName, colValue, valFields);
        }
    }

    public String getName() {
        return this.formName;
    }

    /**
     * True as soon as one entry reports isModified; false for an empty list.
     */
    public boolean hasDeferredFields() {
        for (FormDbItem item : entries) {
            if (item.isModified()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSyncFlag() {
        return FormStore.hasProFormFlag(this.flags);
    }

    /**
     * Calls incrementCount with the group access on every field.
     */
    public void attachDatabase(@NonNull GroupAccess groupAccess) {
        for (FormDbItem fdef : fieldsByKey.values()) {
            fdef.incrementCount(groupAccess);
        }
    }

    /**
     * entries comes from FormItemsDao, which also fills removedColumns. fieldsByColumn is cleared
     * and rebuilt and fieldsByKey is filled by name. The table is then created or reconciled,
     * passing guidMode's convertsGuid.
     */
    public void loadFields(@NonNull GroupContext gc, BehaviorSubject<ProgressEvent> progress, GuidMode guidMode) {
        this.entries = FormItemsDao.getFieldsForForm(gc, this, this.removedColumns);
        fieldsByColumn.clear();
        for (FormDbItem item : entries) {
            fieldsByKey.put(item.getName(), item);
            registerColumns(item);
        }

        loadOrCreateTable(gc, progress, guidMode.convertsGuid);
    }

    /**
     * The quotes make the name usable as an SQL identifier even when it contains spaces or
     * punctuation.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        this.quotedTableName = "\"" + this.tableName + "\"";
    }

    /**
     * Tries the base name, then base_1, base_2 and so on against fieldsByKey, and returns the
     * first unused one. With 'Date' and 'Date_1' taken, the first check fails, then 'Date_1'
     * fails, and 'Date_2' is returned.
     */
    @NonNull
    public String generateUniqueName(@NonNull String baseFieldName) {
        String suffix = "";
        for ( int i = 1 ; fieldsByKey.containsKey(baseFieldName + suffix) ; ++i ) {
            suffix = String.format("_%d", i);
        }
        return baseFieldName + suffix;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * All work runs in one transaction on the form session, so a failure anywhere, including
     * migrateForm's RuntimeException, rolls back the column changes and row rewrites. A missing
     * table name is first obtained from FormStore.createFormTable.
     */
    public void loadOrCreateTable(@NonNull GroupContext gc, BehaviorSubject<ProgressEvent> progress, boolean convertGuid) {
        DbSession session = this.getDatabaseManager().getFormAccess(FormDb.class.getSimpleName());
        SQLiteDatabase database = session.getDb();
        database.beginTransaction();
        Cursor cursor = null;
        try {
            if (TextUtils.isEmpty(this.tableName)) {
                this.setTableName(FormStore.createFormTable(gc.groupAccess, this.formId, this.formName));
            }
            List<String> columns = null;
            // With no table yet, every entry field is marked created and columns stays null, so
            // the table is built fresh below.
            if ( !FormStore.tableExists(database, this.getTableName())) {
                for (FormDbItem item : fieldsByKey.values()) {
                    if (item.isEntry()) {
                        item.markCreated();
                    }
                }
            } else {
                // Reads the stored CREATE statement from sqlite_master. If no row matches the
                // name, columns stays null, and CREATE TABLE IF NOT EXISTS leaves the existing
                // table alone.
                cursor = database.rawQuery("SELECT name, sql FROM sqlite_master where type='table' AND name=?", new String[] {this.tableName});
                if ( cursor != null) {
                    while ( cursor.moveToNext()) {
                        if ( cursor.getString(0).equals(this.getTableName())) {
                            String dbSql = cursor.getString(1);
                            columns = FormDb.parseColumnNames(dbSql);
                            break;
                        }
                    }
                }
            }

            // For an existing table, column names are reconciled before data is migrated, so
            // migrateForm sees the columns syncColumns added.
            if ( columns != null) {
                ArrayList<FormDbItem> deferred = new ArrayList<>();
                this.syncColumns(database, columns, deferred);
                this.migrateForm(gc, database, progress, deferred, convertGuid);
            } else {
                database.execSQL(this.createTableSql(this.getQuotedTableName()));
            }

            database.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.endTransaction();
            session.close(FormDb.class.getSimpleName());
        }
    }

    /**
     * recId -1 marks a field with no FormItems row, so only the in-memory maps change. A saved
     * field keeps its columns in the table: their names are reserved in removedColumns and its row
     * is flagged deleted. An unsaved field has its row deleted outright.
     */
    public void deleteField(FormDbItem item) {
        long recId = item.getRecId();
        if ( recId != -1) {
            if ( item.isSaved()) {
                for (String colName : item.getDbNames()) {
                    this.removedColumns.add(colName);
                }
                FormItemsDao.setDeleted(getDatabaseManager(), recId, true);
            } else {
                FormItemsDao.deleteItem(getDatabaseManager(), recId);
            }
        }

        this.removeFieldEntry(item);
    }

    public void deleteFields(List<FormDbItem> toDeleteItems) {
        for (FormDbItem item : toDeleteItems) {
            this.deleteField(item);
        }
    }

    /**
     * Exports every table row as a records element containing one rec per row, reading the columns
     * described by buildColumnSpecs. Returns false if any record reports a failed column or if
     * anything throws; the exception is logged. An empty table writes no records element and
     * returns true. The enclosing document is neither started nor ended here.
     */
    public boolean writeRecords(@NonNull XmlSerializer serializer, @NonNull GroupAccess groupAccess, BehaviorSubject<ProgressEvent> progress) {
        Cursor cursor = null;
        boolean succeeded = true;

        String curTableName;
        DbSession session = groupAccess.getFormAccess(FormDb.class.getSimpleName());
        SQLiteDatabase database = session.getDb();
        try {
            List<RecordColumn> columns = this.buildColumnSpecs();
            ArrayList<String> names = new ArrayList<>();
            names.add("_id");

            // Index 0 holds the leading _id added above, so RecordColumn positions start at 1 and
            // the _id spec adds a second quoted _id at index 1. A field whose format spans two
            // columns after it gets positions 2 and 3.
            int i = 1;
            for ( RecordColumn col : columns) {
                i = col.appendColumns(i, names);
            }
            String[] namesArray = new String[names.size()];
            names.toArray(namesArray);
            curTableName = this.getQuotedTableName();
            cursor = database.query(curTableName, namesArray, null, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                serializer.startTag(null, "records");

                // With progress present, the thread sleeps one second after the count is sent and
                // one millisecond per row, on top of the export work.
                if (progress != null) {
                    progress.onNext(new ProgressEvent(5, cursor.getCount()));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (cursor.moveToNext()) {
                    if (progress != null) {
                        progress.onNext(ProgressEvent.INCREMENT);
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A failed record does not stop the export; later rows are still written and
                    // only the result turns false.
                    if (!this.writeRecord(cursor, serializer, database, curTableName, columns)) {
                        succeeded = false;
                    }
                }
                serializer.endTag(null, "records");
            }
        } catch (Exception ex) {
            Log.e("SF", "writeRecords throw " + ex.getMessage() );
            succeeded = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            session.close(FormDb.class.getSimpleName());
        }

        return succeeded;
    }

    public void removeFieldEntry(FormDbItem itemDef) {
        // Every column name the item owns is removed from fieldsByColumn.
        entries.remove(itemDef);
        fieldsByKey.remove(itemDef.getName());
        String curName = itemDef.getDbName();
        if (!TextUtils.isEmpty(curName)) {
            fieldsByColumn.remove(curName);
        }
        String[] ownedColumns = itemDef.getDbNames();
        if (ownedColumns != null) {
            for (String colName : ownedColumns) {
                fieldsByColumn.remove(colName);
            }
        }
    }

    /**
     * Normalises the error list by mode and parses metaData into metaJson on the first call. It
     * relinks the three named event commands and saves the JSON when any link changed, then
     * reports field errors once.
     */
    void processMetaData(@NonNull GroupContext gc, @NonNull ErrorMode errorMode, ArrayList<String> errorsList) {
        switch ( errorMode ) {
        default:
            // catches MAIN_SHOW_ERRORS
        case IGNORE_ERRORS:
            if ( errorsList == null ) {
                errorsList = new ArrayList<>();
            }
            break;
        case APPEND_ERRORS:
            if ( errorsList == null ) {
                throw new IllegalArgumentException("Errors List is null");
            }
            break;
        }

        boolean updated = false;
        // Skipped once metaJson is set, so relinking runs once per instance; a JSONException
        // leaves metaJson null and the next call parses again.
        if ( !TextUtils.isEmpty(this.metaData) && this.metaJson == null ) {
            try {
                this.metaJson = new JSONObject(this.metaData);
                JSONObject eventsComp = this.metaJson.optJSONObject("EVENT_CMDS");
                if (eventsComp != null) {
                    updated = LinkUtils.relinkNamed(gc, this.getTableName(), errorsList, eventsComp, "ON_FAVORITE");
                    // Each relink call comes before '|| updated', so it runs even when an earlier
                    // one already changed something.
                    updated = LinkUtils.relinkNamed(gc, this.getTableName(), errorsList, eventsComp, "ON_SHORTCUT") || updated;
                    updated = LinkUtils.relinkNamed(gc, this.getTableName(), errorsList, eventsComp, "ON_FORM_LOAD") || updated;
                    if ( updated ) {
                        FormStore.saveDataJson(this.getStore(), this.metaJson);
                    }
                }
            } catch (JSONException e) {
                Log.d("SF", "MetaData Error " + e.getMessage() );
            }
        }

        // Later calls skip reporting, even when a new error list is passed.
        if ( !errorsReported ) {
            reportErrors(gc, errorMode, errorsList);
        }
    }

    /**
     * Order matters. Formulas are attached first, then every entry is saved and the sync version
     * bumped in one FormItemsDao transaction, released in finally. Only then does report loading
     * start in the background.
     */
    public void initializeForm(@NonNull GroupContext gc, @NonNull FormDataSet fdSet) {
        Map<String, FormEntry> globals = GroupVarsManager.INSTANCE.getGlobals(gc.groupAccess);
        this.initFieldWidgets(fdSet, globals);

        FormItemsDao formItemsDao = FormItemsDao.create(gc.groupAccess);
        formItemsDao.beginTransaction();
        try {
            this.applyDefaults(gc.context, gc.groupAccess, formItemsDao, this.getFormId());
            formItemsDao.markTransactionSuccessful();
        } finally {
            formItemsDao.endTransaction();
            formItemsDao.release();
        }


        ReportLoader.loadInBackground(gc, this);
    }

    /**
     * Creates a new form with a random UUID as sync id and a table whose schema comes from this
     * form's entry fields. It then copies FormItems rows, list sorts, layouts and processes from
     * the old id and table to the new ones. Data rows are not copied. The new form comes back from
     * FormManager.loadCached with CONVERT_GUID_SETUP_REMOTES and IGNORE_ERRORS, and the session
     * and DAOs are released in finally.
     */
    public FormDb cloneForm(@NonNull GroupContext gc, String formName) {
        FormStore formStore = new FormStore(gc.groupAccess);
        final FormItemsDao itemsDao = FormItemsDao.create(gc.groupAccess);
        DbSession session = gc.groupAccess.getFormAccess(FormDb.class.getSimpleName());
        SQLiteDatabase database = session.getDb();
        Cursor cursor = null;
        try {
            String syncId = UUID.randomUUID().toString();
            String tableName = formStore.addForm(formName, syncId, gc.getGroupName());
            String oldTrackTable = this.getTableName();

            database.execSQL(this.createTableSql("\"" + tableName + "\""));
            String oldFormId = this.getFormId();
            cursor = itemsDao.queryAllByFormId(oldFormId);
            if (cursor != null) {
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    itemsDao.copyFromCursor(cursor, values, syncId, oldTrackTable, tableName);
                }
            }

            ListSortStore.copyItems(this.getDatabaseManager(), oldFormId, syncId, oldTrackTable, tableName, formName);
            LayoutStore.copyLayouts(this.getDatabaseManager(), oldFormId, syncId, oldTrackTable, tableName);
            ProcessTable.replaceFormProcesses(this.getDatabaseManager(), oldFormId, syncId, oldTrackTable, tableName);

            return FormManager.getInstance().loadCached(gc, tableName, null, GuidMode.CONVERT_GUID_SETUP_REMOTES, ErrorMode.IGNORE_ERRORS, null);
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
            session.close(FormDb.class.getSimpleName());
            itemsDao.release();
            formStore.release();
        }
    }

    /**
     * Passes the field's name through SailUtils.toSafeName, strips a one-digit suffix, then adds
     * _1, _2 and so on until isColumnNameTaken reports it free. Example: 'speed_2' is cut to
     * 'speed'; if another field owns 'speed' and 'speed_1' was removed, the result is 'speed_2'.
     * An empty name throws RuntimeException.
     */
    public void assignUniqueColumnName(@NonNull FormDbItem item) {
        String colName = item.getDbNameOrName();
        if (TextUtils.isEmpty(colName)) {
            throw new RuntimeException("No Root Name");
        }

        StringBuilder sb = new StringBuilder();
        colName = SailUtils.toSafeName(colName, sb);
        colName = trimSuffix(colName);
        item.setDbName(colName);
        sb.setLength(0);
        String[] possNames = item.getDbNames();
        for (int i = 1; isColumnNameTaken(possNames, item); i++) {
            String safePart = String.format("_%d", i);
            item.setDbName(colName + safePart);
            possNames = item.getDbNames();
        }
    }

    /**
     * Builds a field from the intent and registers it in entries, fieldsByKey and fieldsByColumn
     * before adding it to the record set. A ValueMessageException from applying the widget's
     * pending value is rethrown as IllegalStateException with its message text.
     */
    @NonNull
    public FormDbItem createField(@NonNull GroupContext gc, FormDataSet dataSet, Intent intent) {
        ArrayList<String> errors = new ArrayList<>();
        FormDbItem item = new FormDbItem(gc.context, intent, this);
        item.updateFromIntent(gc.context, intent);
        item.loadFromRecord(gc, errors);
        this.entries.add(item);
        fieldsByKey.put(item.getName(), item);
        registerColumns(item);
        BaseField widget = dataSet.addItem(item);
        if (widget != null) {
            try {
                widget.applyPending(gc, FormDataSet.OpenMode.OPEN_FULLY_APPEND_ERRORS);
            } catch (ValueMessageException ex) {
                throw new IllegalStateException("FormDb.createNewDbItem CurRecEx for " + ex.getMessageText());
            }
        }
        return item;
    }

    /**
     * Replaces any earlier backup: the '!!Backup' table is dropped, recreated with the current
     * schema and refilled by copyRecords. The drop and create run outside copyRecords'
     * transaction.
     */
    public void backupTable(@NonNull GroupContext gc, DialogActions progress) {
        DbSession session = gc.groupAccess.getFormAccess(FormDb.class.getSimpleName());
        SQLiteDatabase db = session.getDb();
        try {
            String backupTable = "\"" + this.getTableName() + "!!Backup\"";
            db.execSQL("DROP TABLE IF EXISTS " + backupTable);
            db.execSQL(this.createTableSql(backupTable));
            copyRecords(gc, progress, backupTable);
        } finally {
            session.close(FormDb.class.getSimpleName());
        }
    }

    /**
     * Each non-null spec is matched against field names by getTitleOrPrompt; setRow receives null
     * when no field has that name.
     */
    public void updateFieldRows(@NonNull List<FieldSpec> presetFields) {
        for (FieldSpec spec : presetFields) {
            if ( spec != null ) {
                FormDbItem item = this.fieldsByKey.get(spec.getTitleOrPrompt());
                spec.setRow(item);
            }
        }
    }

    /**
     * Marks as dirty every open record set showing rowId, and prunes references whose record set
     * has been collected.
     */
    public void notifyRecordChanged(long rowId) {
        synchronized(this.openRecords) {
            for ( Iterator<WeakReference<FormDataSet>> iter = this.openRecords.iterator() ; iter.hasNext() ; ) {
                WeakReference<FormDataSet> weakRef = iter.next();
                FormDataSet dataSet = weakRef.get();
                if ( dataSet != null ) {
                    if ( dataSet.getRecId() == rowId) {
                        dataSet.markDirty();
                    }
                } else {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Each record set created here is tracked weakly, so notifyRecordChanged can reach it without
     * the caller unregistering it.
     */
    public FormDataSet openRecord(@NonNull GroupContext gc, FormDataSet.OpenMode modes, @NonNull ArrayList<String> errors, String title) {
        FormDataSet fds = new FormDataSet(gc, this, modes, errors, title);
        synchronized(this.openRecords) {
            this.openRecords.add(new WeakReference<>(fds));
        }
        return fds;
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<FormDbItem> getFieldCollection() {
        return fieldsByKey.values();
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this form's state.
     */
    public List<FormDbItem> getFieldList() {
        return entries;
    }

    /**
     * Entry or control items, with true for both createDescriptor flags.
     */
    @NonNull
    public List<FormField> getSearchItems() {
        List<FormField> item = new ArrayList<>();
        for (FormDbItem dbItem : entries) {
            if (dbItem.isEntryOrControl() ) {
                FormField f = dbItem.createDescriptor(this.formName, this.tableName, true, true);
                if (f != null) {
                    item.add(f);
                }
            }
        }
        return item;
    }

    /**
     * Every entry, with true for both createDescriptor flags; only null descriptors are skipped.
     */
    @NonNull
    public List<FormField> getAllItems() {
        List<FormField> item = new ArrayList<>();
        for (FormDbItem dbItem : entries) {
            FormField f = dbItem.createDescriptor(this.formName, this.tableName, true, true);
            if (f != null) {
                item.add(f);
            }
        }
        return item;
    }

    /**
     * Writes a plain-text summary: form name, table name and entry count, then each entry grouped
     * by the first pass that matches it. logged tracks the written items so later passes skip
     * them.
     */
    public void exportSummary(@NonNull Context context, @NonNull GroupAccess groupAccess, @NonNull FileOutputStream fos, List<String> columnExports) throws IOException {
        SailUtils.writeIndentedLine(fos, 0, "");
        SailUtils.writeIndentedLine(fos, 0, "");
        SailUtils.writeIndentedLine(fos, 0, "NAME: " + formName);
        SailUtils.writeIndentedLine(fos, 0, "DATABASE NAME: " + tableName);
        SailUtils.writeIndentedLine(fos, 0, "NUMBER OF ENTRIES: " + entryCount);
        
        ArrayList<FormDbItem> logged = new ArrayList(entries.size());
        // The first five passes take unlinked items in this order: unique, write-once, required,
        // with equations, then any with a format. After the fifth pass, only linked items or items
        // without a format remain for the headed groups below.
        for (FormDbItem dbItem : entries) {
            if ( dbItem.isUnique() && !dbItem.hasLink()) {
                logged.add(dbItem);
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.isWriteOnce() && !dbItem.hasLink()) {
                logged.add(dbItem);
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.isRequired() && !dbItem.hasLink()) {
                logged.add(dbItem);
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        for (FormDbItem dbItem : entries) {
            if (!logged.contains(dbItem) && dbItem.hasEquations() && !dbItem.hasLink()) {
                logged.add(dbItem);
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        for (FormDbItem dbItem : entries) {
            if (!logged.contains(dbItem) && !dbItem.hasLink() && dbItem.getFormat() != null) {
                logged.add(dbItem);
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        String heading = "LABELS\n";
        // Each headed group prints its heading only before its first item, so an empty group
        // prints nothing.
        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.getLabelType() != null ) {
                logged.add(dbItem);
                if ( heading != null) {
                    SailUtils.writeIndentedLine(fos, 4, "\n");
                    SailUtils.writeIndentedLine(fos, 4, heading);
                    heading = null;
                }
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        heading = "TABLES\n";
        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.getControlType() == ControlType.REMOTE_TABLE ) {
                logged.add(dbItem);
                if ( heading != null) {
                    SailUtils.writeIndentedLine(fos, 4, "\n");
                    SailUtils.writeIndentedLine(fos, 4, heading);
                    heading = null;
                }
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        heading = "INDEPENDENT SEARCHES\n";
        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.getControlType() != null && dbItem.getControlType().isAggregate() ) {
                logged.add(dbItem);
                if ( heading != null) {
                    SailUtils.writeIndentedLine(fos, 4, "\n");
                    SailUtils.writeIndentedLine(fos, 4, heading);
                    heading = null;
                }
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }
        
        heading = "CONNECTIONS\n";
        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.getFormat() != null ) {
                logged.add(dbItem);
                if ( heading != null) {
                    SailUtils.writeIndentedLine(fos, 4, "\n");
                    SailUtils.writeIndentedLine(fos, 4, heading);
                    heading = null;
                }
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        // heading is not reset here, so remote fields join the CONNECTIONS group, and the heading
        // prints here only if that pass wrote nothing.
        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.getControlType() == ControlType.REMOTE_FIELD ) {
                logged.add(dbItem);
                if ( heading != null) {
                    SailUtils.writeIndentedLine(fos, 4, "\n");
                    SailUtils.writeIndentedLine(fos, 4, heading);
                    heading = null;
                }
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        heading = "BUTTONS\n";
        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) && dbItem.getControlType() == ControlType.BUTTON) {
                logged.add(dbItem);
                if ( heading != null) {
                    SailUtils.writeIndentedLine(fos, 4, "\n");
                    SailUtils.writeIndentedLine(fos, 4, heading);
                    heading = null;
                }
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }

        // Catches every entry no earlier pass wrote, so every entry ends up in the summary once.
        heading = "OTHER\n";
        for (FormDbItem dbItem : entries) {
            if ( !logged.contains(dbItem) ) {
                logged.add(dbItem);
                if ( heading != null) {
                    SailUtils.writeIndentedLine(fos, 4, "\n");
                    SailUtils.writeIndentedLine(fos, 4, heading);
                    heading = null;
                }
                dbItem.writeDescription(context, groupAccess, fos, 4, columnExports);
            }
        }
    }

    /**
     * hashCode is not overridden in this class, so the number tells apart instances of the same
     * form.
     */
    @Override
    public String toString() {
        return "FormDb \"" + formName + "\"(" + tableName + ") #" + this.hashCode();
    }

    /**
     * One exported column group: a name, an optional format and the cursor positions assigned by
     * appendColumns, which writeRecords calls before any writeColumn.
     */
    private class RecordColumn {
        String columnName;
        EntryFormat fieldDef;
        int[] columnIndexes;

        RecordColumn(String name, EntryFormat f) {
            this.columnName = name;
            this.fieldDef = f;
        }

        /**
         * Appends the SQL column names for this spec, records their cursor positions starting at
         * colIndex, and returns the next free index. Without a format it adds one quoted name.
         * With a format, the format adds the names and getColumnWidth gives the count, so both
         * must agree or every later position shifts.
         */
        int appendColumns(int colIndex, @NonNull ArrayList<String> columns) {
            int colCount;
            if ( this.fieldDef == null ) {
                colCount = 1;
                columns.add("\"" + columnName + "\"");
            } else {
                this.fieldDef.addColumnNames(columnName, columns);
                colCount = this.fieldDef.getColumnWidth();
            }
            columnIndexes = new int[colCount];
            for ( int i = 0 ; i < colCount ; ++i ) {
                columnIndexes[i] = colIndex + i;
            }
            return colIndex + colCount;
        }

        /**
         * The _id spec has no format, writes nothing and reports success.
         */
        public boolean writeColumn(@NonNull SQLiteDatabase database, String tableName, @NonNull XmlSerializer serializer, @NonNull Cursor cursor) {
            if (this.fieldDef != null) {
                return this.fieldDef.writeXml(database, tableName, serializer, cursor, this.columnName, this.columnIndexes);
            } else {
                return true;
            }
        }
    }
}
