/*
 * Wraps one SQLite handle that a DatabaseHolder lends out, tagged with an id and label, and gives
 * it back to that owner on close.
 */
package com.garvalio.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvalio.database.DatabaseHolder;

import java.util.ArrayList;
import java.util.List;

public class DbSession {
    public String tag;
    public DatabaseHolder owner;
    public int id;
    private List<String> messages = new ArrayList<>();

    private SQLiteDatabase db;

    public DbSession(DatabaseHolder owner, SQLiteDatabase db, int i, String tag) {
        this.owner = owner;
        this.db = db;
        this.id = i;
        this.tag = tag;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * The first close releases the handle and clears owner and db, so getDb then returns null; a
     * later close only logs every tag recorded so far.
     */
    public synchronized void close(String tag) {
        if (owner == null) {
            Log.d("SF", System.identityHashCode(this) + " Ch.closeSqlDb on null ");
            messages.add(tag);
            for (String msg : messages) {
                Log.d("SF", "  " + msg);
            }
            return;
        }

        messages.add(tag);
        owner.releaseHandle(this, tag);
        owner = null;
        db = null;
    }
}
