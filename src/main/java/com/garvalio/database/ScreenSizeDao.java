/*
 * Reads and writes rows of the SF1ScreenSizes SQLite table, each read row becoming a ScreenSize
 * built from the cursor. Static helpers create the table and open a DAO over the shared source
 * from DatabaseManager, and getAll pairs open with release so callers need not. Every query
 * returns rows ordered by sort_order, and reorder walks that ordered cursor to renumber the other
 * rows around one row moved to a chosen slot.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.SysAccess;
import com.garvalio.form.layout.ScreenSize;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScreenSizeDao extends DatabaseAccessor {
    /**
     * Projection order matters: reorder reads _id at index 0 and sort_order at index 9, and
     * _sync_state exists in the table but is never read.
     */
    public final static String[] COLUMNS = {
            "_id",
            "_sync_id",
            "title",
            "key",
            "description",
            "width",
            "height",
            "density",
            "flags",
            "sort_order"
    };
    public ScreenSizeDao(SysAccess source) {
        super(source);
    }

    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    static void createTable(SQLiteDatabase database) {
        database.execSQL("create table SF1ScreenSizes ( _id integer primary key autoincrement, _sync_id text not null, _sync_state text, title text not null, key text not null," +
                "description text,width integer, height integer, density real, sort_order integer, flags integer );");
    }
    public static ScreenSizeDao open() {
        return new ScreenSizeDao(DatabaseManager.getInstance().getSource());
    }
    private Cursor queryAll() {
        return database.query("SF1ScreenSizes",
                COLUMNS, null, null, null, null, "sort_order ASC");
    }
    public static List<ScreenSize> getAll() {
        ScreenSizeDao _this = open();
        try {
            return _this.readAll();
        } finally {
            _this.release();
        }
    }

    /**
     * Rows without a _sync_id get a random UUID, since that column is not null; the passed values
     * are modified in place, and the result is the new row id from SQLiteDatabase.insert, or -1 on
     * failure.
     */
    public long insert(ContentValues values) {
        if (!values.containsKey("_sync_id"))
            values.put("_sync_id", UUID.randomUUID().toString());
        return database.insert("SF1ScreenSizes", null, values);
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows; the cursor is
     * closed even if building a ScreenSize throws.
     */
    public List<ScreenSize> readAll() {
        List<ScreenSize> list = null;
        Cursor c = null;

        try {
            c = queryAll();
            if (c != null) {
                while (c.moveToNext()) {
                    if (list == null)
                        list = new ArrayList<ScreenSize>();

                    list.add(new ScreenSize(c));
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
        return list;
    }

    /**
     * Moves row id to slot order (clamped to at least 1) and renumbers the rest from 1 upward,
     * skipping the slot given to the moved row. Example: A=1, B=2, C=3 with C moved to 1 gives
     * A=2, B=3, C=1.
     */
    public void reorder(long id, int order) {
        ContentValues values = new ContentValues();
        Cursor c = null;
        try {
            c = queryAll();
            if (c != null) {
                int pos = 1;
                if (order < 1)
                    order = 1;
                while (c.moveToNext()) {
                    long _id = c.getLong(0);
                    if (_id == id) {
                        values.clear();
                        values.put("sort_order", order);
                        update(id, values);
                    } else {
                        int sort_order = c.getInt(9);
                        // When this row already holds the requested slot and the counter has
                        // reached it, the counter steps past, so the row is moved off that slot.
                        if (sort_order == order && pos == order)
                            ++pos;
                        if (pos != sort_order) {
                            values.clear();
                            values.put("sort_order", pos);
                            update(_id, values);
                        }
                        ++pos;
                    }
                    if (pos == order) {
                        ++pos;
                    }
                }
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * True only when exactly one row changed, so an unknown id gives false.
     */
    public boolean update(long id, ContentValues values) {
        return database.update("SF1ScreenSizes", values, "_id=" + id, null) == 1;
    }

}
