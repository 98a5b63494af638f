/*
 * Reads and writes rows of the FormItems SQLite table, where each row describes one form item: its
 * title, dbname, prompt, type, format, a bitmask of flags, list and link JSON, and landscape and
 * portrait layout. Most static helpers create a FormItemsDao through create, run one instance
 * query or update, and release it in a finally block, so callers do not manage the accessor
 * themselves. The flags column is read and changed through the FormFlag enum and the matching
 * is/with helpers. Rows with the DELETED bit stay in the table, but the lookups here skip them.
 * createItem and queryItems turn rows into FormField objects for entry screens, and fillValues
 * builds a row's ContentValues from a string map, scaling positions and adjusting heights and
 * widths.
 */
package com.garvalio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.common.FormField;
import com.garvalio.common.FormFieldType;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.tablecontrol.ControlType;
import com.garvalio.form.element.ElementType;
import com.garvalio.form.element.LabelItemView;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.formula.ValueKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database field and the release() method used throughout come from DatabaseAccessor. Every
 * instance made by create must be released once the caller is done with it.
 */
public class FormItemsDao extends DatabaseAccessor {
    /**
     * Flags that can be added to the <code>flags</code> column of the FormItems table. If adding
     * a flag, make sure the value is unique.
     */
    public enum FormFlag {

        /**
         * Each constant holds a single power of two, so any set of flags combines into one int
         * with bitwise OR. Bit 64 has no constant here and is handled by withFlagBit64 and
         * isFlagBit64.
         */
        AUTOCOMPLETE(2),
        ALARM_FLAG(4),
        LISTBOX_FLAG(16),
        REQUIRED_FLAG(32),
        UNIQUE_FLAG(128),
        DICTIONARY_FLAG(256),
        WRITE_ONCE_FLAG(512),
        NO_EMPTY_LIST_VALUES(1024),
        NO_LIST_VALUES_EDIT(2048),
        HIDDEN_FLAG(4096),
        CLEARED(8192),
        CREATED(16384),
        DELETED(32768),
        LIST_LAST_DEFAULT(65536),
        NO_WRAP_FLAG(131072),
        LOAD_LAST_FLAG(262144),
        READ_ONLY(524288),
        BARCODE(1048576),
        VALUES_MULTI_SELECT(2097152);

        /**
         * Bit mask tested by matches and set or cleared by applyTo.
         */
        final int value;

        FormFlag(int value) {
            this.value = value;
        }

        /**
         * True only when every bit of value is set in flags. Because each constant has one bit,
         * this is a single bit test: flags 36 (32|4) matches REQUIRED_FLAG and ALARM_FLAG but not
         * AUTOCOMPLETE (2).
         */
        public boolean matches(int flags) {
            return (flags & value) == value;
        }

        /**
         * Sets or clears the flag in an existing flags value.
         *
         * @param set True to add the flag, false to remove
         * @param flags Original flags value
         * @return New value with flag bit modified
         */
        public int applyTo(boolean set, int flags) {
            // Setting an already set bit or clearing a clear one leaves flags unchanged. Example:
            // REQUIRED_FLAG.applyTo(false, 36) gives 36 & ~32 = 4, and applyTo(true, 4) gives 36
            // again.
            return set ? flags | value : flags & (~value);
        }
    }

    /**
     * The position of each name fixes the cursor index used by copyFromCursor, reassignFormId and
     * loadFormDbItems: 0 _id, 1 title, 2 dbname, 10 flags, 12 listbox, 23 _sync_id. formid and
     * _sync_state are not selected.
     */
    private static final String[] COLUMNS = {
        "_id",
        "title",
        "dbname",
        "prompt",
        "equation",
        "init",
        "link",
        "hint",
        "type",
        "format",
        "flags",
        "style",
        "listbox",
        "col_order",
        "color",
        "xpos_land",
        "ypos_land",
        "height_land",
        "width_land",
        "xpos_port",
        "ypos_port",
        "height_port",
        "width_port",
        "_sync_id"
    };

    /**
     * findFormItem builds a FormItem that reads index 0 as the format key. Index 1 holds the
     * flags.
     */
    private static final String[] FORMAT_FLAGS_COLUMNS = new String[]{"format", "flags"};

    /**
     * Index order is 0 _id, 1 title, 2 prompt, 3 dbname, 4 format, 5 flags, 6 type. queryItems,
     * addItemFromCursor and getFormatByDbname read by these positions, so reordering breaks them.
     */
    private static final String[] PROMPT_FORMAT_COLUMNS = new String[]{"_id","title", "prompt", "dbname", "format", "flags", "type"};
    /**
     * getTitleByDbname reads index 0 as the title and index 1 as the flags.
     */
    private static final String[] TITLE_FLAGS_COLUMNS = new String[]{"title", "flags"};

    private static final String[] DBNAME_FLAGS_COLUMNS = new String[]{"dbname", "flags"};

    /**
     * getPromptOrTitle reads 0 title, 1 prompt and 2 flags.
     */
    private static final String[] TITLE_PROMPT_FLAGS_COLUMNS = new String[]{"title", "prompt", "flags"};

    private static final String[] LISTBOX_COLUMNS = new String[]{"listbox"};

    private static final String[] LINK_COLUMNS = new String[]{"link"};

