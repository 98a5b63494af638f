/*
 * Keeps the processes attached to a form in SF1Processes. Each row holds a sync id, a name, a JSON
 * command list, a flags bitmask and a sort order. Static helpers each wrap one ProcessTable around
 * a GroupAccess, run a single operation and release it in finally, and the InBackground variants
 * do the same inside a ThreadManager task. addFormProcesses creates three standard processes, then
 * fills in each row's JSON in a later background step that finds the row by form guid and sync id.
 * Processes can also be listed, exported, copied to another form guid with link text rewritten,
 * reassigned, or have their JSON relinked through LinkUtils and saved back.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.ResourceIds;
import com.garvalio.adapters.ActionListAdapter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuAction;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.records.ProcessingRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessTable extends DatabaseAccessor {
    /**
     * When true, fixUpProcess logs the relinked JSON after each change.
     */
    private static boolean debugLogging;

    /**
     * Other methods read the cursor by position: 0 is _id, 1 _sync_id, 3 name, 4 json, 5 flags and
     * 6 sort_order. Reordering this array breaks listProcesses and copyProcessValues.
     */
    public static final String[] COLUMNS = {"_id", "_sync_id", "formGuid", "name", "json", "flags", "sort_order"};

    public interface ProcessCreatedListener {
        void onCreated(long id, String syncId);
    }

    public interface ProcessListListener {
        void onLoaded(List<ProcessingRecord> records);
    }

    public ProcessTable(GroupAccess groupAccess) {
        super(groupAccess);
    }

    public static boolean isFlagged(int flags) {
        // Only bit 0 is tested. For example, flags 3 gives true and flags 2 gives false.
        return (flags & 1) == 1;
    }

    static void migrateColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step applies to every older version: from version 10 both columns are added, from
        // 11 or 12 only sort_order, and from 13 on neither.
        if (oldVersion <= 10) {
            db.execSQL("alter table SF1Processes add column flags integer");
        }
        if (oldVersion <= 12) {
            db.execSQL("alter table SF1Processes add column sort_order integer");
        }
    }
    static void createTable(SQLiteDatabase db) {
        // "if not exists" lets FormDatabase.onUpgrade call this on a database that already has the
        // table without failing.
        String sql = "create table if not exists SF1Processes ( ";
        sql += "_id integer primary key autoincrement, ";
        sql += "_sync_id text not null, ";
        sql += "_sync_state text, ";
        sql += "formGuid text not null, ";
        sql += "name text not null,";
        sql += "json text,";
        sql += "flags integer, ";
        sql += "sort_order integer";
        sql += ");";
        db.execSQL(sql);
    }

    /**
     * With skipUpdateProcess true, rows whose flags have bit 0 set are dropped and rows with null
     * flags are kept. With false, every row is returned and any null flags are backfilled as 0 in
     * the database while the cursor is still open. No ORDER BY is given, so sort_order does not
     * affect the result order.
     */
    public List<ProcessingRecord> listProcesses(String formGuid, boolean skipUpdateProcess) {
        ArrayList<ProcessingRecord> processingRecords;
        processingRecords = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Processes", COLUMNS, "formGuid = ?", new String[]{formGuid}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    boolean skip = false;
                    if (skipUpdateProcess) {
                        // A null flags column counts as unflagged here, so such a row is kept.
                        if (!cursor.isNull(5)) {
                            int flags = cursor.getInt(5);
                            skip = isFlagged(flags);
                        }
                    }
                    else {
                        // rows without flags get an explicit 0
                        long rowId = -1;
                        // Only the stored row is changed; the record built from this cursor row
                        // still reads null flags.
                        if (cursor.isNull(5)) {
                            rowId = cursor.getLong(0);
                            ContentValues values = new ContentValues();
                            values.put("flags", 0);
                            updateById(rowId, values);
                        }
                    }
                    if (skip) { continue; }

                    ProcessingRecord record = new ProcessingRecord(cursor);
                    processingRecords.add(record);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return processingRecords;
    }

    public static void getProcessesInBackground(final GroupAccess groupAccess, final String formGuid,
                                                final boolean skipUpdateProcess, final ProcessListListener listener) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                getProcesses(groupAccess, formGuid, skipUpdateProcess, listener);
            }
        });
    }

    /**
     * The listener runs inside the try, before release. If it throws, the table is still released.
     */
    public static void getProcesses(GroupAccess groupAccess, String formGuid, boolean skipUpdateProcess,
                                    ProcessListListener listener) {
        ProcessTable processTable = new ProcessTable(groupAccess);
        try {
            List<ProcessingRecord> processingRecords = processTable.listProcesses(formGuid, skipUpdateProcess);
            listener.onLoaded(processingRecords);
        } finally {
            processTable.release();
        }
    }

    public boolean updateById(long rowId, ContentValues newValues) {
        // True only when exactly one row changed.
        return database.update("SF1Processes", newValues, "_id=" + rowId, null)==1;
    }

    public long insertValues(ContentValues initialValues) {
        // Returns the new row id, or -1 when the insert fails, for example on a missing NOT NULL
        // column.
        return database.insert("SF1Processes", null, initialValues);
    }

    /**
     * The caller supplies the sync id, and sort_order is left null. The insert result is
     * discarded.
     */
    public void addProcess(String formGuid, String syncId, String name, String json, int flags) {
        ContentValues values = new ContentValues();
        values.put("formGuid", formGuid);
        values.put("_sync_id", syncId);
        values.put("name", name);
        values.put("json", json);
        values.put("flags", flags);
        insertValues(values);
    }

    /**
     * The sync id is a fresh random UUID, and json stays null until set later. The listener is
     * called at once on the same thread with the row id, which is -1 if the insert failed, and the
     * sync id.
     */
    public void createProcess(String guid, String title, boolean requiresUpdate, ProcessCreatedListener createdListener) {
        ContentValues values = new ContentValues();
        values.put("formGuid", guid);
        values.put("name", title);
        values.put("flags", requiresUpdate?1:0);
        String syncId = UUID.randomUUID().toString();
        values.put("_sync_id", syncId);
        long id = insertValues(values);
        createdListener.onCreated(id, syncId);
    }

    public boolean deleteProcess(String formGuid, String syncId) {
        // Both the form guid and the sync id must match, so a sync id under another form is left
        // alone.
        return 0 < database.delete("SF1Processes", "formGuid = ? AND _sync_id = ?", new String[]{formGuid, syncId});
    }

    /**
     * Returns the _id of the first row matching both keys, or -1 when none matches. The loop
     * returns on its first pass.
     */
    private long findProcessId(String formGuid, String syncId) {
        Cursor cursor = null;
        try {
            ArrayList<ProcessingRecord> processingRecords;
            processingRecords = new ArrayList<>();
            cursor = database.query("SF1Processes", DbUtils.ID_COLUMNS, "formGuid = ? AND _sync_id = ?", new String[]{formGuid, syncId}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * -1 means no row is known. In that case the values are inserted as a new row holding only the
     * given columns; otherwise the existing row is updated in place.
     */
    private void upsertRow(long rowId, ContentValues values) {
        if (rowId == -1) {
            database.insert("SF1Processes", null, values);
        }
        else {
            database.update("SF1Processes", values, "_ID = " + rowId, null);
        }
    }

    /**
     * All three processes are created synchronously, in order: update, delete, delete without
     * update. Each uses requiresUpdate true, so bit 0 of flags is set. Each JSON string is built
     * before its row exists. The row is then inserted with null json, and the listener queues a
     * background write that finds it by form guid and sync id. Until those tasks run,
     * listProcesses can return these rows with null json.
     */
    public static void addFormProcesses(final GroupContext groupContext, String title, final String formGuid) {
        final String replaceRecordJson = ActionListAdapter.toJsonAll("command", replaceRecordCommands(groupContext, title)).toString();
        createProcessAndNotify(groupContext.groupAccess, formGuid, groupContext.getResourceString(ResourceIds.updateProcessTitle), true, new ProcessCreatedListener() {
            @Override
            public void onCreated(long id, String syncId) {
                setProcessJsonInBackground(groupContext.groupAccess, formGuid, syncId, replaceRecordJson);
            }
        });

        final String deleteJson = ActionListAdapter.toJsonAll("command", deleteCommands(groupContext, title)).toString();
        createProcessAndNotify(groupContext.groupAccess, formGuid, groupContext.getResourceString(ResourceIds.deleteProcessTitle), true, new ProcessCreatedListener() {
            @Override
            public void onCreated(long id, String syncId) {
                setProcessJsonInBackground(groupContext.groupAccess, formGuid, syncId, deleteJson);
            }
        });

        final String deleteNoUpdateJson = ActionListAdapter.toJsonAll("command", deleteNoUpdateCommands(groupContext, title)).toString();
        createProcessAndNotify(groupContext.groupAccess, formGuid, groupContext.getResourceString(ResourceIds.deleteNoUpdateProcessTitle), true, new ProcessCreatedListener() {
            @Override
            public void onCreated(long id, String syncId) {
                setProcessJsonInBackground(groupContext.groupAccess, formGuid, syncId, deleteNoUpdateJson);
            }
        });
    }

    /**
     * Each of these three builders returns a one-element list holding a single command of its
     * type. The command is built for the group with the title passed through
     * MenuAction.singleKeyMap, and toJsonAll serializes the list under the key "command".
     */
    private static ArrayList<CommandGroup> replaceRecordCommands(GroupContext groupContext, String title) {
        ArrayList<CommandGroup> commandGroups = new ArrayList<>();

        commandGroups.add(CommandType.REPLACE_RECORD.createCommand(groupContext, MenuAction.singleKeyMap(title), true));

        return commandGroups;
    }

    private static ArrayList<CommandGroup> deleteCommands(GroupContext groupContext, String title) {
        ArrayList<CommandGroup> commandGroups = new ArrayList<>();

        commandGroups.add(CommandType.DELETE.createCommand(groupContext, MenuAction.singleKeyMap(title), true));

        return commandGroups;
    }

    private static ArrayList<CommandGroup> deleteNoUpdateCommands(GroupContext groupContext, String title) {
        ArrayList<CommandGroup> commandGroups = new ArrayList<>();

        commandGroups.add(CommandType.DELETE_NO_UPDATES.createCommand(groupContext, MenuAction.singleKeyMap(title), true));

        return commandGroups;
    }

    /**
     * The boolean flags argument becomes requiresUpdate, which is stored as flags 1 or 0.
     */
    public static void createProcessInBackground(final GroupAccess groupAccess, final String formGuid,
                                                 final String name, final boolean flags,
                                                 final ProcessCreatedListener listener) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                createProcessAndNotify(groupAccess, formGuid, name, flags, listener);
            }
        });
    }

    public static void createProcessAndNotify(GroupAccess groupAccess, String formGuid, String title, boolean requiresUpdate, ProcessCreatedListener createdListener) {
        ProcessTable processTable = new ProcessTable(groupAccess);
        try {
            processTable.createProcess(formGuid, title, requiresUpdate, createdListener);
        } finally {
            processTable.release();
        }
    }

    public static void setProcessJsonInBackground(final GroupAccess groupAccess, final String formGuid, final String syncId, final String json) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ProcessTable processTable = new ProcessTable(groupAccess);
                try {
                    processTable.setProcessJson(formGuid, syncId, json);
                } finally {
                    processTable.release();
                }
            }
        });
    }

    /**
     * The row is looked up by form guid and sync id when the task runs, not by a row id. This lets
     * callers that know only the sync id set the JSON after a background create.
     */
    private void setProcessJson(String guid, String syncId, String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        long rowId = findProcessId(guid, syncId);
        upsertRow(rowId, values);
    }

    public static void reassignProcesses(GroupAccess groupAccess, String fromGuid, String toGuid) {
        ProcessTable processTable = new ProcessTable(groupAccess);
        try {
            processTable.reassignFormGuid(fromGuid, toGuid);
        } finally {
            processTable.release();
        }
    }

    /**
     * Each matching row is moved to toGuid by its own update on _id, and not by one statement. The
     * ContentValues object is cleared and reused on each pass.
     */
    private void reassignFormGuid(String fromGuid, String toGuid) {
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Processes", COLUMNS, "formGuid = ? ", new String[]{fromGuid}, null, null, null);
            if (cursor!=null) {
                ContentValues contentValues = new ContentValues();
                while (cursor.moveToNext()) {
                    contentValues.clear();
                    contentValues.put("formGuid", toGuid);
                    long id = cursor.getLong(0);
                    updateById(id, contentValues);
                }
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
    }

    public static void deleteProcessInBackground(final GroupAccess groupAccess, final String formGuid, final String syncId) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ProcessTable processTable = new ProcessTable(groupAccess);
                try {
                    processTable.deleteProcess(formGuid, syncId);
                } finally {
                    processTable.release();
                }
            }
        });
    }

    /**
     * Inserts copies of every process under toGuid; the rows under fromGuid stay in place.
     */
    public static void replaceFormProcesses(GroupAccess groupAccess, String fromGuid, String toGuid, String fromName, String toName) {
        ProcessTable processTable = new ProcessTable(groupAccess);
        try {
            processTable.copyProcessesForForm(fromGuid, toGuid, fromName, toName);
        } finally {
            processTable.release();
        }
    }

    private void copyProcessesForForm(String fromGuid, String toGuid, String fromName, String toName) {
        Cursor cursor = null;
        try {
            cursor = database.query("SF1Processes", COLUMNS, "formGuid = ? ", new String[]{fromGuid}, null, null, null);
            if (cursor!=null) {
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    values.clear();
                    values.put("formGuid", toGuid);
                    copyProcessValues(cursor, values, fromName, toName);
                }
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
    }

    private void copyProcessValues(Cursor cursor, ContentValues values, String fromName, String toName) {
        // Indexes follow COLUMNS. The copy keeps the source's sync id, so the same sync id then
        // exists under both form guids.
        values.put("_sync_id", cursor.getString(1));
        values.put("name", cursor.getString(3));
        String json = cursor.getString(4);
        // Null or empty JSON is not put into the values, so the copy's json column is left null.
        // Otherwise the text is passed through LinkUtils.restoreLinkString with the old and new
        // form names.
        if (!TextUtils.isEmpty(json)) {
            json = LinkUtils.restoreLinkString(fromName, toName, json);
            values.put("json", json);
        }
        values.put("flags", cursor.getInt(5));
        values.put("sort_order", cursor.getInt(6));
        insertValues(values);
    }

    public static ProcessingRecord findProcess(GroupAccess groupAccess, String formGuid, String syncId) {
        ProcessingRecord rval = null;
        // A null or empty sync id returns null without opening the table.
        if (!TextUtils.isEmpty(syncId)) {
            ProcessTable processTable = new ProcessTable(groupAccess);
            try {
                rval = processTable.loadProcess(formGuid, syncId);
            } finally {
                processTable.release();
            }
        }
        return rval;
    }

    /**
     * Returns a record built from the first row matching both keys, or null when none matches.
     */
    private ProcessingRecord loadProcess(String formGuid, String syncId) {

        Cursor cursor = null;
        try {
            ArrayList<ProcessingRecord> processingRecords;
            processingRecords = new ArrayList<>();
            cursor = database.query("SF1Processes", COLUMNS, "formGuid = ? AND _sync_id = ?", new String[]{formGuid, syncId}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    return new ProcessingRecord(cursor);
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
     * listProcesses is called with false, so flagged processes are exported too and any null flags
     * are backfilled first. The blank line and the PROCESSES header are written only when at least
     * one process exists.
     */
    public static void exportProcesses(Context context, GroupAccess groupAccess, String engineGuid, String formGuid, FileOutputStream stream) throws IOException {
        ProcessTable processTable = new ProcessTable(groupAccess);
        try {
            List<ProcessingRecord> list = processTable.listProcesses(formGuid, false);
            if (list != null && list.size() > 0) {
                SailUtils.writeIndentedLine(stream, 0, "\n");
                SailUtils.writeIndentedLine(stream, 0, "PROCESSES");
                for (ProcessingRecord record : list) {
                    record.exportToStream(context, groupAccess, engineGuid, formGuid, stream);
                }
            }
        }
        finally {
            processTable.release();
        }
    }

    /**
     * Only the json column is written. An id of -1 throws before upsertRow, so its insert branch
     * is never reached from here.
     */
    public void saveProcess(ProcessingRecord record) {
        ContentValues values = new ContentValues();
        values.put("json", record.getJson());
        long id = record.getId();
        if (id == -1) {
            throw new IllegalArgumentException("updateProcess without RecId");
        }
        upsertRow(id, values);
    }

    /**
     * The JSON is parsed and relinked in place. The record is saved only when relinkObject reports
     * a change, and JSON that fails to parse, giving null, leaves the record untouched.
     */
    public void fixUpProcess(GroupAccess groupAccess, String sourceGuid, ProcessingRecord processingRecord, ArrayList<String> oldIds, LinkUtils.FormResolver resolver) {
        JSONObject jsonObject = processingRecord.parseJson();
        if (jsonObject!=null) {
            if (LinkUtils.relinkObject(groupAccess, sourceGuid, jsonObject, oldIds, resolver)) {
                if (debugLogging) {
                    Log.d("SF", "AFTER FIXUP " + sourceGuid + "." + processingRecord.getGuid() + "\n");
                    try {
                        Log.d("SF", jsonObject.toString(4));
                    } catch (JSONException e) {
                        //noinspection CallToPrintStackTrace
                        e.printStackTrace();
                    }
                }
                // The object is serialized back without indentation before being stored.
                processingRecord.setJson(jsonObject.toString());
                saveProcess(processingRecord);
            }
        }
    }

    /**
     * Every process of the form is fixed up, flagged ones included, with the group settings acting
     * as the form resolver. Each changed record is saved on its own.
     */
    public void fixUpProcesses(GroupContext groupContext, String guid, String sourceGuid, ArrayList<String> oldIds) {
        List<ProcessingRecord> processingRecords = listProcesses(guid, false);
        for (ProcessingRecord record : processingRecords) {
            fixUpProcess(groupContext.groupAccess, sourceGuid, record, oldIds, groupContext.settings);
        }
    }
}
