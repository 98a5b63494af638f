package com.garvalio.database;

import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.DbSession;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;

import java.io.Closeable;

public class DatabaseAccessor implements Closeable {
    protected SQLiteDatabase database;
    private DbSession handle;

    protected DatabaseAccessor(SysAccess sysAccess) {
        handle = DatabaseManager.getInstance().holderForSource(sysAccess).acquireHandle(getClass().getSimpleName());
        database = handle.getDb();
    }

    protected DatabaseAccessor(GroupAccess query) {
        handle = DatabaseManager.getInstance().holderForQuery(query).acquireHandle(getClass().getSimpleName());
        database = handle.getDb();
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Only acts if the connection has closed: reset drops and closes the helper, then a fresh
     * handle is taken.
     */
    public void reopen(VersionedDatabaseHolder holder) {
        if (!database.isOpen()) {
            holder.reset();
            handle = holder.acquireHandle(getClass().getSimpleName());
            database = handle.getDb();
        }
    }

    public void release() {
        handle.close(getClass().getSimpleName());
        database = null;
    }

    @Override
    public void close() {
        release();
    }

    /**
     * Commits only if markTransactionSuccessful() was called since beginTransaction(); otherwise
     * it rolls back.
     */
    public void endTransaction() {
        database.endTransaction();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }
}
