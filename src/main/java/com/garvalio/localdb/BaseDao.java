package com.garvalio.localdb;

import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.DbSession;

public class BaseDao {
    protected SQLiteDatabase database;
    private DbSession handle;

    /**
     * Each DAO holds one counted connection tagged with its class name; call close() exactly once.
     */
    protected BaseDao(LocalDataStore store) {
        handle = store.acquireHandle(getClass().getSimpleName());
        database = handle.getDb();
    }

    public void close() {
        handle.close(getClass().getSimpleName());
        database = null;
    }
}
