/*
 * SQLite helper for a separate database holding one table, pointers, with a single integer column
 * v. ensureOpen must be called before resetTable, queryPointers or insertPointers, because they
 * use the db field, which is null until then and again after close. resetTable drops and recreates
 * the table, emptying it before a new batch is inserted.
 */
package com.garvalio.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class FilePointerDb extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public FilePointerDb(Context context) {
        super(context, "filepointers.db", null, 1);
    }

    public void ensureOpen() {
        if ( db == null ){
            db = getWritableDatabase();
        }
    }

    public void resetTable() {
        db.execSQL("DROP TABLE IF EXISTS pointers");
        db.execSQL("create table pointers ( v integer );");

    }

    public Cursor queryPointers() {
        return db.query("pointers",new String[]{"v"},null,null,null,null,null);
    }

    @Override
    public void close(){
        if ( db != null ){
            db.close();
        }
        db = null;
    }

    /**
     * Inserts only the first validSet entries: validSet 3 stores pointers[0..2] even if the array
     * is longer. One compiled statement is rebound for each row, and if any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
     */
    public void insertPointers(long pointers[], int validSet) {

        try {
            db.beginTransaction();
            SQLiteStatement createTag = db.compileStatement("INSERT INTO pointers ( v ) VALUES ( ? )");
            try {
                for ( int i =0; i < validSet; i++ ){
                    createTag.bindLong(1, pointers[i]);
                    createTag.executeInsert();
                    createTag.clearBindings();
                }
                db.setTransactionSuccessful();
            } finally {
                createTag.close();
            }

        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table pointers ( v integer );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