    private static final String[] FLAGS_COLUMNS = new String[]{"flags"};

    /**
     * The only way to build an instance, since the constructor is private.
     */
    public static FormItemsDao create(GroupAccess groupAccess) {
        return new FormItemsDao(groupAccess);
    }

    private FormItemsDao(GroupAccess groupAccess) {
        super(groupAccess);
    }

    /**
     * Returns the item's sync identifier, creating and storing a new one if the item has none.
     *
     * @param groupAccess  Group-context-aware database accessor
     * @param rowId        Row identifier
     *
     * @return A String containing the sync_id or {@code null}
     */
    public static String ensureSyncId(GroupAccess groupAccess, long rowId) {
        // A rowId of -1 means no row, so the method returns null without opening an accessor.
        if (rowId != -1) {
            FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
            try {
                String syncId = dataAccess.getSyncId(rowId);
                // An existing non-empty sync id is returned unchanged, so repeated calls for one
                // row always yield the same value.
                if (!TextUtils.isEmpty(syncId)) {
                    return syncId;
                }
                // Ensure we have an guid value
                syncId = UUID.randomUUID().toString();
                ContentValues values = new ContentValues();
                values.put("_sync_id", syncId);
                // The new id is returned only if the update changed a row. When no row has rowId,
                // update returns false and the method falls through to null, so a caller never
                // gets an id that was not stored.
                if (dataAccess.update(rowId, values)) {
                    return syncId;
                }
            } finally {
                // The finally block runs on both return paths, so the accessor is released whether
                // or not an id was created.
                dataAccess.release();
            }
        }
        return null;
    }

    /**
     * Stores array under key in the item's listbox JSON and returns the updated object. It returns
     * null when the row is missing or its stored text is not valid JSON.
     */
    public static JSONObject putJsonArray(GroupAccess groupAccess, long itemId, String key, JSONArray array) {
        JSONObject json;
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        json = dataAccess.putJsonArrayValue(itemId, key, array);
        dataAccess.release();
        return json;
    }

    public static void setListbox(GroupAccess groupAccess, long itemId, JSONObject listbox) {
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        try {
            ContentValues values = new ContentValues();
            // A null listbox stores SQL NULL. An empty JSONObject serializes to "{}", which is not
            // empty, so it is stored as that text rather than as NULL.
            String listboxString = (listbox != null) ? listbox.toString() : null;
            if (!TextUtils.isEmpty(listboxString)) {
                values.put("listbox", listboxString);
            } else {
                values.putNull("listbox");
            }
            dataAccess.update(itemId, values);
        } finally {
            dataAccess.release();
        }
    }

