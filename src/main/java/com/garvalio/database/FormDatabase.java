/*
 * Opens the app's SQLite database at schema version 1 and builds its tables: forms, form items,
 * list sort, extras, layouts, processes and group variables. On upgrade it migrates the first
 * three tables, runs the create calls for the other four, then rebuilds the triggers. The two
 * triggers cascade deletes by _sync_id. Deleting a forms row removes its items, layouts, processes
 * and list sort rows, and deleting an item removes its extras.
 */
package com.garvalio.database;

import android.database.sqlite.SQLiteDatabase;

import com.garvalio.ApplicationHolder;

public class FormDatabase extends DbOpenHelper {
    public FormDatabase(String name) {
        super(ApplicationHolder.getApplication(), name, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FormStore.createFormsTable(db);
        FormItemsDao.createTable(db);
        ListSortStore.createTable(db);
        ExtrasStore.createTable(db);
        LayoutStore.createTable(db);
        ProcessTable.createTable(db);
        GroupVariableTable.createTable(db);
        // The triggers come last because each is attached to FormItems or forms, and those tables
        // must already exist when CREATE TRIGGER runs.
        createTriggers(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FormStore.upgradeFormsTable(db, oldVersion, newVersion);
        FormItemsDao.upgradeTable(db, oldVersion, newVersion);
        ListSortStore.upgradeColumns(db, oldVersion, newVersion);

        ExtrasStore.createTable(db);
        LayoutStore.createTable(db);
        ProcessTable.createTable(db);
        GroupVariableTable.createTable(db);

        dropTriggers(db);
    }

    // drops the cleanup triggers and creates them again
    private void dropTriggers(SQLiteDatabase db) {
        // Dropping first matters because createTriggers uses plain CREATE TRIGGER, which fails if
        // a trigger of that name already exists.
        db.execSQL("DROP TRIGGER IF EXISTS field_cleanup_delete");
        db.execSQL("DROP TRIGGER IF EXISTS forms_cleanup_delete");
        createTriggers(db);
    }

    /**
     * Child rows are matched on the deleted parent's _sync_id, not its _id. Each child table
     * therefore has to store the parent's sync id in its formid, formGuid or itemId column for the
     * cascade to reach it.
     */
    private void createTriggers(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER field_cleanup_delete "+
                "DELETE ON FormItems " +
                "BEGIN "+
                "DELETE FROM SF1Extras WHERE itemId = old._sync_id;" +
                "END");
        db.execSQL("CREATE TRIGGER forms_cleanup_delete "+
                "DELETE ON forms " +
                "BEGIN "+
                "DELETE FROM FormItems WHERE formid = old._sync_id;" +
                "DELETE FROM SF1Layouts WHERE formGuid = old._sync_id;" +
                "DELETE FROM SF1Processes WHERE formGuid = old._sync_id;" +
                "DELETE FROM listsort WHERE formid = old._sync_id;" +
                "END");
    }

}
