/*
 * Holds one named, typed group variable: an EntryFormat, a DbFormat value holder bound to the
 * column that matches the format's data type, and a default value and backup flag kept together as
 * JSON in metaData. An entry is built from a JSON object through factory.fromJson or from a
 * database row through the Cursor constructor, and written back through toContentValues or toJson.
 * Writing a value through applyText or applyData changes the holder, refreshes the weakly held
 * main-phase listeners when the holder reports a change, and then queues a background update of
 * the row identified by rowId.
 */
package com.garvalio.entry;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.common.ValueSource;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.GroupVariableTable;
import com.garvalio.formula.ValueKind;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setter that changes the default, the backup flag or the type calls saveMetaData, so
 * toContentValues and toJson carry JSON that matches the fields.
 */
public final class FormEntry {

    private final String entryName;
    /**
     * Stays -1 until setRowId or the Cursor constructor sets it, and saveToDatabase passes it on
     * unchanged.
     */
    private long rowId = -1L;
    private EntryFormat entryType;
    /**
     * Created by bindNativeData from entryType, and replaced with a new holder from
     * createNamedColumn whenever the type changes.
     */
    private DbFormat nativeData;
    private String defaultValue;
    /**
     * Weak references do not keep a ValueSource alive; cleared references are pruned in
     * notifyMainListeners. Both lists stay null until the first listener is added.
     */
    private List<WeakReference<ValueSource>> mainListeners;
    private List<WeakReference<ValueSource>> initListeners;
    /**
     * JSON object with the keys backupValue and defaultValue, as written by saveMetaData.
     */
    private String metaData;
    /**
     * When true, toJson exports currentValue so that fromJson can restore it.
     */
    private boolean backupValue;

    public static final class EntryJson {

        public static boolean readBackupValue(EntryJson json, String metaData) {
            return json.parseBackupValue(metaData);
        }

