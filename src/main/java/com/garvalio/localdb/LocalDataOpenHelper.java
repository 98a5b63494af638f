package com.garvalio.localdb;

import android.database.sqlite.SQLiteDatabase;

import com.garvalio.ApplicationHolder;
import com.garvalio.database.DbOpenHelper;

public class LocalDataOpenHelper extends DbOpenHelper {

    @Override
    public void onCreate(SQLiteDatabase db) {
        LocalReportsDao.createTable(db);
    }

    /**
     * Empty while VERSION is 1; raising VERSION without adding steps here leaves existing tables
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public LocalDataOpenHelper(String dbPath) {
        super(ApplicationHolder.getApplication(), dbPath, VERSION);
    }
    private final static int VERSION = 1;
}
