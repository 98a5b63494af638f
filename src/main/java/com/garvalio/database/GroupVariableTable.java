/*
 * Stores per-group variables as rows of SF1GroupVariables. Each row is tagged with a group id and
 * holds its value in a text, integer, real or blob column. Static entry points each create an
 * accessor around a GroupAccess, do one operation and release it in a finally block, so every
 * instance lasts for a single call. Loading returns a map keyed by variable name. Saving inserts
 * entries whose row id is -1 and writes the new id back, and otherwise updates by row id. The
 * background variants run the same work inside a ThreadManager task, and the loading one calls its
 * listener from within that task.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.FormEntry;

import java.util.Collection;
import java.util.HashMap;

public class GroupVariableTable extends DatabaseAccessor {
    /**
     * Projection used when loading. It leaves out _sync_id, _sync_state and sort_order, so a
     * FormEntry built from the cursor sees only these nine columns, in this order.
     */
    private static final String[] COLUMNS = {
            "_id", "groupId", "name", "dataType", "metaData", "textValue", "intValue", "realValue", "blobValue"
    };

    /**
     * Private, so instances come only from create and are paired with release by the static
     * helpers.
     */
    private GroupVariableTable(GroupAccess groupAccess) {
        super(groupAccess);
    }

    static void createTable(SQLiteDatabase db) {
        // groupId, name, dataType and metaData are NOT NULL, so an insert missing any of them
        // fails and database.insert returns -1.
        String sql = "create table SF1GroupVariables ( ";
        sql += "_id integer primary key autoincrement, ";
        sql += "_sync_id text, ";
        sql += "_sync_state integer, ";
        sql += "groupId text not null, ";
        sql += "name text not null, ";
        sql += "dataType text not null, ";
        sql += "metaData text not null, ";
        sql += "sort_order integer, ";
        sql += "textValue text, ";
        sql += "intValue integer, ";
        sql += "realValue real, ";
        sql += "blobValue blob ";
        sql += ");";
        db.execSQL(sql);
    }

    static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * The entry's row id selects the row. An entry never saved still has -1, which matches no
     * autoincrement id, so nothing is deleted.
     */
    public static void removeVariable(GroupAccess groupAccess, FormEntry formEntry) {
        GroupVariableTable table = create(groupAccess);
        try {
            table.deleteVariable(formEntry.getRowId());
        } finally {
            table.release();
        }
    }

    private void saveVariable(String groupName, FormEntry formEntry) {
        // The entry supplies its own columns, and groupId is then set from the group name so the
        // row belongs to that group.
        ContentValues values = formEntry.toContentValues();
        values.put("groupId", groupName);
        long rowId = formEntry.getRowId();
        // A row id of -1 marks an entry not yet stored. The id returned by insert is written back
        // so the next save takes the update branch. If the insert fails it returns -1 and the
        // entry stays unsaved.
        if (rowId==-1) {
            long newId = insertVariable(values);
            formEntry.setRowId(newId);
        }
        else {
            updateVariable(rowId, values);
        }
    }

    /**
     * All entries are saved through one accessor with no transaction. If one save throws, the
     * earlier entries stay written and the accessor is still released.
     */
    public static void saveVariables(GroupContext groupContext, Collection<FormEntry> variables) {
        GroupVariableTable table = create(groupContext.groupAccess);
        try {
            for (FormEntry entry : variables) {
                table.saveVariable(groupContext.getGroupName(), entry);
            }
        } finally {
            table.release();
        }
    }

    public static GroupVariableTable create(GroupAccess groupAccess) {
        return new GroupVariableTable(groupAccess);
    }

    public interface VariablesListener {
        void onLoaded(HashMap<String, FormEntry> variables);
    }

    public static void loadVariablesInBackground(final GroupAccess groupAccess, final VariablesListener listener) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, FormEntry> variables = loadVariables(groupAccess);
                listener.onLoaded(variables);
            }
        });
    }

    public static HashMap<String, FormEntry> loadVariables(GroupAccess groupAccess) {
        GroupVariableTable entryTable = create(groupAccess);
        try {
            return entryTable.queryVariables(groupAccess.guid);
        }
        finally {
            entryTable.release();
        }
    }

    /**
     * Returns an empty map when the group has no rows. Keys are variable names, so if two rows
     * share a name the one read later replaces the earlier one. The query has no ORDER BY, so
     * which row wins is not fixed.
     */
    private HashMap<String, FormEntry> queryVariables(String groupGuid) {
        HashMap<String, FormEntry> variables = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = database.query("SF1GroupVariables", COLUMNS, "groupId = ?",
                    new String[]{groupGuid}, null, null, null);
            if (cursor!=null) {
                while (cursor.moveToNext()) {
                    FormEntry formEntry = new FormEntry(cursor);
                    variables.put(formEntry.getName(), formEntry);
                }
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }

        return variables;
    }

    /**
     * Runs without a callback, so the caller never learns whether the update touched a row.
     */
    public static void updateVariableInBackground(final GroupAccess groupAccess, final long rowId,
                                                  final ContentValues values) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                GroupVariableTable table = create(groupAccess);
                try {
                    table.updateVariable(rowId, values);
                } finally {
                    table.release();
                }
            }
        });
    }

    public boolean deleteVariable(long rowId) {
        // rowId is a long joined into the clause, so only a number can reach the SQL. The result
        // is true when at least one row was removed.
        return database.delete("SF1GroupVariables", "_id=" + rowId, null)>0;
    }

    public long insertVariable(ContentValues values) {
        return database.insert("SF1GroupVariables", null, values);
    }

    public boolean updateVariable(long rowId, ContentValues values) {
        // True only when exactly one row changed. An unknown row id gives false.
        return database.update("SF1GroupVariables", values, "_id=" + rowId, null)==1;
    }
}