    /**
     * Reads the row's flags, changes only the bits in mask and writes the result back, so all
     * other flags are kept. Example: flags 16 with setDeleted(true) becomes 16|32768 = 32784. If
     * no row has itemId, nothing is written.
     */
    private static void setFlagBit(GroupAccess groupAccess, long itemId, boolean filterFlag, int mask) {
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        Cursor c = null;
        try {
            c = dataAccess.queryFlagsById(itemId);
            if ((c != null) && c.moveToFirst()) {
                int flags = c.getInt(0);
                flags = applyFlag(filterFlag, mask, flags);
                ContentValues values = new ContentValues();
                values.put("flags", flags);
                dataAccess.update(itemId, values);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            dataAccess.release();
        }
    }

    /**
     * Returns null when no row matches form and dbName, or when the matched row is flagged
     * deleted.
     */
    public static FormItem getFormItem(GroupAccess groupAccess, String form, String dbName) {
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        try {
            return dataAccess.findFormItem(form, dbName);
        } finally {
            dataAccess.release();
        }
    }

    /**
     * Returns the dbname of the first non-deleted item in formId with this title, or null.
     */
    public static String lookupDbnameByTitle(GroupAccess groupAccess, String formId, String title) {
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        try {
            return dataAccess.getDbnameByTitle(formId, title);
        } finally {
            dataAccess.release();
        }
    }

    /**
     * Returns the title of the first non-deleted item in formId with this dbname, or null.
     */
    public static String lookupTitleByDbname(GroupAccess groupAccess, String formId, String dbname) {
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        try {
            return dataAccess.getTitleByDbname(formId, dbname);
        } finally {
            dataAccess.release();
        }
    }

    public static void setCreated(GroupAccess groupAccess, long itemId, boolean isCreated) {
        setFlagBit(groupAccess, itemId, isCreated, FormFlag.CREATED.value);
    }

    public static void setDeleted(GroupAccess groupAccess, long itemId, boolean isDeleted) {
        setFlagBit(groupAccess, itemId, isDeleted, FormFlag.DELETED.value);
    }

    /**
     * DbUtils.putStringOrNull decides whether link is stored as text or NULL. The accessor is
     * released after the update.
     */
    public static void setLink(GroupAccess groupAccess, long itemId, String link) {
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        ContentValues values = new ContentValues();
        DbUtils.putStringOrNull(values, "link", link);
        dataAccess.update(itemId, values);
        dataAccess.release();
    }

    public static void setNoWrap(GroupAccess groupAccess, long itemId, boolean noWrap) {
        setFlagBit(groupAccess, itemId, noWrap, FormFlag.NO_WRAP_FLAG.value);
    }

    public static boolean isAlarm(int flags) {
        return FormFlag.ALARM_FLAG.matches(flags);
    }

    public static boolean isAutocomplete(int flags) {
        return FormFlag.AUTOCOMPLETE.matches(flags);
    }

    /**
     * formid and type are NOT NULL, so every insert must supply both. _sync_state exists in the
     * table but is neither read nor written by this class.
     */
    static void createTable(SQLiteDatabase database) {

        database.execSQL("create table FormItems ( _id integer primary key autoincrement, _sync_id text, _sync_state integer, formid text not null, title text, dbname text, prompt text, equation text, init text, link text, hint text, type integer not null, format text, flags integer, style text, listbox text, col_order integer, color integer, xpos_land integer, ypos_land integer, height_land integer, width_land integer, xpos_port integer, ypos_port integer, height_port integer, width_port integer );");
    }

    public static boolean isBarcode(int flags) {
        return FormFlag.BARCODE.matches(flags);
    }

    public static boolean isMultiSelect(int flags) {
        return FormFlag.VALUES_MULTI_SELECT.matches(flags);
    }

    /**
     * Only the first row returned for form and dbName is examined. If that row is deleted the
     * result is null, even though getTitleByDbname and getDbnameByTitle keep looking past deleted
     * rows.
     */
    private FormItem findFormItem(String form, String dbName) {
        Cursor c = null;
        try {
            c = database.query("FormItems", FORMAT_FLAGS_COLUMNS, "formid= ? AND dbname = ?", new String[]{form, dbName}, null, null, null);
            FormItem item = null;
            if ((c != null) && c.moveToNext()) {
                int flags = c.getInt(1);
                if (!isDeleted(flags)) {
                    item = new FormItem(c);
                }
            }
            return item;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A NULL listbox starts a fresh object, and JSONObject.put replaces any existing value under
     * key. The row is rewritten only after put succeeds. On a JSONException nothing is written and
     * null is returned.
     */
    private JSONObject putJsonArrayValue(long rowId, String key, JSONArray array) {
        JSONObject json = null;
        Cursor c = null;
        try {
            c = queryListboxById(rowId);
            if ((c != null) && c.moveToFirst()) {
                try {
                    json = (c.isNull(0)) ? new JSONObject() : new JSONObject(c.getString(0));
                    json.put(key, array);
                    setListboxValue(rowId, json.toString());
                } catch (JSONException e) {
                    json = null;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return json;
    }

    /**
     * Returns null when the row is missing or its _sync_id column is NULL. ensureSyncId relies on
     * this to decide when to create a new id.
     */
    private String getSyncId(long id) {
        Cursor c = null;
        try {
            c = database.query("FormItems", DbUtils.SYNC_ID_COLUMNS, "_id=" + id, null, null, null, null);
            if ((c != null) && c.moveToFirst()) {
                if (!c.isNull(0)) {
                    return c.getString(0);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Overwrites the whole listbox column with text. putJsonArrayValue passes the serialized
     * merged object.
     */
    private void setListboxValue(long rowId, String text) {
        ContentValues values = new ContentValues();
        values.put("listbox", text);
        update(rowId, values);

    }

    /**
     * Each step is guarded by the version the database is coming from, so steps run in order and
     * only for older databases. Example: oldVersion 2 adds equation, init, link and listbox;
     * oldVersion 3 adds init, link and listbox; oldVersion 5 adds only listbox; 6 and later add
     * nothing.
     */
    static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion <= 2) {
            database.execSQL("alter table FormItems add column equation text");
        }

        if (oldVersion <= 3) {
            database.execSQL("alter table FormItems add column init text");
        }
        if (oldVersion <= 3) {
            database.execSQL("alter table FormItems add column link text");
        }
        if (oldVersion <= 5) {
            database.execSQL("alter table FormItems add column listbox text");
        }
    }
    /**
     * Parses the link column. A NULL link yields an empty object, while a missing row or text that
     * is not valid JSON yields null, so callers can tell "no link" from "no usable row".
     */
    public JSONObject getLinkJson(long rowId) {
        JSONObject json = null;
        Cursor c = null;
        try {
            c = queryLinkById(rowId);
            if ((c != null) && c.moveToFirst()) {
                try {
                    json = (c.isNull(0)) ? new JSONObject() : new JSONObject(c.getString(0));
                } catch (JSONException e) {
                    json = null;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return json;
    }
    /**
     * Loops over every row with this formid and dbname, skipping deleted ones, so a live row found
     * after a deleted duplicate is still returned. Returns null if none is live.
     */
    public String getTitleByDbname(String formID, String dbname) {
        Cursor c = null;

        try {
            c = database.query("FormItems", TITLE_FLAGS_COLUMNS, "formid= ? AND dbname = ?", new String[]{formID, dbname}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    int flags = c.getInt(1);
                    if (!isDeleted(flags)) {
                        return c.getString(0);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Copies the item at the cursor's position into the given form, skipping deleted items.
     */
    public void copyFromCursor(Cursor fromCursor, ContentValues values, String newFormId, String from, String to) {
        // Skip over deleted items
        int flags = fromCursor.getInt(10);
        // The cursor must be positioned on a row selected with COLUMNS, because the indices below
        // follow that order, for example 10 flags and 6 link. values is cleared first so one
        // ContentValues can be reused across rows. _id (0) and _sync_id (23) are not copied, so
        // the inserted row gets a new id and no sync id until ensureSyncId runs.
        if (!isDeleted(flags)) {
            values.clear();
            values.put("formid", newFormId);
            values.put("flags", flags);
            DbUtils.copyString(fromCursor, 1, values, "title");
            DbUtils.copyString(fromCursor, 2, values, "dbname");
            DbUtils.copyString(fromCursor, 3, values, "prompt");
            DbUtils.copyString(fromCursor, 4, values, "equation");
            DbUtils.copyString(fromCursor, 5, values, "init");
            // The link is rewritten through LinkUtils.updateLinkForRestore using from and to. A
            // NULL or empty link leaves the column out of values, so the new row stores NULL
            // there.
            if (!fromCursor.isNull(6)) {
                String linkStr = fromCursor.getString(6);
                if (!TextUtils.isEmpty(linkStr)) {
                    DbUtils.putStringOrNull(values, "link", LinkUtils.updateLinkForRestore(linkStr, from, to));
                }
            }
            DbUtils.copyString(fromCursor, 7, values, "hint");
            DbUtils.copyInt(fromCursor, 8, values, "type");
            DbUtils.copyString(fromCursor, 9, values, "format");
            DbUtils.copyString(fromCursor, 11, values, "style");
            DbUtils.copyString(fromCursor, 12, values, "listbox");
            DbUtils.copyInt(fromCursor, 13, values, "col_order");
            DbUtils.copyInt(fromCursor, 14, values, "color");
            DbUtils.copyInt(fromCursor, 15, values, "xpos_land");
            DbUtils.copyInt(fromCursor, 16, values, "ypos_land");
            DbUtils.copyInt(fromCursor, 17, values, "height_land");
            DbUtils.copyInt(fromCursor, 18, values, "width_land");
            DbUtils.copyInt(fromCursor, 19, values, "xpos_port");
            DbUtils.copyInt(fromCursor, 20, values, "ypos_port");
            DbUtils.copyInt(fromCursor, 21, values, "height_port");
            DbUtils.copyInt(fromCursor, 22, values, "width_port");
            insert(values);
        }
    }

    /**
     * Re-assigns an items form ID to another form.
     *
     * @param oldFormId Form ID that the items currently belong to
     * @param newFormId The new form that the items will be assigned to
     */
    public void reassignFormId(String oldFormId, String newFormId) {
        // Column 0 of COLUMNS is _id, so each row is updated one by one by its id. No flags are
        // checked, so deleted rows move to the new form as well.
        Cursor c = null;
        try {
            c = queryAllByFormId(oldFormId);
            if (c != null) {
                ContentValues values = new ContentValues();
                while (c.moveToNext()) {
                    long itemId = c.getLong(0);
                    values.clear();
                    values.put("formid", newFormId);
                    update(itemId, values);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * String.valueOf turns a null formId into the text "null", so a null id matches only rows
     * whose formid is literally "null" rather than throwing. The caller must close the returned
     * cursor.
     */
    public Cursor queryAllByFormId(String formId) {
        return database.query("FormItems", COLUMNS, "formid=?", new String[]{String.valueOf(formId)}, null, null, null);
    }

    /**
     * The row id is concatenated into the where clause, which is valid because a long has only
     * digits and a sign. The caller closes the cursor.
     */
    public Cursor queryListboxById(long rowId) {
        return database.query("FormItems", LISTBOX_COLUMNS, "_id=" + rowId, null, null, null, null);
    }

    public Cursor queryAllById(long rowId) {
        return database.query("FormItems", COLUMNS, "_id=" + rowId, null, null, null, null);
    }

    public Cursor queryLinkById(long rowId) {
        return database.query("FormItems", LINK_COLUMNS, "_id=" + rowId, null, null, null, null);
    }

    public Cursor queryFlagsById(long rowId) {
        return database.query("FormItems", FLAGS_COLUMNS, "_id=" + rowId, null, null, null, null);
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
     */
    public long insert(ContentValues values) {
        return database.insert("FormItems", null, values);
    }

    /**
     * True when at least one row was changed. A missing rowId gives false.
     */
    public boolean update(long rowId, ContentValues values) {
        return database.update("FormItems", values, "_id=" + rowId, null) > 0;
    }

    /**
     * Removes the row itself, unlike setDeleted, which only sets the DELETED bit and leaves the
     * row for lookups to skip.
     */
    public boolean delete(long rowId) {
        return database.delete("FormItems", "_id=" + rowId, null) > 0;
    }

    /**
     * Matches by title rather than dbname and skips deleted rows. The first live row's dbname is
     * returned, or null if there is none.
     */
    public String getDbnameByTitle(String formID, String title) {
        Cursor c = null;

        try {
            c = database.query("FormItems", DBNAME_FLAGS_COLUMNS, "formid= ? AND title = ?", new String[]{formID, title}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    int flags = c.getInt(1);
                    if (!isDeleted(flags)) {
                        return c.getString(0);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * The prompt is preferred, and the title is used when the prompt is NULL or empty. Example:
     * prompt "" with title "Age" returns "Age". Returns null when no live row has this title.
     */
    public String getPromptOrTitle(String formID, String title) {
        Cursor c = null;
        String text;

        try {
            c = database.query("FormItems", TITLE_PROMPT_FLAGS_COLUMNS, "formid= ? AND title = ?", new String[]{formID, title}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    int flags = c.getInt(2);
                    if (!isDeleted(flags)) {
                        text = (c.isNull(1)) ? null : c.getString(1);
                        if (TextUtils.isEmpty(text)) {
                            return c.getString(0);
                        } else {
                            return text;
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }


    /**
     * Same arithmetic as FormFlag.applyTo, but for a raw mask. setFlagBit and withFlagBit64 use it
     * for bits passed as plain ints.
     */
    private static int applyFlag(boolean addValue, int value, int flags) {
        return (addValue ? flags | value : flags & (~value));
    }


    /**
     * The with helpers only compute a new flags value. Nothing is written until the caller stores
     * the result, for example with update. Example: withAlarmFlag(true, 32) returns 36.
     */
    public static int withAlarmFlag(boolean alarm, int flags) {
        return FormFlag.ALARM_FLAG.applyTo(alarm, flags);
    }

    public static int withAutocomplete(boolean autocomplete, int flags) {
        return FormFlag.AUTOCOMPLETE.applyTo(autocomplete, flags);
    }

    public static int withBarcode(boolean barcode, int flags) {
        return FormFlag.BARCODE.applyTo(barcode, flags);
    }

    public static int withCleared(boolean cleared, int flags) {
        return FormFlag.CLEARED.applyTo(cleared, flags);
    }

    public static int withCreated(boolean created, int flags) {
        return FormFlag.CREATED.applyTo(created, flags);
    }

    public static int withDeleted(boolean deleted, int flags) {
        return FormFlag.DELETED.applyTo(deleted, flags);
    }

    public static int withDictionary(boolean dictionary, int flags) {
        return FormFlag.DICTIONARY_FLAG.applyTo(dictionary, flags);
    }

    /**
     * Bit 64 has no FormFlag constant, so it is applied as a literal mask through applyFlag.
     */
    public static int withFlagBit64(boolean set, int flags) {
        return applyFlag(set, 64, flags);
    }

    public static int withHidden(boolean hidden, int flags) {
        return FormFlag.HIDDEN_FLAG.applyTo(hidden, flags);
    }

    public static int withLoadLast(boolean loadLastValue, int flags) {
        return FormFlag.LOAD_LAST_FLAG.applyTo(loadLastValue, flags);
    }

    public static int withListLastDefault(boolean listDefault, int flags) {
        return FormFlag.LIST_LAST_DEFAULT.applyTo(listDefault, flags);
    }

    public static boolean isListLastDefault(int flags) {
        return FormFlag.LIST_LAST_DEFAULT.matches(flags);
    }

    public static int withListboxFlag(boolean listItems, int flags) {
        return FormFlag.LISTBOX_FLAG.applyTo(listItems, flags);
    }

    public static int withMultiSelect(boolean multiSelect, int flags) {
        return FormFlag.VALUES_MULTI_SELECT.applyTo(multiSelect, flags);
    }

    public static int withNoEmptyListValues(boolean noEmptyListValues, int flags) {
        return FormFlag.NO_EMPTY_LIST_VALUES.applyTo(noEmptyListValues, flags);
    }

    public static int withNoListValuesEdit(boolean noListValuesEdit, int flags) {
        return FormFlag.NO_LIST_VALUES_EDIT.applyTo(noListValuesEdit, flags);
    }

    public static int withNoWrap(boolean noWrap, int flags) {
        return FormFlag.NO_WRAP_FLAG.applyTo(noWrap, flags);
    }

    public static int withReadOnly(boolean readOnly, int flags) {
        return FormFlag.READ_ONLY.applyTo(readOnly, flags);
    }

    public static int withRequired(boolean required, int flags) {
        return FormFlag.REQUIRED_FLAG.applyTo(required, flags);
    }

    public static int withUnique(boolean unique, int flags) {
        return FormFlag.UNIQUE_FLAG.applyTo(unique, flags);
    }

    public static int withWriteOnce(boolean writeOnce, int flags) {
        return FormFlag.WRITE_ONCE_FLAG.applyTo(writeOnce, flags);
    }

    public static boolean isLoadLast(int flags) {
        return FormFlag.LOAD_LAST_FLAG.matches(flags);
    }

    public static boolean isCreated(int flags) {
        return FormFlag.CREATED.matches(flags);
    }

    /**
     * The lookups, queryItems and loadFormDbItems all use this test to treat soft-deleted rows as
     * absent.
     */
    public static boolean isDeleted(int flags) {
        return FormFlag.DELETED.matches(flags);
    }

    public static boolean isDictionary(int flags) {
        return FormFlag.DICTIONARY_FLAG.matches(flags);
    }


    /**
     * Literal-mask counterpart of withFlagBit64.
     */
    public static boolean isFlagBit64(int flags) {
        return (flags & 64) == 64;
    }

    public static boolean isHidden(int flags) {
        return FormFlag.HIDDEN_FLAG.matches(flags);
    }

    public static boolean isListboxFlag(int flags) {
        return FormFlag.LISTBOX_FLAG.matches(flags);
    }

    public static boolean isNoEmptyListValues(int flags) {
        return FormFlag.NO_EMPTY_LIST_VALUES.matches(flags);
    }

    public static boolean isNoListValuesEdit(int flags) {
        return FormFlag.NO_LIST_VALUES_EDIT.matches(flags);
    }

    public static boolean isNoWrap(int flags) {
        return FormFlag.NO_WRAP_FLAG.matches(flags);
    }

    public static boolean isReadOnly(int flags) {
        return FormFlag.READ_ONLY.matches(flags);
    }

    public static boolean isRequired(int flags) {
        return FormFlag.REQUIRED_FLAG.matches(flags);
    }

    public static boolean isUnique(int flags) {
        return FormFlag.UNIQUE_FLAG.matches(flags);
    }

    public static boolean isWriteOnce(int flags) {
        return FormFlag.WRITE_ONCE_FLAG.matches(flags);
    }

    /**
     * The cursor comes from queryByFormId, so indices follow PROMPT_FORMAT_COLUMNS: 6 type, 5
     * flags, 0 _id, 3 dbname, 4 format, 1 title, 2 prompt. valueKind starts null so createItem
     * derives it. paramsEnabled and itemsEnabled become createItem's listParamsAllowed and
     * isItemSpec. queryItems passes false and its own paramsEnabled. A null result is dropped
     * instead of added.
     */
    private void addItemFromCursor(GroupAccess groupAccess, ArrayList<FormField> fields, String formGroupId, String formId,
                                   Cursor c, boolean paramsEnabled, boolean itemsEnabled) {
        ValueKind valueKind = null;
        FormField field = FormItemsDao.createItem(groupAccess, formGroupId, formId,
                c.getInt(6), c.getInt(5), c.getLong(0),
                c.getString(3), c.getString(4), c.getString(1), c.getString(2), valueKind, paramsEnabled, itemsEnabled);
        if (field != null) {
            fields.add(field);
        }
    }

    /**
     * Transforms an item in the database to a FormField object that is used for the entry user interface.
     *
     * @param groupAccess    Group data access
     * @param formGroupId    Form Guid ID
     * @param formTableName  Table name
     * @param itemType       Form item specification type
     * @param flags          Entry flags
     * @param rowId          Item row ID
     * @param dbName         Item DB Name
     * @param entryFormatKey Format key
     * @param title          Title
     * @param prompt         Prompt
     * @param valueKind      Value kind for form field
     * @param listParamsAllowed   When true, list items are returned even without a value kind
     * @param isItemSpec     When true, entry items are returned regardless of their format check
     *
     * @return FormField that is used for data entry, {@code null} if the type or parameters are in conflict.
     */
    public static FormField createItem(GroupAccess groupAccess, String formGroupId,
                                       String formTableName, int itemType, int flags, long rowId,
                                       String dbName, String entryFormatKey, String title, String prompt,
                                       ValueKind valueKind, boolean listParamsAllowed, boolean isItemSpec) {
        FormFieldType fieldType;
        // Type 0 is an entry item driven by EntryFormat, 1 is a label and 2 is a control driven by
        // ControlType. Any other type falls to default.
        switch (itemType) {
            case 0:
                // FORMAT_TEXT is passed as fromKey's fallback for the stored format key.
                EntryFormat entryFormat = EntryFormat.fromKey(entryFormatKey, EntryFormat.FORMAT_TEXT);
                // An entry item is returned only when its format reports isUnique or isItemSpec is
                // true. Otherwise the item is dropped with a null result.
                if (!entryFormat.isUnique() && !isItemSpec) {
                    return null;
                }
                if (entryFormat == EntryFormat.FORMAT_PICTURE) {
                    // Picture entries store data under a suffixed name, so dbName "photo" becomes
                    // "photo_file". A null dbName becomes "null_file" by Java string
                    // concatenation.
                    dbName += "_file";
                }
                // For entry items, any valueKind passed in is replaced by the format's default.
                valueKind = entryFormat.getDefaultValueType();
                fieldType = FormFieldType.typeOfDefinition(entryFormat, flags);
                break;
            case 1:
                fieldType = FormFieldType.LABEL;
                valueKind = null;
                break;
            case 2:
                ControlType controlType = ControlType.fromKey(entryFormatKey, null);
                // A format key that ControlType does not recognise makes the item unusable, so
                // null is returned.
                if (controlType == null) {
                    return null;
                }
                // A caller-supplied valueKind is kept unless it is null or NONE, in which case the
                // control resolves it from this row.
                if ((valueKind == null) || (valueKind == ValueKind.NONE)) {
                    valueKind = controlType.resolveValueType(groupAccess, rowId);
                }
                // Without listParamsAllowed, a control whose value kind cannot be resolved is
                // dropped.
                if (!listParamsAllowed && (valueKind == null)) {
                    return null;
                }
                fieldType = FormFieldType.typeOfChoices(controlType);
                // Control fields are addressed by title with a "!" prefix instead of their stored
                // dbname, so title "Colors" gives "!Colors".
                dbName = "!" + title;
                break;
            default:
                // Unknown types still produce a FormField, with a null field type, rather than a
                // null result.
                fieldType = null;
        }
        // An empty or null prompt falls back to the title, so the FormField always carries the
        // title when there is no prompt.
        if (TextUtils.isEmpty(prompt)) {
            prompt = title;
        }
        return new FormField(formGroupId, formTableName, prompt, title, dbName, itemType, flags,
                entryFormatKey, valueKind, fieldType);
    }

    public static List<FormField> getItems(GroupAccess groupAccess, String formId, boolean paramsEnabled,
                                           boolean allowReadOnlyItems) {
        // The form's guid and table name are looked up through FormStore before the query. Both
        // are passed into each FormField built by queryItems.
        String formGroupId = FormStore.findFormGuid(groupAccess.sysAccess, formId);
        String formTableName = FormStore.lookupDbName(groupAccess, formId);
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        try {
            return dataAccess.queryItems(groupAccess, formGroupId, formTableName, formId,
                    paramsEnabled, allowReadOnlyItems);
        } finally {
            dataAccess.release();
        }
    }

    /**
     * Copies an items definition values.
     *
     * @param context       The context to use
     * @param renderer      The renderer to use
     * @param formId        The form ID
     * @param inputMap      The input map containing the new values
     * @param outputValues  The output values that the input values will be copied into
     * @param scaleFactor   Scaling factor for position values stored in input map
     */
    public static void fillValues(Context context, FormRenderer renderer, String formId, HashMap<String,
            String> inputMap, ContentValues outputValues, float scaleFactor) {
        // Only keys present in inputMap are presumably copied by the SailUtils helpers. formid is
        // always set from the argument.
        outputValues.put("formid", formId);

        SailUtils.putString("title", inputMap, outputValues);
        SailUtils.putString("dbname", inputMap, outputValues);
        // The prompt returned here is kept so label widths can be measured from it below.
        String prompt = SailUtils.putString("prompt", inputMap, outputValues);
        SailUtils.putString("equation", inputMap, outputValues);
        SailUtils.putString("init", inputMap, outputValues);
        SailUtils.putString("hint", inputMap, outputValues);

        SailUtils.putInt("type", inputMap, outputValues);
        SailUtils.putString("link", inputMap, outputValues);
        // outputValues must hold an integer "type" once putInt has run. getAsInteger returns null
        // otherwise, and unboxing it into int throws.
        int itemType = outputValues.getAsInteger("type");

        EntryFormat entryFormat = null;
        String formatKey = inputMap.get("format");
        // Type 0 stores the parent format's key when the format has a parent, and an empty format
        // key leaves the column out. Type 2 stores the key as given. Type 1 defaults to the LABEL
        // element key.
        switch (itemType) {
            case 0:
                if (!TextUtils.isEmpty(formatKey)) {
                    entryFormat = EntryFormat.fromKey(formatKey, EntryFormat.FORMAT_TEXT);
                    if (entryFormat.getParent() != null) {
                        entryFormat = entryFormat.getParent();
                    }
                    outputValues.put("format", entryFormat.getKey());
                }
                break;
            case 2:
                outputValues.put("format", formatKey);
                break;
            case 1:
                if (TextUtils.isEmpty(formatKey))
                    formatKey = ElementType.LABEL.getKey();
                outputValues.put("format", formatKey);
                break;
        }

        SailUtils.putString("style", inputMap, outputValues);
        SailUtils.putString("listbox", inputMap, outputValues);

        SailUtils.putInt("flags", inputMap, outputValues);
        SailUtils.putInt("col_order", inputMap, outputValues);
        SailUtils.putInt("color", inputMap, outputValues);

        // Each layout value is scaled by scaleFactor through putScaledInt. The two heights are
        // kept because the switch below derives other values from them.
        SailUtils.putScaledInt("xpos_land", inputMap, outputValues, scaleFactor);
        SailUtils.putScaledInt("ypos_land", inputMap, outputValues, scaleFactor);
        int heightLand = SailUtils.putScaledInt("height_land", inputMap, outputValues, scaleFactor);
        SailUtils.putScaledInt("width_land", inputMap, outputValues, scaleFactor);
        SailUtils.putScaledInt("xpos_port", inputMap, outputValues, scaleFactor);
        SailUtils.putScaledInt("ypos_port", inputMap, outputValues, scaleFactor);
        int heightPort = SailUtils.putScaledInt("height_port", inputMap, outputValues, scaleFactor);
        SailUtils.putScaledInt("width_port", inputMap, outputValues, scaleFactor);

        // For type 0 both heights are replaced by entryFormat.maxHeight using the renderer's edit
        // and label heights. This uses the entryFormat chosen above, so type 0 input must carry a
        // non-empty format.
        switch (itemType) {
            case 0:
                outputValues.put("height_port",
                        entryFormat.maxHeight(context, heightPort, renderer.getEditHeight(), renderer.getLabelHeight()));
                outputValues.put("height_land",
                        entryFormat.maxHeight(context, heightLand, renderer.getEditHeight(), renderer.getLabelHeight()));
                break;
            case 1:
                // Only plain labels get measured widths, computed from the prompt at each
                // orientation's height. Other type 1 elements keep the widths taken from inputMap.
                if (formatKey.equals(ElementType.LABEL.getKey())) {
                    outputValues.put("width_land",
                            LabelItemView.measurePromptWidth(renderer, heightLand, prompt));
                    outputValues.put("width_port",
                            LabelItemView.measurePromptWidth(renderer, heightPort, prompt));
                }
                break;
        }
    }

    /**
     * Deletes the row itself, not by flag. Returns true when a row was removed.
     */
    public static boolean deleteItem(GroupAccess groupAccess, long rowId) {
        FormItemsDao dataAccess = FormItemsDao.create(groupAccess);
        try {
            return dataAccess.delete(rowId);
        } finally {
            dataAccess.release();
        }
    }

    public String getFormatByDbname(GroupAccess groupAccess, String form, String dbName) {
        // form is resolved to a form id through FormStore.getSyncIdByDbName, and an unknown or
        // empty result returns null without querying.
        String formId = FormStore.getSyncIdByDbName(groupAccess.sysAccess, form);
        if (!TextUtils.isEmpty(formId)) {
            Cursor c = null;

            try {
                c = database.query("FormItems", PROMPT_FORMAT_COLUMNS, "formid= ? AND dbname = ?", new String[]{formId, dbName}, null, null, null);
                // Only the first matching row is examined. The format at index 4 is returned
                // unless that row's flags at index 5 mark it deleted.
                if ((c != null) && c.moveToFirst()) {
                    int flags = c.getInt(5);
                    if (!isDeleted(flags)) {
                        return c.getString(4);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * Only type 0 rows are read, because queryByFormId filters on type. Each kept row goes through
     * addItemFromCursor and createItem, which may still drop it.
     */
    public List<FormField> queryItems(GroupAccess groupAccess, String formGroupId,
                                      String formTableName, String formId, boolean paramsEnabled,
                                      boolean allowReadOnlyItems) {
        ArrayList<FormField> fields = new ArrayList<>();

        Cursor c = null;
        try {
            c = queryByFormId(formId);
            if (c != null) {
                while (c.moveToNext()) {
                    int flags = c.getInt(5);
                    // Deleted rows are always skipped. Read-only rows are kept only when
                    // allowReadOnlyItems is true. Example: flags 524288 passes only with
                    // allowReadOnlyItems, and flags 32768 never passes.
                    if (!isDeleted(flags) && (allowReadOnlyItems || !isReadOnly(flags))) {
                        addItemFromCursor(groupAccess, fields, formGroupId, formTableName, c, false, paramsEnabled);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return fields;
    }

    /**
     * For each field in the form, read Cursor and create FormDbItem, if it is not mark deleted.
     * If deleted, add its db name to the duplicateDbNames list.
     *
     * @param context          - passed through to FormDbItem
     * @param formDb           - The form that we are loading
     * @param duplicateDbNames - Receives the db names of deleted items
     */
    private List<FormDbItem> loadFormDbItems(Context context, FormDb formDb, ArrayList<String> duplicateDbNames) {
        List<FormDbItem> items = new ArrayList<FormDbItem>();
        int flags;
        Cursor c = null;

        try {
            c = this.queryAllByFormId(formDb.getFormId());
            if (c != null) {
                while (c.moveToNext()) {
                    // In COLUMNS order, index 10 is flags and index 2 is dbname. A deleted row
                    // contributes only its dbname, while a live row is handed whole to FormDbItem,
                    // which reads the cursor's current position.
                    flags = c.getInt(10);
                    if (isDeleted(flags)) {
                        duplicateDbNames.add(c.getString(2));
                    } else {
                        items.add(new FormDbItem(context, c, formDb));
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    /**
     * Returns all non-deleted field items for a form.
     *
     * @param groupContext           The group context to that the operation should be performed in
     * @param duplicateFieldNames Receives the db names of deleted items
     *
     * @return The list of all fields for a form
     */
    public static List<FormDbItem> getFieldsForForm(GroupContext groupContext, FormDb
            formDb, ArrayList<String> duplicateFieldNames) {

        // groupContext supplies both the accessor's group access and the Context passed to each
        // FormDbItem.
        FormItemsDao dataOps = FormItemsDao.create(groupContext.groupAccess);
        try {
            return dataOps.loadFormDbItems(groupContext.context, formDb, duplicateFieldNames);
        } finally {
            dataOps.release();
        }
    }


    /**
     * The built clause is "formid=? AND type = 0", so only type 0 rows come back, with
     * PROMPT_FORMAT_COLUMNS as the selected columns.
     */
    private Cursor queryByFormId(String formId) {
        StringBuilder where = new StringBuilder();
        where.append("formid");
        where.append("=? AND ");
        where.append("type");
        where.append(" = ");
        where.append(0);
        return database.query("FormItems", PROMPT_FORMAT_COLUMNS, where.toString(), new String[]{String.valueOf(formId)}, null, null, null);
    }

    /**
     * Holds only the format parsed from column 0 of a FORMAT_FLAGS_COLUMNS cursor. null is passed
     * as fromKey's fallback.
     */
    public static class FormItem {
        EntryFormat format;

        FormItem(Cursor cursor) {
            format = EntryFormat.fromKey(cursor.getString(0), null);
            cursor.getInt(1);
        }

        public EntryFormat getFormat() {
            return format;
        }
    }
}
