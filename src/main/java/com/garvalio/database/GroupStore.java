/*
 * Manages rows of the SQLite "groups" table: it creates and upgrades the schema and reads and
 * writes each group's title, password and a JSON "data" column that holds an icon name and a
 * backup counter. Each static helper opens a GroupStore through create, runs one instance method
 * and calls release in a finally block. The instance methods use the inherited database field and
 * find rows by _sync_id. JSON changes are read-modify-write: getData parses the column or returns
 * an empty object, the caller changes keys, and saveData writes the whole string back.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.adapters.IconListAdapter;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupStore extends DatabaseAccessor
{
    /**
     * Single-column projections for queryString, which always reads column index 0 of the first
     * matching row.
     */
    private static String[] passwordColumns = new String[] { "password" };
    private static String[] titleColumns = new String[] { "title" };
    private static String[] dataColumns = new String[] { "data" };

    /**
     * Cursor readers depend on this order: index 1 is the sync id, 2 the title and 4 the data
     * column, as read by applyIcons, parseData, getIconResFromCursor and getDataBySyncId.
     */
    private static String[] allColumns = new String[] {
            "_id",
            "_sync_id",
            "title",
            "sort_order",
            "data",
            "password"
    };

    private GroupStore(SysAccess sysAccess)
    {
        super(sysAccess);
    }

    /**
     * Each step tests only fromVersion, so upgrading from version 4 runs both ALTERs, from 5 to 12
     * only the data column is added, and from 13 onward nothing runs.
     */
    static void addColumnsForVersion(SQLiteDatabase db, int fromVersion, int toVersion)
    {
        if (fromVersion <= 4)
        {
            db.execSQL("alter table groups add column sort_order integer");
        }

        if (fromVersion <= 12)
        {
            db.execSQL("alter table groups add column data text");
        }
    }

    /**
     * Replaces the entire data column with the serialized object and returns the string it wrote.
     */
    private String saveData(String syncId, JSONObject data)
    {
        ContentValues values = new ContentValues();
        String dataString = data.toString();
        values.put("data", dataString);
        updateBySyncId(syncId, values);
        return dataString;
    }

    public static void setPassword(GroupAccess group, String password)
    {
        GroupStore groupStore = GroupStore.create(group.sysAccess);
        try
        {
            groupStore.updatePasswordBySyncId(group.guid, password);
        }
        finally
        {
            groupStore.release();
        }
    }

    /**
     * Opens the store on the DatabaseManager source rather than on a group's own SysAccess.
     */
    public static void applyIconsByTitle(Map<String, String> groupRefs)
    {
        GroupStore store = create(DatabaseManager.getInstance().getSource());
        try
        {
            store.applyIcons(groupRefs);
        }
        finally
        {
            store.release();
        }
    }

    /**
     * Example: with the map {"Work" -> "ic_a"}, a row titled Work whose data is {} gets iconRes
     * "ic_a", and a row that already has an iconRes keeps it. Rows with empty or malformed data
     * also get the icon, because parseData returns null for them. setIconRes then starts from an
     * empty object, so malformed data is replaced by {"iconRes":...}.
     */
    private void applyIcons(Map<String, String> groupRefs)
    {
        Cursor cursor = null;
        try
        {
            cursor = queryAll();
            if (cursor == null)
            {
                return;
            }
            // Set the icon of each group whose title is mapped, unless it already has one
            while (cursor.moveToNext())
            {
                String title = cursor.getString(2);
                if (groupRefs.containsKey(title))
                {
                    String iconRes = groupRefs.get(title);
                    // A title mapped to an empty value is skipped, so it never clears an icon.
                    if (TextUtils.isEmpty(iconRes))
                    {
                        continue;
                    }
                    JSONObject data = parseData(cursor);
                    if (data != null)
                    {
                        if (TextUtils.isEmpty(readIconRes(data)))
                        {
                            String syncId = cursor.getString(1);
                            setIconRes(syncId, iconRes);
                        }
                    }
                    else
                    {
                        String syncId = cursor.getString(1);
                        setIconRes(syncId, iconRes);
                    }
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Fresh installs get sort_order and data here, so they match databases that
     * addColumnsForVersion upgraded.
     */
    static void createTable(SQLiteDatabase db)
    {
        db.execSQL(
                "create table groups ( _id integer primary key autoincrement, " +
                        "_sync_id text not null, " +
                        "_sync_state text, " +
                        "title text, " +
                        "password text, " +
                        "sort_order integer, " +
                        "data text );");
    }

    public static GroupStore create(SysAccess sysAccess)
    {
        return new GroupStore(sysAccess);
    }

    /**
     * Returns null, not an empty object, when the data column is empty or unparseable, so callers
     * can tell the two cases apart.
     */
    public static JSONObject parseData(Cursor cursor)
    {
        String groupString = cursor.getString(4);
        if (!TextUtils.isEmpty(groupString))
        {
            try
            {
                return new JSONObject(groupString);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only the first matching row is used. The cursor is closed as soon as the GroupAccess
     * constructor returns, so the constructor can read from it only during construction.
     */
    public static GroupAccess findGroup(SysAccess sysAccess, String syncId, String backupUrl, int backupMinutes)
    {
        GroupStore store = new GroupStore(sysAccess);
        Cursor cursor = null;
        try
        {
            cursor = store.queryBySyncId(syncId);
            if (cursor == null || !cursor.moveToNext())
            {
                return null;
            }
            return new GroupAccess(sysAccess, cursor, backupUrl, backupMinutes);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            store.release();
        }
    }

    public static String getPassword(GroupAccess group)
    {
        GroupStore groupStore = GroupStore.create(group.sysAccess);
        try
        {
            return groupStore.getPasswordBySyncId(group.guid);
        }
        finally
        {
            groupStore.release();
        }
    }

    /**
     * Falls back to ic_forms when the data is empty or malformed, has no icon name, or names an
     * icon that cannot be found.
     */
    public static int getIconResFromCursor(Cursor cursor)
    {
        String dataStr = cursor.getString(4);
        if (!TextUtils.isEmpty(dataStr))
        {
            try
            {
                JSONObject data = new JSONObject(dataStr);
                return iconResFromData(data);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return DrawableIds.ic_forms;
    }

    private static int iconResFromData(JSONObject data)
    {
        String iconName = readIconRes(data);
        if (!TextUtils.isEmpty(iconName))
        {
            int resId = IconListAdapter.findIconResource(iconName);
            // A negative result from findIconResource means the name is unknown, and the default
            // icon is used.
            if (resId > -1)
            {
                return resId;
            }
        }
        return DrawableIds.ic_forms;
    }

    /**
     * Returns null when the group has no stored iconRes.
     */
    public static String getIconRes(GroupAccess group)
    {
        GroupStore store = GroupStore.create(group.sysAccess);
        try
        {
            JSONObject data = store.getData(group.guid);
            return readIconRes(data);
        }
        finally
        {
            store.release();
        }
    }

    /**
     * Returns null when the key is absent.
     */
    private static String readIconRes(JSONObject data)
    {
        if (data.has("iconRes"))
        {
            try
            {
                return data.getString("iconRes");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Example: data {"groupBackupId":4} becomes {"groupBackupId":5}, and the whole JSON string is
     * returned. A missing key counts as 0, so the first call stores 1. Returns null if the put
     * fails.
     */
    public static String incrementBackupId(GroupAccess group)
    {
        GroupStore groupStore = GroupStore.create(group.sysAccess);
        try
        {
            JSONObject data = groupStore.getData(group.guid);
            int backupId = data.optInt("groupBackupId", 0);
            data.put("groupBackupId", backupId + 1);
            return groupStore.saveData(group.guid, data);
        }
        catch (JSONException e)
        {
            return null;
        }
        finally
        {
            groupStore.release();
        }
    }

    private String getTitleBySyncId(String syncId)
    {
        return queryString(syncId, titleColumns);
    }

    public static String getTitle(GroupAccess group)
    {
        GroupStore groupStore = GroupStore.create(group.sysAccess);
        try
        {
            return groupStore.getTitleBySyncId(group.guid);
        }
        finally
        {
            groupStore.release();
        }
    }

    /**
     * Gives the highest stored sort_order plus one, so a new group sorts last. For example, a
     * maximum of 7 gives 8, and an empty table gives 0.
     */
    private int nextSortOrder()
    {
        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery("SELECT sort_order from groups ORDER BY sort_order DESC LIMIT 1", null);

            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getInt(0) + 1;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return 0;
    }


    /**
     * Returns column 0 of the first row with this sync id, or null when no row matches.
     */
    private String queryString(String syncId, String[] columns)
    {
        Cursor cursor = null;
        try
        {
            String whereClause = "_sync_id = ? ";
            String[] whereArgs = new String[] { syncId };
            cursor = database.query("groups", columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getString(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Sorting by _id as well keeps the order stable when several rows share a sort_order.
     */
    public Cursor queryAll()
    {
        String orderBy = "sort_order ASC, _id ASC ";
        return database.query("groups", allColumns, null, null,null,null, orderBy);
    }

    public Cursor queryBySyncId(String guid)
    {
        String whereClause = "_sync_id = ? ";
        String[] whereArgs = new String[] { guid };
        return database.query("groups", allColumns, whereClause, whereArgs, null, null, null);
    }

    /**
     * Resolves the row's _id first and does nothing when the sync id is unknown, because
     * getIdBySyncId returns -1.
     */
    void updatePasswordBySyncId(String syncId, String password)
    {
        long groupId = getIdBySyncId(syncId);
        if (groupId != -1)
        {
            ContentValues values = new ContentValues();
            values.put("password", password);
            updateById(groupId, values);
        }
    }

    /**
     * getData returns the stored object when it parses, so any existing keys such as groupBackupId
     * are kept alongside the new icon.
     */
    public void setIconRes(String syncId, String iconRes)
    {
        JSONObject data = getData(syncId);
        try
        {
            data.put("iconRes", iconRes);
            saveData(syncId, data);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public boolean updateById(long id, ContentValues values)
    {
        // The id is a long, so it is concatenated directly instead of being passed as a bound
        // argument.
        String whereClause = "_id=" + id;
        int affected = database.update("groups", values, whereClause, null);
        return affected > 0;
    }

    public boolean updateBySyncId(String syncId, ContentValues values)
    {
        String whereClause = "_sync_id= ?";
        String[] whereArgs = new String[] { syncId };

        return database.update("groups", values, whereClause, whereArgs) > 0;
    }

    public boolean deleteBySyncId(String syncId)
    {
        int affected = database.delete("groups", "_sync_id= ?", new String[] { syncId });
        return affected > 0;
    }

    public JSONObject getData(String syncId)
    {
        String dataString = queryString(syncId, dataColumns);
        if (!TextUtils.isEmpty(dataString))
        {
            try
            {
                return new JSONObject(dataString);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * The -1 return marks an unknown sync id, and updatePasswordBySyncId checks for it.
     */
    public long getIdBySyncId(String syncId)
    {
        Cursor cursor = null;
        String whereClause = "_sync_id= ?";
        String[] whereArgs = new String[] { syncId };
        try
        {
            cursor = database.query("groups", DbUtils.ID_COLUMNS, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getLong(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return -1;
    }

    public String getPasswordBySyncId(String syncId)
    {
        return queryString(syncId, passwordColumns);
    }

    /**
     * Returns the raw, unparsed data string, or null when no row matches.
     */
    public String getDataBySyncId(String syncId)
    {
        Cursor cursor = null;
        try
        {
            cursor = queryBySyncId(syncId);
            if (cursor != null && cursor.moveToFirst())
            {
                return cursor.getString(4);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes into the caller's ContentValues, adding the sync id and the next sort order. An empty
     * syncId is replaced with a random UUID, and the id that was actually stored is returned.
     */
    public String insertGroup(ContentValues values, String syncId)
    {
        if (TextUtils.isEmpty(syncId))
        {
            syncId = UUID.randomUUID().toString();
        }
        values.put("_sync_id", syncId);
        values.put("sort_order", Integer.valueOf(nextSortOrder()));
        database.insert("groups", null, values);
        return syncId;
    }
}