        /**
         * Empty text, malformed JSON or a missing key all give true; for example "{}" gives true
         * and {"backupValue":false} gives false.
         */
        private boolean parseBackupValue(String json) {
            if (!TextUtils.isEmpty(json)) try {
                JSONObject jo = new JSONObject(json);
                return jo.optBoolean("backupValue", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Nullable
        public static String readDefaultValue(EntryJson json, String metaData) {
            return json.parseDefaultValue(metaData);
        }

        /**
         * Empty or malformed text gives null, but a valid object without the key gives the empty
         * string from optString.
         */
        private String parseDefaultValue(String json) {
            if (!TextUtils.isEmpty(json)) try {
                JSONObject jo = new JSONObject(json);
                return jo.optString("defaultValue");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Private, so factory is the only instance.
         */
        private EntryJson() {
        }

        @Nullable
        public FormEntry fromJson(@NotNull JSONObject jsonObject) {
            FormEntry entry = null;
            try {
                String nameIn = jsonObject.getString("name");
                EntryFormat entryTypeIn = EntryFormat.fromKey(jsonObject.getString("dataType"), null);
                if (entryTypeIn != null) {
                    String mDataJson = jsonObject.getString("metaData");
                    String nativeValue = jsonObject.optString("currentValue");
                    String defaultValue = parseDefaultValue(mDataJson);
                    boolean useCurrent = parseBackupValue(mDataJson);

                    entry = new FormEntry(nameIn, entryTypeIn, defaultValue, useCurrent, nativeValue);
                }
            } catch (JSONException ignored) {
            }
            return entry;
        }

    }

    public static final EntryJson factory = new EntryJson();

    /**
     * The holder must be bound before the initial value is assigned; an empty nativeValue leaves
     * the holder as created. metaData is rebuilt at the end from the given default and flag.
     */
    public FormEntry(@NotNull String nameIn, @NotNull EntryFormat entryTypeIn, String defaultValue, boolean backupValue, String nativeValue) {
        this.entryName = nameIn;
        entryType = entryTypeIn;
        bindNativeData();
        if (!TextUtils.isEmpty(nativeValue)) {
            DbFormat nativeData = this.nativeData;
            if (nativeData != null) {
                nativeData.assignString(nativeValue, false);
            }
        }
        this.defaultValue = defaultValue;
        this.backupValue = backupValue;
        saveMetaData();
    }

    /**
     * An unknown type key falls back to the text format. A null stored value is replaced by the
     * default parsed from metaData.
     */
    public FormEntry(@NotNull Cursor cursor) {
        // Column indices follow the group variables table layout.
        rowId = cursor.getLong(0);
        // Reading order matters: metaData must be set before loadDefaults parses it, and
        // nativeData must be bound before loadColumn. Index 0 is the row id, 2 the name, 3 the
        // type key and 4 the metadata. The value columns are 5 for text, 6 for int, 7 for real and
        // 8 for blob, matching the column names chosen in bindNativeData.
        String name = cursor.getString(2);
        entryName = name;
        entryType = EntryFormat.fromKey(cursor.getString(3), EntryFormat.FORMAT_TEXT);
        metaData = cursor.getString(4);
        bindNativeData();
        loadDefaults();
        // Uses the same data-type grouping as bindNativeData, so the index read matches the column
        // the holder was named after.
        switch (entryType.getDataType()) {
            case TEXT:
            case DATE:
            case TIME:
            case BOOLEAN:
                //noinspection ConstantConditions
                nativeData.loadColumn(null, cursor, 5);
                break;
            case INT:
            case TIMESTAMP:
                //noinspection ConstantConditions
                nativeData.loadColumn(null, cursor, 6);
                break;
            case REAL:
                //noinspection ConstantConditions
                nativeData.loadColumn(null, cursor, 7);
                break;
            case BLOB:
                //noinspection ConstantConditions
                nativeData.loadColumn(null, cursor, 8);
                break;
        }
        // The default can be null, or the empty string when metaData had no defaultValue key.
        if (null != nativeData && nativeData.isNull()) {
            nativeData.assignString(defaultValue, false);
        }
    }

    /**
     * Maps each data type to its value column; for example TIMESTAMP gets "intValue", which the
     * Cursor constructor reads from index 6. A null or unlisted data type throws
     * NoWhenBranchMatchedException.
     */
    private void bindNativeData() {
        DbFormat.DataType dataType = entryType.getDataType();
        if (dataType != null) {
            switch (dataType) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN:
                    nativeData = entryType.createNamedColumn("textValue");
                    return;
                case REAL:
                    nativeData = entryType.createNamedColumn("realValue");
                    return;
                case INT:
                case TIMESTAMP:
                    nativeData = entryType.createNamedColumn("intValue");
                    return;
                case BLOB:
                    nativeData = entryType.createNamedColumn("blobValue");
                    return;
                default:
                    break;
            }
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Depends on metaData already being set; a null or empty metaData gives a null default and
     * true for the backup flag.
     */
    private void loadDefaults() {
        defaultValue = EntryJson.readDefaultValue(factory, metaData);
        backupValue = EntryJson.readBackupValue(factory, metaData);
    }

    /**
     * Every branch does the same thing, so cv holds only the holder's own column. The update is
     * queued in the background with the current rowId.
     */
    private void saveToDatabase(GroupAccess access) {
        ContentValues cv = new ContentValues();
        switch (entryType.getDataType()) {
            case TEXT:
            case DATE:
            case TIME:
            case BOOLEAN:
                nativeData.putValues(cv);
                break;
            case INT:
            case TIMESTAMP:
                nativeData.putValues(cv);
                break;
            case REAL:
                nativeData.putValues(cv);
                break;
            case BLOB:
                nativeData.putValues(cv);
                break;
        }
        GroupVariableTable.updateVariableInBackground(access, rowId, cv);
    }

    // Refreshes every main-phase listener that is still alive and drops the collected ones.
    private void notifyMainListeners(GroupContext groupContext) {
        if (mainListeners != null) {
            Iterator<WeakReference<ValueSource>> iterator = mainListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<ValueSource> reference = iterator.next();
                ValueSource formField = reference.get();
                if (formField != null) {
                    formField.refreshFormula(groupContext, true, false);
                } else {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Goes through applyText, so listeners are refreshed and the row is saved as with any other
     * written value; a null default is passed on as null.
     */
    public void applyDefault(@NotNull GroupContext groupContext) {
        applyText(groupContext, defaultValue);
    }


    /**
     * A null value reads as 0 here, not as the default.
     */
    public double getDoubleValue() {
        if (nativeData != null && nativeData.isNull()) {
            return 0;
        }
        return nativeData.getReal();
    }

    /**
     * A null phase registers nothing.
     */
    public void registerListener(@NotNull ValueSource whosEquation, @Nullable BaseField.FormulaPhase formulaPhase) {
        if (formulaPhase != null) {
            switch (formulaPhase) {
                case INIT:
                    addInitListener(whosEquation);
                    break;
                case MAIN:
                    addMainListener(whosEquation);
                    break;
            }
        }
    }

    public void addInitListener(@NotNull ValueSource itemDataSet) {
        if (initListeners == null) {
            initListeners = new ArrayList<WeakReference<ValueSource>>();
        }
        if (initListeners != null) {
            initListeners.add(new WeakReference<ValueSource>(itemDataSet));
        }
    }

    /**
     * Adding the same source twice stores two references, so it is refreshed twice on each change.
     */
    public void addMainListener(@NotNull ValueSource itemDataSet) {
        if (mainListeners == null) {
            mainListeners = new ArrayList<WeakReference<ValueSource>>();
        }
        if (mainListeners != null) {
            mainListeners.add(new WeakReference<ValueSource>(itemDataSet));
        }
    }

    public ValueKind getEditor() {
        return entryType.getDefaultValueType();
    }

    public String formatForGroup(@NotNull EntryType group) {
        return group.getCanConvertString(entryType.getEntryType());
    }

    /**
     * Unlike getNativeData, this returns the default for a null value without storing it in the
     * holder.
     */
    @Nullable
    public String getCurrentValue() {
        String output;
        if (null != nativeData && nativeData.isNull()) {
            output = defaultValue;
        } else {
            output = nativeData.getFormattedValue();
        }
        return output;
    }

    public String formatValue(EntryType newGroup) {
        return nativeData.formatFor(newGroup);
    }

    // Stores the backup flag and the default value as JSON in metaData.
    private void saveMetaData() {
        JSONObject jso = new JSONObject();
        try {
            jso.put("backupValue", backupValue);
            jso.put("defaultValue", defaultValue);
            metaData = jso.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are refreshed only when copyTo reports a change, but the row is saved in either
     * case.
     */
    public FormEntry applyData(@NotNull GroupContext groupContext, @NotNull DbFormat data) {
        if (data.copyTo(groupContext, nativeData, BaseField.UpdateMode.IGNORE)) {
            notifyMainListeners(groupContext);
        }
        GroupAccess access = groupContext.groupAccess;
        saveToDatabase(access);
        return this;
    }

    /**
     * For example, assigning the same text twice refreshes listeners at most once, if assignString
     * returns false for an unchanged value, yet the row is saved both times.
     */
    public FormEntry applyText(@NotNull GroupContext groupContext, String stringValue) {
        if (null != nativeData && nativeData.assignString(stringValue, true)) {
            notifyMainListeners(groupContext);
        }
        GroupAccess access = groupContext.groupAccess;
        saveToDatabase(access);
        return this;
    }

    /**
     * Null or empty text clears the default and leaves the current value alone. A non-empty
     * default fills the holder only while it is null. Neither case refreshes listeners or saves
     * the row; only metaData is rebuilt.
     */
    public FormEntry setDefaultValue(CharSequence text) {
        DbFormat nativeData;
        if (TextUtils.isEmpty(text)) {
            defaultValue = null;
        } else {
            defaultValue = String.valueOf(text);
            nativeData = this.nativeData;
            if (nativeData != null&&nativeData.isNull()) {
                nativeData.assignString(defaultValue, false);
            }
        }
        saveMetaData();
        return this;
    }

    /**
     * Later calls to saveToDatabase use this id.
     */
    public void setRowId(long id) {
        rowId = id;
    }

    /**
     * Rebinds the holder to the column for the new data type before metaData is rebuilt.
     */
    @NotNull
    public FormEntry setEntryType(@NotNull EntryFormat entryType) {

        this.entryType = entryType;
        bindNativeData();
        saveMetaData();
        return this;
    }

    public FormEntry setBackupValue(boolean useCurrent) {
        backupValue = useCurrent;
        saveMetaData();
        return this;
    }

    /**
     * Holds the name, the type key and metaData but no row id. The value column is added only when
     * the holder is non-null and its value is not null.
     */
    @NotNull
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", entryName);
        contentValues.put("dataType", entryType.getKey());
        contentValues.put("metaData", metaData);
        // A new row gets its value here: the update queued by applyText ran with rowId -1.
        if (nativeData != null && !nativeData.isNull()) nativeData.putValues(contentValues);
        return contentValues;
    }

    public boolean getBackupValue() {
        return backupValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns null if any put throws. currentValue is written only while backupValue is true.
     */
    @Nullable
    public JSONObject toJson() {
        JSONObject jso = new JSONObject();
        try {
            jso.put("name", entryName);
            jso.put("dataType", entryType.getKey());
            jso.put("metaData", metaData);
            if (backupValue) {
                jso.put("currentValue", getCurrentValue());
            }
        } catch (JSONException ignored) {
            jso = null;
        }
        return jso;
    }

    public String getName() {
        return entryName;
    }

    /**
     * Has a side effect: a null value is filled with the default through assignString with true
     * before the holder is returned.
     */
    @Nullable
    public DbFormat getNativeData() {
        if (nativeData != null && nativeData.isNull()) {
            nativeData.assignString(defaultValue, true);
        }
        return nativeData;
    }

    public long getRowId() {
        return rowId;
    }

    public EntryFormat getEntryType() {
        return entryType;
    }

    /**
     * The group of the current format, as also used by formatForGroup.
     */
    public EntryType getGroup() {
        return entryType.getEntryType();
    }
}
