/*
 * Builds and migrates the SQLite schema for forms and their related tables. Each table's SQL comes
 * from its own store class, and delete triggers remove dependent rows. onCreate creates every
 * table and then the triggers. onUpgrade lets existing tables upgrade their own columns and
 * creates the tables that came after the old version.
 */
package com.garvalio.database;

import android.database.sqlite.SQLiteDatabase;

import com.garvalio.ApplicationHolder;

public class ListSortDatabaseHelper extends DbOpenHelper {
	
	public ListSortDatabaseHelper( String name ) {
		super( ApplicationHolder.getApplication(), name, 14 );
	}

	/**
	 * Deleting a form removes its FormItems, SF1Layouts, SF1Processes and listsort rows by the
	 * form's _sync_id. Removing those items fires the item trigger in turn, which deletes their
	 * SF1Extras rows. Deleting a group removes its SF1GroupVariables rows.
	 */
	private void createTriggers(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER field_cleanup_delete DELETE ON FormItems" +
				" BEGIN DELETE FROM SF1Extras WHERE itemId = old._sync_id;" +
				"END");

		db.execSQL("CREATE TRIGGER forms_cleanup_delete DELETE ON forms" +
				" BEGIN DELETE FROM FormItems WHERE formid = old._sync_id;" +
				"DELETE FROM SF1Layouts WHERE formGuid = old._sync_id;" +
				"DELETE FROM SF1Processes WHERE formGuid = old._sync_id;" +
				"DELETE FROM listsort WHERE formid = old._sync_id;" +
				"END");

		db.execSQL("CREATE TRIGGER group_cleanup_delete DELETE ON groups" +
				" BEGIN DELETE FROM SF1GroupVariables WHERE groupId = old._sync_id;" +
				"END");
	}

	// Drops the cleanup triggers and creates them again.
	private void dropTriggers(SQLiteDatabase db) {
		db.execSQL("DROP TRIGGER IF EXISTS field_cleanup_delete");
		db.execSQL("DROP TRIGGER IF EXISTS forms_cleanup_delete");
		db.execSQL("DROP TRIGGER IF EXISTS group_cleanup_delete");

		createTriggers(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		FormStore.createFormsTable(db);
		FormItemsDao.createTable(db);
		GroupStore.createTable(db);
		ListSortStore.createTable(db);
		ExtrasStore.createTable(db);
		LayoutStore.createTable(db);
		ProcessTable.createTable(db);
		GroupVariableTable.createTable(db);
		ScreenSizeDao.createTable(db);

		// Triggers come last because each is declared on a table that must already exist.
		createTriggers(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		FormStore.upgradeFormsTable(db, oldVersion, newVersion);
		FormItemsDao.upgradeTable(db, oldVersion, newVersion);
		GroupStore.addColumnsForVersion(db, oldVersion, newVersion);
		ListSortStore.upgradeColumns(db, oldVersion, newVersion);
		// A table that did not exist at the old version is created whole; otherwise it gets its
		// own column upgrade. Example: from version 9, the ProcessTable, GroupVariableTable and
		// ScreenSizeDao tables are created, while ExtrasStore and LayoutStore are upgraded in
		// place.
		if ( oldVersion < 8 ) {
			ExtrasStore.createTable(db);
		} else
			ExtrasStore.upgrade( db, oldVersion, newVersion );

		if (oldVersion < 9) {
			LayoutStore.createTable( db );
		} else
			LayoutStore.upgrade( db, oldVersion, newVersion );

		if (oldVersion < 10) {
			ProcessTable.createTable(db);
		} else
			ProcessTable.migrateColumns( db, oldVersion, newVersion );

		// The triggers are rebuilt after the group variables table is created, so databases older
		// than 13 get the group cleanup trigger. From 13 on, the triggers are left as they are.
		if (oldVersion < 13) {
			GroupVariableTable.createTable(db);
			dropTriggers(db);
		} else
			GroupVariableTable.upgradeSchema( db, oldVersion, newVersion );

		if (oldVersion < 14) {
			ScreenSizeDao.createTable(db);
		} else
			ScreenSizeDao.onUpgrade(db, oldVersion, newVersion);
	}
}
