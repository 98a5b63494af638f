/*
 * Stores binary extras for items in the SQLite table SF1Extras, keyed by an item id and a type
 * string, and turns image extras to and from JSON text for import and XML export. Each static
 * helper creates a store over the given GroupAccess, runs one private query or write, and releases
 * the store in a finally block, so callers never hold an instance. Export reads the first
 * "imageBlob" row for an item, encodes it as text inside a JSON object and writes it as a colExtra
 * element. Import parses that same JSON shape from a "colExtra" map entry, decodes it and inserts
 * a new row.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.common.BinaryTextCodec;
import com.garvalio.data.GroupAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class ExtrasStore extends DatabaseAccessor {

    /**
     * Column order matters: callers read the row id with getLong(0), so _id must stay first.
     */
    private static final String[] extraColumns = { "_id", "_sync_id", "_sync_state", "type", "itemId" };
    /**
     * Asks SQLite only for the stored value's byte length, so the size is known before the blob
     * itself is read.
     */
    private static final String[] blobSizeColumns = { "LENGTH(value) AS blobSize" };

    private ExtrasStore(GroupAccess groupAccess) {
        super(groupAccess);
    }

    public static ExtrasStore newInstance(GroupAccess groupAccess) {
        return new ExtrasStore(groupAccess);
    }

    /**
     * Returns the open cursor to the caller, who must close it; rows come back in no defined
     * order.
     */
    public Cursor queryByItem(String itemId, String type) {
        return database.query("SF1Extras", extraColumns,
                "itemId = ? AND type = ?", new String[] { itemId, type }, null, null, null);
    }

    /**
     * Looks up the value's length first and hands the id and that length to DbUtils.readBlob.
     * Returns null when no row has that id or the value is NULL, because LENGTH(NULL) is NULL and
     * isNull(0) then stops the read.
     */
    private byte[] loadValue(long id) {
        Cursor c = null;
        try {
            c = database.query("SF1Extras", blobSizeColumns, "_id = " + id, null, null, null, null);
            if ((c != null) && c.moveToFirst() && !c.isNull(0)) {
                return DbUtils.readBlob(database, "SF1Extras", "value", id, c.getInt(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * An id of -1 means no row exists yet. With id -1 and null data nothing is written and -1
     * comes back. With id -1 and data a row is inserted and its new id is returned, or -1 if
     * SQLite's insert fails. Any other id updates that row in place and returns the same id.
     */
    private long upsert(long extraId, String itemId, String type, byte[] data) {
        if (extraId != -1 || data != null) {
            ContentValues values = new ContentValues();
            values.put("itemId", itemId);
            values.put("type", type);
            DbUtils.putBlobOrNull(values, "value", data);

            if (extraId == -1) {
                extraId = insert(values);
            } else {
                update(extraId, values);
            }
        }
        return extraId;
    }

    /**
     * Only the first matching row is used when an item has several image extras. Returns null when
     * there is no row, no value, or the JSON put fails.
     */
    private JSONObject getImageJson(String itemId) {
        Cursor itemCursor = null;
        try {
            itemCursor = queryByItem(itemId, "imageBlob");
            if ((itemCursor != null) && itemCursor.moveToFirst()) {
                byte[] blob = loadValue(itemCursor.getLong(0));
                if (blob != null){
                    try {
                        JSONObject json = new JSONObject();
                        json.put("imageBlob", BinaryTextCodec.encode(blob));
                        return json;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the _id of the first row for the item and type, or -1 when none exists, matching the
     * -1 convention that upsert treats as "insert".
     */
    private long findIdByItem(String itemId, String type) {
        Cursor itemCursor = null;
        try {
            itemCursor = queryByItem(itemId, type);
            if ((itemCursor != null) && itemCursor.moveToFirst()) {
                return itemCursor.getLong(0);
            }
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
        }
        return -1;
    }

    public static byte[] getBlob(GroupAccess groupAccess, long extraId) {
        ExtrasStore extras = newInstance(groupAccess);
        try {
            return extras.loadValue(extraId);
        } finally {
            extras.release();
        }
    }

    public static long findId(GroupAccess groupAccess, String itemId, String type) {
        ExtrasStore extras = newInstance(groupAccess);
        try {
            return extras.findIdByItem(itemId, type);
        } finally {
            extras.release();
        }
    }

    public static long save(GroupAccess groupAccess, long extraId, String itemId, String type, byte[] data) {
        ExtrasStore extras = newInstance(groupAccess);
        try {
            return extras.upsert(extraId, itemId, type, data);
        } finally {
            extras.release();
        }
    }

    /**
     * Expects item to hold a "colExtra" entry whose JSON has an "imageBlob" text field, the shape
     * writeItemXml produces. Missing or empty text is skipped. Parse and decode failures are
     * printed and swallowed, so the caller carries on without the image.
     */
    public static void importImage(GroupAccess groupAccess, long entryId, HashMap<String, String> item) {
        String extrasJson = item.get("colExtra");
        if (!TextUtils.isEmpty(extrasJson)) {
            try {
                JSONObject json = new JSONObject(extrasJson);
                String imageText = json.optString("imageBlob");
                if (!TextUtils.isEmpty(imageText)) {
                    // The extra is keyed by the entry's sync id rather than its row id, so this
                    // makes sure one exists first.
                    String itemId = FormItemsDao.ensureSyncId(groupAccess, entryId);
                    // Passing -1 makes upsert insert a new row; an existing image row for the item
                    // is not looked up or replaced.
                    save(groupAccess, -1, itemId, "imageBlob", BinaryTextCodec.decode(imageText));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeXml(GroupAccess groupAccess, String itemId, XmlSerializer serializer) {
        ExtrasStore extras = newInstance(groupAccess);
        try {
            extras.writeItemXml(itemId, serializer);
        } finally {
            extras.release();
        }
    }

    /**
     * _sync_id is NOT NULL in the schema, so a random UUID is filled in when the caller did not
     * set one.
     */
    public long insert(ContentValues values) {
        if(!values.containsKey("_sync_id")) {
            values.put("_sync_id", UUID.randomUUID().toString());
        }
        return database.insert("SF1Extras", null, values);
    }

    public boolean update(long extraId, ContentValues values) {
        // True when at least one row changed; false when no row has that id.
        return database.update("SF1Extras", values, "_id=" + extraId, null) > 0;
    }

    /**
     * Writes nothing when the item has no stored image. Serializer errors are printed and
     * swallowed rather than passed to the caller.
     */
    public void writeItemXml(String itemId, XmlSerializer serializer) {
        JSONObject extrasJson = getImageJson(itemId);
        if (extrasJson != null) {
            try {
                serializer.startTag(null, "colExtra");
                serializer.attribute(null, "name", "colExtra");
                serializer.text(extrasJson.toString());
                serializer.endTag(null, "colExtra");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table SF1Extras ( ");
        sb.append("_id integer primary key autoincrement, ");
        sb.append("_sync_id text not null, ");
        sb.append("_sync_state text, ");
        sb.append("itemId text not null, ");
        sb.append("type text not null, ");
        // The value column is declared text but receives raw bytes; SQLite's dynamic typing keeps
        // a blob put into it as a blob.
        sb.append("value text );");
        db.execSQL(sb.toString());
    }

    @SuppressWarnings("UnusedParameters")
    static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to migrate for this table.
    }
}
