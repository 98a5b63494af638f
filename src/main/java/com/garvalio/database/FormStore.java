/*
 * Keeps the "forms" registry table, with one row per form. Each row holds the form's sync id,
 * title and group, the name of its own SQLite table, an entry count, sort positions, an int of
 * FormFlag bits, and a JSON "data" text with the icon name, favorite password hash and event
 * commands. Most public static methods open a FormStore on a SysAccess or GroupAccess, do one
 * lookup or update, and release the store in a finally block, so callers never hold a store open.
 * Creating a form inserts its row first, then creates its table and writes the chosen table name
 * back to the row. Deleting reads the table name before the row goes. Flags are read and changed
 * as whole ints through FormFlag, and the data JSON is parsed, edited and written back as one
 * string.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.DrawableIds;
import com.garvalio.adapters.IconListAdapter;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.dialogs2.CreatePasswordDlg;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.form.items.LinkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class FormStore extends DatabaseAccessor {

    /**
     * Cursors built from this array are read by position elsewhere in the class: index 0 is _id, 5
     * is dbname, 9 is flags and 11 is data. Adding or reordering columns shifts every such read.
     */
    private static final String[] ALL_COLUMNS = new String[]{"_id", "_sync_id", "_sync_state",
    		"title",  "groupid", "dbname", "entries", "last_sort",
    		"sort_order", "flags", "front_order", "data"};
    
    /**
     * Layout for querySummaryBySyncId; getIdBySyncId depends on _id staying first.
     */
    private static final String[] SUMMARY_COLUMNS = new String[]{
            "_id", "groupid", "title", "dbname", "entries", "last_sort"
    };

    private static String[] DBNAME_COLUMN = new String[]{"dbname"};
    private static String[] GROUPID_COLUMN = new String[]{"groupid"};
    private static String[] TITLE_COLUMN = new String[]{"title"};
    private static String[] DATA_COLUMN = new String[]{"data"};
    private static String[] FLAGS_COLUMN = new String[] { "flags" };

    /**
     * Resolver passed to LinkUtils.relinkObject. It turns a sync id into the form's table name,
     * and each lookup opens and releases its own store through lookupDbName.
     */
    private static LinkUtils.FormResolver FORM_NAME_RESOLVER = new LinkUtils.FormResolver() {
        @Override
        public String lookupFormDb(GroupAccess groupAccess, String s) {
            return lookupDbName(groupAccess, s);
        }
    };

    /**
     * setLaunchModeAsync stores the chosen mode as the FLAG_SHOW_FORM bit: LAUNCH_FORM sets it and
     * LAUNCH_LIST clears it.
     */
    public enum LaunchMode {
        LAUNCH_FORM(true),
        LAUNCH_LIST(false);

        private final boolean launchForm;

        LaunchMode(boolean launchForm) {
            this.launchForm = launchForm;
        }

        public boolean isLaunchForm() {
            return launchForm;
        }
    }

    public static LinkUtils.FormResolver getNameResolver() {
        return FORM_NAME_RESOLVER;
    }

    /**
     * Returns the form's table name, or null when no row has this sync id.
     */
    public static String lookupDbName(GroupAccess groupAccess, String syncId) {
        FormStore store = new FormStore(groupAccess);
        try {
            return store.getDbName(syncId);
        } finally {
            store.release();
        }
    }

    /**
     * Gives the row a fresh random sync id and returns it. The form's table name and contents stay
     * as they are, but lookups by the old sync id no longer find the row.
     */
    public String regenerateSyncId(long id) {
        String newSyncId = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("_sync_id", newSyncId);

        updateById(id, values);

        return newSyncId;
    }

    public static void applyIconsByName(SysAccess sysAccess, Map<String, String> iconMap) {
        FormStore store = new FormStore(sysAccess);
        try {
            store.applyIconsByName(iconMap);
        } finally {
            store.release();
        }
    }

    /**
     * Fills in icons in bulk for forms found in iconMap with a non-empty icon name. An icon is
     * written only when the form has no usable data JSON or its data has no icon yet, so icons
     * that were already chosen are kept.
     */
    private void applyIconsByName(Map<String, String> iconMap) {
        Cursor cursor = null;

        try {
            cursor = queryAllForms();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String dbname = cursor.getString(1);
                    if (iconMap.containsKey(dbname)) {
                        String resourceName = iconMap.get(dbname);
                        if (!TextUtils.isEmpty(resourceName)) {
                            JSONObject dataJson = readDataJson(cursor);
                            if (dataJson != null) {
                                String oldIcon = readIconRes(dataJson);
                                if (TextUtils.isEmpty(oldIcon)) {
                                    setIconResById(cursor.getLong(0), resourceName);
                                }
                            } else {
                                setIconResById(cursor.getLong(0), resourceName);
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null ) cursor.close();
        }
    }

    /**
     * Parses the data text at index 11 of an ALL_COLUMNS cursor. It returns null for empty or
     * malformed data and prints the parse error rather than throwing.
     */
    private static JSONObject readDataJson(Cursor cursor) {
        JSONObject results = null;

        String dataStr = cursor.getString(11); // data
        if (!TextUtils.isEmpty(dataStr)) {
            try {
                results = new JSONObject(dataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Returns null when the object is null or has no iconRes key.
     */
    public static String readIconRes(JSONObject jsonObject) {
        String results = null;

        if (jsonObject != null && jsonObject.has("iconRes")) {
            try {
                results = jsonObject.getString("iconRes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }


    /**
     * Inserts only the registry row; the form's table is not created here. The table name comes
     * from SailUtils.toSafeName on the title and is made unique against tables that already exist.
     * Entries start at 0, and sort_order places the form after the group's last one.
     */
    public String addForm(String title, String syncId, String groupId) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("groupid", groupId);
        values.put("_sync_id", syncId);
        String dbName = uniqueTableName(database, SailUtils.toSafeName(title, new StringBuilder()));
        values.put("dbname", dbName);
        values.put("entries", 0);
        values.put("sort_order", nextSortOrder(groupId));

        database.insert("forms", null, values);

        return dbName;
    }

    public static boolean hasLaunchCmdsFlag(int flags) {
        return FormFlag.FLAG_LAUNCH_CMDS.isSet(flags);
    }

    /**
     * Overloads that take a FormAccess or a sync id read the flags from the database through a
     * short-lived store. A form with no row yields 0, so each such check is false.
     */
    public static boolean hasLaunchCmdsFlag(FormAccess formAccess) {
        return hasLaunchCmdsFlag(getFlags(formAccess));
    }

    public static boolean hasFavoritePwFlag(int flags) {
        return FormFlag.FLAG_FAVORTIE_PW.isSet(flags);
    }

    public static boolean hasFavoritePwFlag(FormAccess access) {
        return hasFavoritePwFlag(getFlags(access));
    }

    public static boolean hasShortcutPwFlag(int flags) {
        return FormFlag.FLAG_SHORTCUT_PW.isSet(flags);
    }

    public static boolean hasShortcutPwFlag(FormAccess access) {
        return hasShortcutPwFlag(getFlags(access));
    }

    public static boolean hasFrontPageFlag(int flags) {
        return FormFlag.FLAG_FRONT_PAGE.isSet(flags);
    }

    public static boolean hasFrontPageFlag(GroupAccess groupAccess, String syncId) {
        return hasFrontPageFlag(getFlags(groupAccess, syncId));
    }

    public static boolean hasShowFormFlag(FormAccess formAccess) {
        return hasShowFormFlag(getFlags(formAccess));
    }

    public static boolean hasShortcutPwFlag(GroupAccess groupAccess, String syncId) {
        return hasShortcutPwFlag(getFlags(groupAccess, syncId));
    }

    public static boolean hasShowFormFlag(int flags) {
        return FormFlag.FLAG_SHOW_FORM.isSet(flags);
    }

    public static boolean hasProFormFlag(int flags) {
        return FormFlag.FLAG_PRO_FORM.isSet(flags);
    }

    /**
     * Looks up the form by its sync id within the access's group. A missing row or an empty sync
     * id gives allFlagsMask(), which is 0.
     */
    public static int getFlags(FormAccess formAccess) {
        FormStore store = new FormStore(formAccess.groupAccess);
        try {
            return store.getFlagsBySyncId(formAccess.formAccess);
        } finally {
            store.release();
        }
    }

    public static int getFlags(GroupAccess groupAccess, String syncId) {
        FormStore store = new FormStore(groupAccess);
        try {
            return store.getFlagsBySyncId(syncId);
        } finally {
            store.release();
        }
    }


    /**
     * Starts from 0 and applies each flag's default. Every FormFlag is declared with setOn false,
     * so each step clears its bit and the result is 0.
     */
    public static int allFlagsMask() {
        int results = 0;

        for (FormFlag flag : FormFlag.values()) {
            results = flag.applyDefault(results);
        }

        return results;
    }

    /**
     * The with... methods only compute a value and write nothing. Each returns flags with one bit
     * set or cleared; for example, withProForm(false, 0x05) clears 0x04 and returns 0x01.
     */
    public static int withProForm(boolean proForm, int flags) {
        return FormFlag.FLAG_PRO_FORM.setBit(proForm, flags);
    }

    public static int withShowForm(boolean showForm, int flags) {
        return FormFlag.FLAG_SHOW_FORM.setBit(showForm, flags);
    }

    public static int withFavoritePw(boolean favoritePw, int flags) {
        return FormFlag.FLAG_FAVORTIE_PW.setBit(favoritePw, flags);
    }

    public static int withShortcutPw(boolean shortcutPw, int flags) {
        return FormFlag.FLAG_SHORTCUT_PW.setBit(shortcutPw, flags);
    }

    public static int withLaunchCmds(boolean launchCmds, int flags) {
        return FormFlag.FLAG_LAUNCH_CMDS.setBit(launchCmds, flags);
    }

    public static int withFrontPage(boolean frontPage, int flags) {
        return FormFlag.FLAG_FRONT_PAGE.setBit(frontPage, flags);
    }

    /**
     * For each form in the group it first drops the form's own table, then deletes the registry
     * row by _id. Both values are read by index from queryByGroupId's two-column cursor.
     */
    public static void deleteGroupForms(GroupAccess groupAccess) {
        Cursor cursor = null;
        FormStore store = new FormStore(groupAccess);
        try {
            cursor = store.queryByGroupId(groupAccess.guid);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String dbName = cursor.getString(1);
                    store.dropTable(dbName);

                    store.deleteById(cursor.getInt(0)); // _id
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            store.release();
        }
    }

    /**
     * The name is wrapped in single quotes, and IF EXISTS makes dropping a missing table do
     * nothing.
     */
    private void dropTable(String tableName) {
        database.execSQL("DROP TABLE IF EXISTS '" + tableName + "'");
    }
    
    /**
     * Builds the registry at its newest layout. The column order must match ALL_COLUMNS, since
     * cursors are read by index.
     */
    static void createFormsTable(SQLiteDatabase database) {
		 String cmd = "create table forms ( " +
				 "_id integer primary key autoincrement, " +
	              "_sync_id text not null, " +
	              "_sync_state text, " +
	              "title text, " +
	              "groupid text, " +
	              "dbname text, " +
	              "entries integer, " +
	              "last_sort text, " +
	              "sort_order integer, " +
	              "flags integer, " +
	              "front_order integer, " +
	              "data text" +
	    		  ");";
		 database.execSQL(cmd);
	 }

    /**
     * The steps are cumulative: each runs for every old version at or below its threshold. From
     * version 5 the first step is skipped, and flags, front_order and data are added. From version
     * 4 all four columns are added.
     */
    static void upgradeFormsTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion <= 4) {
            database.execSQL("alter table forms add column sort_order integer");
        }
        if (oldVersion <= 6) {
            database.execSQL("alter table forms add column flags integer");
            database.execSQL("alter table forms add column front_order integer");
        }
        if (oldVersion <= 12) {
            database.execSQL("alter table forms add column data text");
        }
    }
    
    /**
     * The table name is read before the row is deleted, because once the row is gone getDbName
     * returns null.
     */
    public static void deleteForm(GroupAccess groupAccess, String syncId) {
        FormStore store = new FormStore(groupAccess);
        try {
            String dbName = store.getDbName(syncId);
            store.deleteBySyncId(syncId);
            store.dropTable(dbName);
        } finally {
            store.release();
        }
    }

    /**
     * Nothing is queried until subscription; the query then runs on the computation scheduler. Two
     * ProgressEvents go to the emitter before any item, the first carrying the cursor's size. Then
     * the items of a CursorIterable over all forms are emitted in title order. The store is
     * released when the stream completes or errors.
     */
    public static Observable<Cursor> loadFormsAsync(SysAccess sysAccess, final BehaviorSubject<ProgressEvent> emitter) {
        final FormStore store = new FormStore(sysAccess);

        return Observable.defer(() -> {
                    CursorIterable cursor = new CursorIterable(store.queryAllForms());

                    emitter.onNext(new ProgressEvent(5, cursor.size()));
                    emitter.onNext(new ProgressEvent(3, 0));

                    return Observable.from(cursor);
                })
                .subscribeOn(Schedulers.computation())
                .doOnTerminate(() -> store.release());
    }

    public static void createPassword(Context context, FormAccess formAccess,
            EnterPasswordDlg.OnPasswordEnteredListener passwordEnteredListener) {
        // Forwards the form's group and sync id.
        FormStore.showCreatePassword(context, formAccess.groupAccess, formAccess.formAccess, passwordEnteredListener);
    }

    /**
     * When a password is created, its hash is saved through updateFavoritePw with setFlag true
     * before the listener hears true. When creation is cancelled or fails, the listener hears
     * false and nothing is saved.
     */
    public static void showCreatePassword(Context context, final GroupAccess groupAccess, final  String syncId,
            final EnterPasswordDlg.OnPasswordEnteredListener passwordEnteredListener) {
        CreatePasswordDlg passwordDlg = new CreatePasswordDlg(context, new CreatePasswordDlg.OnPasswordCreatedListener() {
            @Override
            public void onResult(boolean created, String hash) {
                if (created) {
                    updateFavoritePw(groupAccess, syncId, true, hash);
                    passwordEnteredListener.onResult(true);
                } else {
                    passwordEnteredListener.onResult(false);
                }
            }
        });

        passwordDlg.show();
    }

    /**
     * Returns null both when no row has the sync id and when loading throws
     * IllegalArgumentException.
     */
    public static FormDb openForm(GroupAccess groupAccess, String syncId) {
        FormStore store = new FormStore(groupAccess);
        FormDb results = null;
        try {
            results = store.loadForm(groupAccess, syncId);
        } catch (IllegalArgumentException e) {
            // treated as not found
        } finally {
            store.release();
        }
        return results;
    }

    /**
     * Returns null when the form is missing or its data is empty. It returns an empty string when
     * the data has no favPwHash, because getDataString uses optString.
     */
    public static String getFavoritePwHash(FormAccess formAccess) {
        FormStore store = new FormStore(formAccess.groupAccess);
        try {
            return store.getDataString(formAccess.formAccess, "favPwHash");
        } finally {
            store.release();
        }
    }

    public static void updateFavoritePw(FormAccess formAccess, boolean setFlag, String hash) {
        updateFavoritePw(formAccess.groupAccess, formAccess.formAccess, setFlag, hash);
    }

    /**
     * Reads the whole row, updates favPwHash in the data JSON and changes the flags, then writes
     * both in one update. When no row matches the sync id, nothing is written.
     */
    public static void updateFavoritePw(GroupAccess groupAccess, String syncId, boolean setFlag, String hash) {
        Cursor cursor = null;
        JSONObject dataJson = null;
        FormStore store = new FormStore(groupAccess);
        try {
            cursor = store.queryAllColumnsBySyncId(syncId);
            if (cursor != null && cursor.moveToFirst()) {
                String formData = cursor.getString(11); // data

                if (!TextUtils.isEmpty(formData)) {
                    try {
                        dataJson = new JSONObject(formData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A new object is made only when there is a hash to store. Clearing the hash on a
                // form with empty or malformed data therefore leaves the data text untouched.
                if (dataJson == null && hash != null) {
                    dataJson = new JSONObject();
                }

                // With a null hash, JSONObject.put removes the favPwHash key instead of storing
                // null.
                if (dataJson != null) {
                    try {
                        dataJson.put("favPwHash", hash);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                int flags = cursor.getInt(9); // flags
                flags = FormFlag.FLAG_FRONT_PAGE.setBit(setFlag, flags);
                ContentValues values = new ContentValues();
                values.put("flags", flags);
                // Data is written only when there is JSON to write; otherwise only flags change.
                if (dataJson != null) {
                    values.put("data", dataJson.toString());
                }

                store.updateBySyncId(syncId, values);
            }
        } finally {
            if (cursor != null) cursor.close();
            store.release();
        }
    }

    /**
     * Never returns null. A missing row, empty data and malformed data all give a new empty
     * JSONObject, so callers can add keys directly, and saving that object replaces whatever text
     * was stored.
     */
    private JSONObject getDataJsonBySyncId(String syncId) {
        String dataStr = getColumnBySyncId(syncId, DATA_COLUMN);
        JSONObject results = null;
        if (!TextUtils.isEmpty((dataStr))) {
            try {
                results = new JSONObject(dataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return (results != null) ? results : new JSONObject();
    }

    /**
     * Same as getDataJsonBySyncId, but the row is found by _id.
     */
    private JSONObject getDataJson(long id) {
        String dataStr = getColumnById(id, DATA_COLUMN);
        JSONObject results = null;
        if (!TextUtils.isEmpty((dataStr))) {
            try {
                results = new JSONObject(dataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return (results != null) ? results : new JSONObject();
    }

    public static JSONObject getDataJson(FormAccess formAccess) {
        FormStore store = new FormStore(formAccess.groupAccess);
        try {
            return store.getDataJsonBySyncId(formAccess.formAccess);
        } finally {
            store.release();
        }
    }

    /**
     * Writes the whole object as the data text, so any key missing from data is dropped from the
     * row.
     */
    private void saveDataJson(long id, JSONObject data) {
        ContentValues values = new ContentValues();
        values.put("data", data.toString());
        updateById(id, values);
    }

    /**
     * Replaces the entire data text. Callers should start from getDataJson to keep keys they do
     * not change.
     */
    public static void saveDataJson(FormAccess formAccess, JSONObject data) {
        FormStore store = new FormStore(formAccess.groupAccess);
        try {
            ContentValues values = new ContentValues();
            values.put("data", data.toString());
            store.updateBySyncId(formAccess.formAccess, values);
        } finally {
            store.release();
        }
    }

    /**
     * Moves the form to another group. sort_order is left unchanged, so the form keeps its old
     * position number in the new group.
     */
    public static void setGroupId(GroupAccess groupAccess, String syncId, String groupId) {
        FormStore store = new FormStore(groupAccess);
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            store.updateBySyncId(syncId, values);
        } finally {
            store.release();
        }
    }

    /**
     * Returns the key's value from the form's data JSON. optString gives an empty string for a
     * missing key, so null comes back only for no row, empty data or malformed data.
     */
    private String getDataString(String syncId, String key) {
        Cursor cursor = null;
        String results = null;
        try {
            cursor = queryAllColumnsBySyncId(syncId);
            if (cursor != null && cursor.moveToFirst()) {
                String dataStr = cursor.getString(11); // data
                if (!TextUtils.isEmpty(dataStr)) {
                    JSONObject dataJson = new JSONObject(dataStr);
                    results = dataJson.optString(key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }  finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    /**
     * Returns the object stored under EVENT_CMDS and then eventName in the form's data, or null
     * when either level is missing. When LinkUtils reports that it needs fixup, it is relinked
     * against this form's table name and the whole data JSON is saved. Because cmdDefJson sits
     * inside dataJson, any change relinkObject makes to it in place is written too. The returned
     * object is the one that was saved.
     */
    public static JSONObject getEventCommand(FormAccess formAccess, String eventName) {
        FormStore store = new FormStore(formAccess.groupAccess);
        try {
            JSONObject dataJson = store.getDataJsonBySyncId(formAccess.formAccess);
            if (dataJson == null) return null;
            JSONObject eventCmds = dataJson.optJSONObject("EVENT_CMDS");
            if (eventCmds == null) return null;
            JSONObject cmdDefJson = eventCmds.optJSONObject(eventName);
            if (cmdDefJson != null) {
                if (LinkUtils.needsFixup(cmdDefJson)) {
                    String dbName = store.getDbName(formAccess.formAccess);

                    ArrayList<String> newCmdDispatchers = new ArrayList<>();
                    LinkUtils.relinkObject(
                            formAccess.groupAccess,
                            dbName,
                            cmdDefJson,
                            newCmdDispatchers,
                            getNameResolver()
                    );

                    saveDataJson(formAccess, dataJson);
                }
            }

            return cmdDefJson;
        } finally {
            store.release();
        }
    }

    public static JSONObject getFavoriteCommand(FormAccess formAccess) {
        return getEventCommand(formAccess, "ON_FAVORITE");
    }

    public static JSONObject getShortcutCommand(FormAccess formAccess) {
        return getEventCommand(formAccess, "ON_SHORTCUT");
    }

    public static JSONObject getFormLoadCommand(FormAccess formAccess) {
        return getEventCommand(formAccess, "ON_FORM_LOAD");
    }

    /**
     * Edits dataJson in memory only; the caller must save it, for example with saveDataJson. A
     * null cmdDefJson removes the event and may leave an empty EVENT_CMDS object; with no
     * EVENT_CMDS there is nothing to remove. A non-null command creates EVENT_CMDS when needed and
     * replaces any earlier command for the same event.
     */
    public static void setEventCommand(JSONObject dataJson, JSONObject cmdDefJson, String eventName) {
        if (cmdDefJson == null) {
            try {
                JSONObject eventCmds = dataJson.optJSONObject("EVENT_CMDS");
                if (eventCmds == null) return;
                eventCmds.remove(eventName);
                dataJson.put("EVENT_CMDS", eventCmds);
            } catch (JSONException e) {
                Log.d("SF", e.getMessage());
            }
        } else {
            try {
                JSONObject eventCmds = dataJson.optJSONObject("EVENT_CMDS");
                if (eventCmds == null) {
                    eventCmds = new JSONObject();
                }
                eventCmds.put(eventName, cmdDefJson);
                dataJson.put("EVENT_CMDS", eventCmds);
            } catch (JSONException e) {
                Log.d("SF", e.getMessage());
            }
        }
    }

    public static void setFormLoadCommand(JSONObject dataJson, JSONObject cmdDefJson) {
        setEventCommand(dataJson, cmdDefJson, "ON_FORM_LOAD");
    }

    public static void setFavoriteCommand(JSONObject dataJson, JSONObject cmdDefJson) {
        setEventCommand(dataJson, cmdDefJson, "ON_FAVORITE");
    }

    public static void setShortcutCommand(JSONObject dataJson, JSONObject cmdDefJson) {
        setEventCommand(dataJson, cmdDefJson, "ON_SHORTCUT");
    }

    /**
     * The argument may be a form's sync id or its dbname. Either way the sync id comes back, or
     * null when no form matches.
     */
    public static String findFormGuid(SysAccess sysAccess, String idOrGuid) {
        FormStore store = new FormStore(sysAccess);
        try {
            return store.existsBySyncId(idOrGuid) ? idOrGuid : store.getSyncIdByDbName(idOrGuid);
        } finally {
            store.release();
        }
    }

    public static String getSyncIdByDbName(SysAccess sysAccess, String dbName){
        FormStore store = new FormStore(sysAccess);
        try {
            return store.getSyncIdByDbName(dbName);
        } finally {
            store.release();
        }
    }

    /**
     * Inserts the row with the caller's values plus sort_order and _sync_id. createFormTable then
     * picks the table name from formName and writes it to dbname, replacing any dbname already in
     * values. An empty syncId gets a random UUID, an empty formName becomes "unknown", and the
     * sync id used is returned.
     */
    public String insertForm(ContentValues values, String formName, String syncId, String groupId) {
        String results = syncId;
        if (TextUtils.isEmpty(syncId)) {
            results = UUID.randomUUID().toString();
        }
        values.put("sort_order", nextSortOrder(groupId));
        values.put("_sync_id", results);
        if (TextUtils.isEmpty(formName)) formName = "unknown";

        database.insert("forms", null, values);

        createFormTable(results, formName);

        return results;
    }

    public String insertFormNewId(ContentValues values, String formName, String groupId) {
        // A fresh UUID is never empty, so insertForm keeps it.
        return insertForm(values, formName, UUID.randomUUID().toString(), groupId);
    }

    // next sort order for the group; 0 when the group has no forms
    private int nextSortOrder(String groupId) {
        int results = 0;

        Cursor cursor = null;
        try {
            // Sorting descending with LIMIT 1 returns the group's highest sort_order. For example,
            // orders 0, 3 and 4 yield 5.
            cursor = database
                    .rawQuery("SELECT sort_order from forms WHERE groupid = ? ORDER BY sort_order DESC LIMIT 1",
                            new String[] { String.valueOf(groupId) });
            if (cursor != null && cursor.moveToFirst()) {
                int order = cursor.getInt(0);
                results = ++order;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    public void updateEntries(String syncId, int entries) {
        ContentValues values = new ContentValues();
        values.put("entries", entries);
        updateBySyncId(syncId, values);
    }

    /**
     * Counts the rows in the form's own table, named in double quotes in the SQL, and stores the
     * count in the registry's entries column.
     */
    public static void updateEntryCount(GroupAccess groupAccess, String syncId) {
        FormStore store = new FormStore(groupAccess);
        String dbName = store.getDbName(syncId);
        Cursor cursor = null;
        try {
            cursor = store.database.rawQuery("SELECT count(*) FROM \"" + dbName + "\"", null);
            if (cursor != null && cursor.moveToFirst()) {
                store.updateEntries(syncId, cursor.getInt(0));
            }
        } finally {
            if (cursor != null) cursor.close();
            store.release();
        }
    }

    /**
     * Expects a cursor with the ALL_COLUMNS layout, since data is read at index 11. It falls back
     * to DrawableIds.ic_form when the data is missing or malformed or names no known icon.
     */
    public static int getIconResFromCursor(Cursor cursor) {
        int res = -1;
        JSONObject dataJson = readDataJson(cursor);
        if (dataJson != null) {
            res = getIconResId(dataJson);
        }

        return (res > -1) ? res : DrawableIds.ic_form;
    }

    /**
     * Scans every table name in sqlite_master and compares ignoring case. SQLite also treats table
     * names without regard to case, so an existing "Notes" blocks "notes".
     */
    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select name from sqlite_master where type='table'", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    if (name.equalsIgnoreCase(tableName)) {
                        return true;
                    }
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }


        return false;
    }
    
    /**
     * Appends "_N" until no table has the name. With "Notes" and "Notes_1" present, the loop tries
     * "Notes", then "Notes_1", and returns "Notes_2".
     */
    public static String uniqueTableName(SQLiteDatabase database, String tableName) {
    	String results = tableName;
    	int counter = 1;
    	String number = "";
    	
    	while (tableExists(database, results + number)) {
    		number = "_" + counter;
    		++counter;
    	}
    	
    	return results + number;
    }
    
    /**
     * The row with syncId must already exist, because the chosen name is written to its dbname
     * column. Picking the name, updating dbname and running CREATE TABLE all happen inside one
     * transaction, which is marked successful only after all three succeed. The new table starts
     * with _id, _sync_id and _sync_state columns.
     */
    private String createFormTable(String syncId, String formName) {
    	StringBuilder idBuilder = new StringBuilder();
    	
    	String tableName = null;
    	try {
    		beginTransaction();
    		
    		tableName = uniqueTableName(getDatabase(), SailUtils.toSafeName(formName, idBuilder));
    		
    		ContentValues values = new ContentValues();
    		values.put("dbname", tableName);
    		updateBySyncId(syncId, values);
    		
    		// idBuilder served as scratch space for toSafeName and is cleared before the SQL is
    		// built in it.
    		idBuilder.setLength(0);
    		idBuilder.append("create table if not exists" + " \"").append(tableName).append("\" ( \"")
    		 .append("_id").append("\"").append(" integer primary key autoincrement, \"")
  	  	     .append("_sync_id").append("\"").append(" text, \"")
  	  	     .append("_sync_state").append("\" integer );");
    		
    		getDatabase().execSQL(idBuilder.toString());
    		
    		markTransactionSuccessful();
    	} finally {
    		endTransaction();
    	}
    	
    	return tableName;
    }
    
    public static String createFormTable(GroupAccess groupAccess, String syncId, String formName) {
    	FormStore store = new FormStore(groupAccess);
    	try {
    		return store.createFormTable(syncId, formName);
    	} finally {
    		store.release();
    	}
    }

    /**
     * Maps the stored icon name to a resource id through IconListAdapter.findIconResource. A
     * negative id, an empty name or a missing key all give DrawableIds.ic_form.
     */
    private static int getIconResId(JSONObject dataJson) {
        int results = -1;
        String resName = readIconRes(dataJson);
        if (!TextUtils.isEmpty(resName)) {
            int resId = IconListAdapter.findIconResource(resName);
            if (resId > -1) {
                results = resId;
            }
        }

        return (results > -1) ? results : DrawableIds.ic_form;
    }

    /**
     * Returns the first requested column of the first row whose dbname matches, or null when none
     * does.
     */
    private String getColumnByDbName(String dbname, String[] columns) {
        Cursor cursor = null;
        String results = null;
        try {
            cursor = database.query("forms", columns, "dbname= ? ",  new String[]{dbname}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                results = cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    public String getTitleByDbName(String dbname) {
        return getColumnByDbName(dbname, TITLE_COLUMN);
    }

    public static String getTitleByDbName(GroupAccess groupAccess, String dbname) {
        FormStore store = new FormStore(groupAccess);
        try {
            return store.getTitleByDbName(dbname);
        } finally {
            store.release();
        }
    }

    public String getDbName(String syncId) {
        return getColumnBySyncId(syncId, DBNAME_COLUMN);
    }

    public String getTitleBySyncId(String syncId) {
        return getColumnBySyncId(syncId, TITLE_COLUMN);
    }

    public static String getTitleBySyncId(GroupAccess groupAccess, String syncId) {
        FormStore store = new FormStore(groupAccess);
        try {
            return store.getTitleBySyncId(syncId);
        } finally {
            store.release();
        }
    }

    /**
     * Only the flags column is queried. An empty sync id or a missing row returns allFlagsMask(),
     * which is 0.
     */
    public int getFlagsBySyncId(String syncId) {
        if (!TextUtils.isEmpty(syncId)) {

            Cursor cursor = null;
            try {
                cursor = queryBySyncId(syncId);

                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return FormStore.allFlagsMask();
    }

    public String getGroupIdBySyncId(String syncId) {
        return getColumnBySyncId(syncId, GROUPID_COLUMN);
    }

    public static String getGroupIdBySyncId(SysAccess sysAccess, String syncId) {
        FormStore store = new FormStore(sysAccess);
        try {
            return store.getGroupIdBySyncId(syncId);
        } finally {
            store.release();
        }
    }

    public static String getGroupIdByDbName(SysAccess sysAccess, String dbName) {
        FormStore store = new FormStore(sysAccess);
        try {
            return store.getColumnByDbName(dbName, GROUPID_COLUMN);
        } finally {
            store.release();
        }
    }

    /**
     * Returns the first column of DbUtils.SYNC_ID_COLUMNS for the row with this table name, or
     * null.
     */
    public String getSyncIdByDbName(String dbName) {
        return getColumnByDbName(dbName, DbUtils.SYNC_ID_COLUMNS);
    }

    public String getSyncIdById(long id) {
        return getColumnById(id, DbUtils.SYNC_ID_COLUMNS);
    }

    public static String getSyncIdById(GroupAccess groupAccess, long id) {
        FormStore store = new FormStore(groupAccess);
        try {
            return store.getSyncIdById(id);
        } finally {
            store.release();
        }
    }

    public static String getIconRes(FormAccess formAccess) {
        FormStore store = new FormStore(formAccess.groupAccess);
        try {
            JSONObject dataJson = store.getDataJsonBySyncId(formAccess.formAccess);
            return readIconRes(dataJson);
        } finally {
            store.release();
        }
    }

    /**
     * Starts from getDataJson, which never returns null, so the icon is saved even when the stored
     * data was empty or malformed; malformed text is replaced.
     */
    public void setIconResById(long id, String resName) {
        JSONObject dataJson = getDataJson(id);
        try {
            dataJson.put("iconRes", resName);

            saveDataJson(id, dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the object in memory only; the caller saves it.
     */
    public static void setIconRes(JSONObject dataJson, String resName) {
        try {
            dataJson.put("iconRes", resName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the flag update on ThreadManager and returns at once, so a read made right after may
     * still see the old flags.
     */
    public static void setLaunchModeAsync(FormAccess formAccess, final LaunchMode launchMode) {
        final FormAccess localAccess = formAccess;

        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FormStore.updateFormFlag(localAccess.groupAccess, localAccess.formAccess,   launchMode.isLaunchForm(),FormFlag.FLAG_SHOW_FORM);
            }
        });
    }

    /**
     * All forms, with the full column layout, ordered by title.
     */
    private Cursor queryAllForms() {
        return database.query("forms", ALL_COLUMNS, null,
                null, null, null, "title ASC");
    }

    /**
     * Forms with equal sort_order fall back to _id order.
     */
    public Cursor queryByGroupSorted(String groupId) {
        return database.query("forms", ALL_COLUMNS, "groupid = ?",
                new String[] { String.valueOf(groupId) }, null, null,  "sort_order ASC, _id ASC ");
    }

    /**
     * Selects only _id and dbname, which deleteGroupForms reads at indexes 0 and 1.
     */
    private Cursor queryByGroupId(String groupId) {
        return database.query("forms", new String[] { "_id", "dbname"},
                "groupid = ?",  new String[] { String.valueOf(groupId) }, null, null, null);
    }

    /**
     * SQLite applies & before !=, so this keeps rows whose front-page bit is set. A NULL flags
     * value makes the test NULL, so such rows are left out. Results are ordered by front_order,
     * then _id.
     */
    public Cursor queryFrontPage() {
        return database.query("forms", ALL_COLUMNS,
                "flags & " + FormFlag.FLAG_FRONT_PAGE.bit + " != 0",
                null, null, null,  "front_order ASC, _id ASC ");
    }

    /**
     * Returns just the flags column for the sync id; callers read it at index 0.
     */
    private Cursor queryBySyncId(String syncId) {
        return database.query("forms", FLAGS_COLUMN, "_sync_id= ? ",  new String[] { syncId }, null, null, null);
    }

    private Cursor queryAllColumnsBySyncId(String syncId) {
        return database.query("forms", ALL_COLUMNS, "_sync_id= ? ",  new String[] { syncId }, null, null, null);
    }

    private Cursor querySummaryBySyncId(String syncId) {
        return database.query("forms", SUMMARY_COLUMNS, "_sync_id= ? ",  new String[] { syncId }, null, null, null);
    }

    /**
     * Builds a FormDb from the first matching row, or returns null. The cursor is closed before
     * returning, so the FormDb can read it only while it is being constructed.
     */
    private FormDb loadForm(GroupAccess groupAccess, String syncId) {
        Cursor cursor = null;
        try {
            cursor = database.query("forms", ALL_COLUMNS, "_sync_id= ? ",  new String[] { syncId }, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                return new FormDb(groupAccess, cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Table names of the group's forms in display order, read from index 5 of the ALL_COLUMNS
     * layout.
     */
    public List<String> getDbNamesByGroup(String groupId) {
        ArrayList<String> results = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = queryByGroupSorted(groupId);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    results.add(cursor.getString(5));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    /**
     * The numeric id is appended directly to the where clause. Returns the first column of the
     * first row, or null.
     */
    private String getColumnById(long id, String[] columns) {
        Cursor cursor = null;

        try {
            cursor = database.query("forms", columns, "_id=" +  id, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    private String getColumnBySyncId(String syncId, String[] columns) {
        Cursor cursor = null;

        try {
            cursor = database.query("forms", columns,
                    "_sync_id= ? ",  new String[] { syncId }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Removes only the registry row; the form's own table is kept. Returns true when a row was
     * deleted.
     */
    public boolean deleteById(long id) {
        return database.delete("forms", "_id=" + id, null) > 0;
    }

    public boolean deleteBySyncId(String syncId) {
        return database.delete("forms", "_sync_id = ? ", new String[] { syncId }) > 0;
    }

    public boolean existsBySyncId(String syncId) {
        return getIdBySyncId(syncId) != -1L;
    }

    public static boolean existsBySyncId(GroupAccess groupAccess, String syncId) {
        FormStore store = new FormStore(groupAccess);
        try {
            return store.existsBySyncId(syncId);
        } finally {
            store.release();
        }
    }

    /**
     * Returns -1 when no row matches; existsBySyncId relies on this.
     */
    private long getIdBySyncId(String syncId) {
        Cursor cursor = null;
        try {
            cursor = querySummaryBySyncId(syncId);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return -1;
    }

    /**
     * Returns true when at least one row changed; updateBySyncId below follows the same rule.
     */
    public boolean updateById(long id, ContentValues values) {
        return database.update("forms", values, "_id=" + id, null) > 0;
    }

    public boolean updateBySyncId(String syncId, ContentValues values) {
        return database.update("forms", values, "_sync_id = ? ", new String[] { syncId })  > 0;
    }

    public FormStore(SysAccess sysAccess) {
        super(sysAccess);
    }

    public FormStore(GroupAccess groupAccess) { super(groupAccess); }

    /**
     * Each flag owns one bit of the stored flags int, and setOn is the default that allFlagsMask
     * applies. The bits are stored in the database, so changing a bit value would misread existing
     * rows.
     */
    public enum FormFlag {
        FLAG_FRONT_PAGE(false, 0x01),
        FLAG_SHOW_FORM(false, 0x02),
        FLAG_PRO_FORM(false, 0x04),
        FLAG_SHORTCUT_PW(false, 0x08),
        FLAG_FAVORTIE_PW(false, 0x10),
        FLAG_LAUNCH_CMDS(false, 0x20);

        final boolean setOn;
        final int bit;

        /**
         * True only when every bit of this flag is set; each flag has a single bit, so this is a
         * plain bit test.
         */
        public  boolean isSet(int flags) {
            return (bit & flags) == bit;
        }

        FormFlag(boolean setOn, int bit) {
            this.setOn = setOn;
            this.bit = bit;
        }

        public int applyDefault(int flags) {
            return setBit(setOn, flags);
        }

        /**
         * FLAG_SHOW_FORM (0x02) set on 0x01 gives 0x03, and cleared on 0x03 gives 0x01.
         */
        public int setBit(boolean on, int flags) {
            return on ? flags | bit : flags & ~bit;
        }
    }

    /**
     * Reads the current flags, changes only flagToSet's bit and writes the int back. Nothing
     * happens when no row has the sync id.
     */
    private static void updateFormFlag(GroupAccess groupAccess, String syncId, boolean setOn, FormFlag flagToSet) {
        FormStore store = new FormStore(groupAccess);
        Cursor cursor = null;

        try {
            cursor = store.queryBySyncId(syncId);
            if (cursor != null && cursor.moveToFirst()) {
                int flags = cursor.getInt(0);
                flags = flagToSet.setBit(setOn, flags);

                ContentValues values = new ContentValues();
                values.put("flags", flags);

                store.updateBySyncId(syncId, values);
            }

        } finally {
            if (cursor != null) cursor.close();
            store.release();
        }
    }
}
