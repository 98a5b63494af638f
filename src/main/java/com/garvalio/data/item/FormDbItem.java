/*
 * Holds one field definition of a form, which is an entry (dataType 0), a label (1) or a control
 * (2), loaded either positionally from a cursor row or from editor intent extras, and written back
 * with saveToDb. After construction, loadFromRecord parses the connection link, relinks the focus
 * and change event commands and records a hash snapshot that isModified later compares against.
 * bindColumns or rebindCursor must run before updateFromCursor, because they resolve the cursor
 * column indexes and build the two value handlers it copies between. The flags bit set, read only
 * through FormItemsDao helpers, and the dataJson sections ("LIST", "COUNT", "EVENT_CMDS",
 * "PICTURE_DIR") are the state that the list, default, counter and event methods all share.
 * Methods that write a single column straight to the database (saveDataJson, markCreated) require
 * a recId, which an intent-built item only gets from its first saveToDb.
 */
package com.garvalio.data.item;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.common.AppUtils;
import com.garvalio.common.BinaryTextCodec;
import com.garvalio.common.FormField;
import com.garvalio.common.FormFieldType;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.DbUtils;
import com.garvalio.database.ExtrasStore;
import com.garvalio.database.FormItemsDao;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.EmptyEntryDataSet;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.PictureEntryDataSet;
import com.garvalio.entry.RemoteLookupField;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.tablecontrol.ControlType;
import com.garvalio.form.element.ElementType;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.formula.EquationEditor;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

/**
 * Each instance owns its form reference and reads or writes the items table through that form's
 * database manager.
 */
public class FormDbItem {

    private String name;
    /**
     * setDbName keeps quotedName equal to dbName wrapped in double quotes; quotedColumn is the
     * quoted first entry of columnNames and is only set when that array is non-empty.
     */
    private String dbName, quotedName, quotedColumn;
    /**
     * Only the cursor constructor applies this fallback; an item built from an intent keeps
     * whatever the extra held, and createDescriptor falls back to name again on its own.
     */
    private String displayName; // If empty, clear to name.
    private String mainEquation, initEquation;
    private String link, linkString;
    /**
     * One index per column name, filled by bindColumns; the first one is also copied to idColumn.
     */
    private int[] columnIndexes;
    /**
     * In updateFromCursor the primary handler reads the stored value and the secondary handler
     * receives the converted copy and writes it into ContentValues.
     */
    private DbFormat primaryHandler, secondaryHandler;
    /**
     * format is the current format. secondFormat is the format of the data as saved, which may
     * differ from format only for saved items. linkedFormat is the format of the field named by
     * the link's first connection.
     */
    private EntryFormat linkedFormat, format, secondFormat;
    private String hint;
    private FieldSummary numberFormat;
    /**
     * A bit set tested only through FormItemsDao helpers and stored unchanged in the "flags"
     * column.
     */
    private int flags;
    /**
     * Raw style object; setNumberFormat writes the summary under the "item.numberFormat" key of
     * this same object, so other keys in it survive.
     */
    private JSONObject numberFormatJson;
    private Bitmap image;
    /**
     * -1 means there is no extras row for the image yet, so the next save creates one.
     */
    private long imageRecId = -1;
    private String[] columnNames;

    private JSONObject linkData;
    private List<CommandGroup> linkCommands;

    private final FormDb form;

    private int colOrder;
    private long recId;
    private int dataType; // 0 entry, 1 label, 2 control
    private ControlType controlType;
    private ElementType labelType;
    private JSONObject dataJson;
    private ArrayList<ListBoxObjectItem<Integer>> listItems;
    /**
     * Zero means no snapshot has been taken; takeSnapshot only records a hash while this is still
     * zero.
     */
    private int snapshotHash;
    /**
     * Set by parseLink when the linked form or field cannot be loaded; createControl then returns
     * null for controls.
     */
    private boolean linkBroken;
    /**
     * Cursor column the primary handler reads in updateFromCursor.
     */
    private int idColumn;
    /**
     * Clear and edit row labels are resolved once per instance from resources and reused by
     * getListItems.
     */
    private final String clearLabel;
    private final String editLabel;


    /**
     * Reads the item row by column position: 0 recId, 1 name, 2 dbName, 3 displayName, 4 and 5 the
     * equations, 6 link, 7 hint, 8 type, 9 format key, 10 flags, 11 style, 12 data JSON, 13 column
     * order.
     */
    public FormDbItem(Context context, Cursor cursor, FormDb form) {
        this.form = form;
        recId = cursor.getLong(0);
        // flags must be read before loadFormatFromCursor, because setFormats calls isSaved, which
        // tests the flags.
        flags = cursor.getInt(10);
        name = cursor.getString(1);
        setDbName(cursor.getString(2));
        displayName = cursor.getString(3);
        if (TextUtils.isEmpty(displayName)) {
            displayName = name;
        }

        mainEquation = cursor.getString(4);
        initEquation = cursor.getString(5);
        link = cursor.getString(6);
        hint = cursor.getString(7);

        // name is already set here, which the control case needs for its "!" database name.
        loadFormatFromCursor(cursor.getInt(8), cursor.getString(9));
        parseNumberFormat(cursor.getString(11));
        parseDataJson(cursor.getString(12));
        // A null column order reads as -1 and is clamped to 0, so it never goes negative.
        colOrder = Math.max(getNullableInt(cursor, 13), 0);
        // Needs recId and the form's database; this runs one sync-id lookup, and possibly a blob
        // read, for every item constructed.
        loadImage();

        clearLabel = context.getString(ResourceIds.clearListValue);
        editLabel = context.getString(ResourceIds.editListValue);
    }

    /**
     * Builds a new, unsaved item from editor extras; recId -1 makes the first saveToDb insert
     * instead of update.
     */
    public FormDbItem(Context context, Intent intent, FormDb form) {
        this.form = form;
        recId = -1;
        clearLabel = context.getString(ResourceIds.clearListValue);
        editLabel = context.getString(ResourceIds.editListValue);
        // With no flags extra, the flags default to FORMAT_TEXT's SQL type value.
        flags = intent.getIntExtra("com.sailform.flags", EntryFormat.FORMAT_TEXT.getSqlType());
        name = this.form.generateUniqueName(intent.getStringExtra("item.name"));
        // The generated unique name is put back into the intent, so anything reading the intent
        // afterwards sees the name actually used.
        intent.putExtra("item.name", name);
        // secondFormat is still null for a new item, so setFormats makes it equal to format.
        loadFormatFromIntent(intent.getIntExtra("com.sailform.type", -1), intent.getStringExtra("item.format"));
        // Runs after the format is loaded, so the form can give this item a unique column name
        // based on it.
        this.form.assignUniqueColumnName(this);
        readIntentExtras(context, intent);
    }

    /**
     * Setting both fields means hasDistinctFormats reports false until the formats are split
     * again.
     */
    public void setFormat(EntryFormat format) {
        this.format = format;
        this.secondFormat = format;
    }

    /**
     * Splits a stored key "X,Y" at the last comma: Y becomes the saved-data format and X the
     * current format, replaced by the key of its parent entry when it has one. With no comma, or a
     * comma at position 0, the whole string is used as both keys. For example, "A,B" gives format
     * A (or A's parent) and saved format B.
     */
    private void parseFormats(String formatString) {
        String secondKey;
        int comma = formatString.lastIndexOf(',');

        if (comma > 0) {
            secondKey = formatString.substring(comma + 1);
            formatString = formatString.substring(0, comma);
            EntryFormat formatListEntry = EntryFormat.fromKey(formatString, EntryFormat.FORMAT_TEXT);
            if (formatListEntry.getParent() != null) {
                formatString = formatListEntry.getParent().getKey();
            }
        } else {
            secondKey = formatString;
        }
        // An unknown current key becomes FORMAT_TEXT; an unknown saved key becomes null, and
        // setFormats then falls back to the current format.
        setFormats(EntryFormat.fromKey(formatString, EntryFormat.FORMAT_TEXT), EntryFormat.fromKey(secondKey, null));
    }

    /**
     * The saved format is kept only when the flags say the item was created in the database;
     * otherwise the two formats are made equal.
     */
    private void setFormats(EntryFormat format, EntryFormat savedFormat) {
        this.format = format;
        if (savedFormat != null && isSaved()) {
            secondFormat = savedFormat;
        } else {
            secondFormat = this.format;
        }
    }


    /**
     * Returns true only when the list flag is set and getSelectedIndexes gives a list;
     * applyDefaults then skips the field's own row default.
     */
    private boolean applyListDefault(GroupContext context, BaseField field) {

        if(isListEnabled()){
            List<Integer> listSelectedIndexes = getSelectedIndexes(field);
            if(listSelectedIndexes != null) {
                setDefaultFromList(context, field,  listSelectedIndexes);
                return true;
            }
        }
        return false;

    }

    /**
     * Any type other than 0, 1 or 2 leaves format, labelType and controlType all null.
     */
    private void loadFormatFromCursor(int type, String key) {
        dataType = type;
        switch (dataType) {
            case 0:
                parseFormats(key);
                break;


            case 1:
                labelType = ElementType.fromKey(key, null);
                break;


            case 2:
                controlType = ControlType.fromKey(key, null);
                // Controls use "!" plus the name as their database name; with an empty name the
                // dbName read from column 2 stays.
                if (!TextUtils.isEmpty(name)) {
                    setDbName("!" + name);
                }
                break;
        }
    }

    /**
     * A null summary removes only its key from numberFormatJson and keeps the object itself, which
     * saveToDb still writes as the style.
     */
    private void setNumberFormat(FieldSummary format) {
        numberFormat = format;
        if (numberFormat != null) {
            numberFormatJson = format.toJson("item.numberFormat", numberFormatJson);
        } else if (numberFormatJson != null) {
            numberFormatJson.remove("item.numberFormat");
        }
    }

    /**
     * Unlike the cursor path, this resolves enum constant names with valueOf, which throws on an
     * unknown or null name; writeToIntent supplies these names through getFormatTypeName.
     */
    private void loadFormatFromIntent(int type, String key) {

        dataType = type;

        switch (dataType) {
            case 0:
                // Passing the current secondFormat keeps the saved format of an item being edited,
                // as long as the flags mark it as created.
                setFormats(EntryFormat.valueOf(key), secondFormat);
                break;

            case 1:
                labelType = ElementType.valueOf(key);
                break;

            case 2:
                controlType = ControlType.valueOf(key);
                setDbName("!" + name);
                break;
        }
    }

    /**
     * Returns null when there is no EVENT_CMDS section; a missing or non-object key throws
     * JSONException, which is logged and also gives null.
     */
    private JSONObject getEventCommand(String key) {
        JSONObject data = getJsonSection("EVENT_CMDS");
        if (data != null) {
            try {
                return data.getJSONObject(key);
            } catch (JSONException e) {
                Log.d("SF", "FormDbItem.getEventCmds " + e.getMessage());
            }
        }
        return null;
    }

    private List<CommandGroup> getEventActions(GroupContext context, String key) {
        JSONObject eventCmd = getEventCommand(key);
        // Returns null when the event has no command object, so callers must check for null as
        // well as for an empty list.
        return eventCmd == null ? null : CommandFactory.parseCommandObject(context, eventCmd);
    }

    public List<CommandGroup> getLostFocusActions(GroupContext context) {
        return getEventActions(context, "LOST_FOCUS");
    }

    public List<CommandGroup> getGotFocusActions(GroupContext context) {
        return getEventActions(context, "GOT_FOCUS");
    }

    public List<CommandGroup> getChangeActions(GroupContext context) {
        return getEventActions(context, "ON_CHANGE");
    }

    /**
     * Tests the flag bit FormItemsDao reports as deleted; saveToDb refuses to insert an item with
     * this bit set.
     */
    protected boolean isPreserved() {
        return FormItemsDao.isDeleted(flags);
    }

    public boolean isVisible() {
        return !FormItemsDao.isNoListValuesEdit(flags);
    }

    /**
     * Follows the same sync-id and extras-blob lookup as loadImage but returns the bitmap without
     * touching any instance field; it returns null at any missing step.
     */
    public static Bitmap readImage(GroupAccess database, long recId) {
        String uuid = FormItemsDao.ensureSyncId(database, recId);
        if (!TextUtils.isEmpty(uuid)) {
            long imageRecId = ExtrasStore.findId(database, uuid, "imageBlob");
            if (imageRecId != -1) {
                byte[] imageBlob = ExtrasStore.getBlob(database, imageRecId);
                if (imageBlob != null){
                    return ImageUtils.decodeBitmapFromBytes(imageBlob);
                }
            }
        }
        return null;
    }

    /**
     * The reverse of parseFormats: when the current and saved formats differ in data type it
     * writes "current,saved", for example "A,B"; otherwise it writes the current key alone.
     */
    private String getFormatDbName() {
        switch (dataType) {
            case 0:
                if (format.isDataTypeDifferent(secondFormat)) {
                    return format.getKey() + "," + secondFormat.getKey();
                }
                return format.getKey();
            case 1:
                return labelType.getKey();
            case 2:
                return controlType.getKey();
            default:
                throw new IllegalStateException("getFormatDbName: Invalid data type");
        }
    }

    /**
     * Returns enum constant names, not keys, because loadFormatFromIntent reads them back with
     * valueOf.
     */
    private String getFormatTypeName() {
        switch (dataType) {
            case 0:
                return format.name();
            case 1:
                return labelType.name();
            case 2: {
                return controlType.name();
            }
        }
        return null;
    }

    /**
     * A SQL NULL reads as -1 so callers can tell it apart from a stored 0.
     */
    private int getNullableInt(Cursor cursor, int columnIndex) {
        if(cursor.isNull(columnIndex)){
            return -1;
        }
        return cursor.getInt(columnIndex);
    }

    /**
     * When an extras row exists but its blob is null, the image and imageRecId are cleared, so the
     * next saveImage creates a fresh row rather than reusing the empty one.
     */
    private void loadImage() {
        String uuid = FormItemsDao.ensureSyncId(getDatabase(), recId);
        if (!TextUtils.isEmpty(uuid)) {
            imageRecId = ExtrasStore.findId(getDatabase(), uuid, "imageBlob");
            if (imageRecId != -1) {
                byte[] imageBlob = ExtrasStore.getBlob(getDatabase(), imageRecId);
                if (imageBlob != null){
                    image = ImageUtils.decodeBitmapFromBytes(imageBlob);
                } else {
                    image = null;
                    imageRecId = -1;
                }
            }
        }
    }

    private JSONObject getDataJson() {
        return dataJson;
    }

    private DbFormat createHandler(EntryFormat format) {
        // Each handler is bound to this form's table, the item's dbName and name, and the current
        // number format.
        return format.createColumn(null, numberFormat, form.getTableName(), dbName, name);
    }

    public int getColOrder() {
        return colOrder;
    }

    public List<CommandGroup> getLinkCommands() {
        return linkCommands;
    }

    public ControlType getControlType() {
        return controlType;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
        this.quotedName = "\"" + dbName + "\"";
    }

    private ValueKind getLinkedValueType() {
        EntryFormat linked = getLinkedFormat();
        if (linked != null) {
            return linked.getDefaultValueType();
        }
        return null;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * A null or empty array leaves quotedColumn at its previous value.
     */
    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
        if (columnNames != null && columnNames.length > 0) {
            quotedColumn = "\"" + columnNames[0] + "\"";
        }
    }

    /**
     * Compares against the hash taken by takeSnapshot; if no snapshot was taken, the comparison is
     * against 0.
     */
    public boolean isModified() {

        return hashCode() != snapshotHash;
    }

    /**
     * The relink calls sit left of each ||, so all three events are relinked even after one
     * reports changes. The whole dataJson, which contains the EVENT_CMDS section passed in, is
     * stored only once.
     */
    private void runFocusEvents(GroupContext context, ArrayList<String> messages) {
        boolean hasChanges;
        final JSONObject eventCmds = getJsonSection("EVENT_CMDS");
        hasChanges = LinkUtils.relinkNamed(context, form.getTableName(), messages, eventCmds, "ON_CHANGE");
        hasChanges = LinkUtils.relinkNamed(context, form.getTableName(), messages, eventCmds, "LOST_FOCUS")||hasChanges;
        hasChanges = LinkUtils.relinkNamed(context, form.getTableName(), messages, eventCmds, "GOT_FOCUS")||hasChanges;

        if (hasChanges) {
            FormItemsDao.setListbox(context.groupAccess, recId, dataJson);
        }
    }

    public void setEditable(boolean editable) {
        // The stored bit is the inverse of editable; it is updated in memory and in the item's row
        // together.
        flags = FormItemsDao.withNoWrap(!editable, flags);
        FormItemsDao.setNoWrap(getDatabase(), recId, !editable);
    }

    /**
     * Reads the column indexes of this item from the cursor and creates the value handlers.
     */
    public void bindColumns(Cursor cursor) {
        if (columnNames != null) {
            int length = columnNames.length;
            columnIndexes = new int[length];
            for (int i = 0; i < length; i++) {
                columnIndexes[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
            }
        } else {
            String[] dbNames = getDbNames();
            int length = dbNames.length;
            columnIndexes = new int[length];
            for (int i = 0; i < length; i++) {
                columnIndexes[i] = cursor.getColumnIndexOrThrow(dbNames[i]);
            }
        }
        // The primary handler uses the saved-data format and the secondary handler the current
        // format, so updateFromCursor converts stored values into the current format.
        primaryHandler = createHandler(getSecondFormat());
        idColumn = columnIndexes[0];
        secondaryHandler = createHandler(format);
    }

    /**
     * linkString is reset first and set again only when the link parses, so hasLink is false after
     * a parse failure. The link JSON is relinked for this group, saved back when relinking changed
     * it, and its first "connection" entry decides linkedFormat.
     */
    private void parseLink(GroupContext context, ArrayList<String> messages) {
        linkString = null;

        if (!TextUtils.isEmpty(link)) {
            try {
                linkData = new JSONObject(link);

                boolean hasChanges = LinkUtils.relinkObject(context.groupAccess, form.getTableName(),
                        linkData, messages, context.settings);

                if (hasChanges) {
                    linkString = linkData.toString();
                    FormItemsDao.setLink(context.groupAccess, recId, linkString);
                } else {
                    linkString = linkData.toString();
                }

                JSONArray objects = linkData.optJSONArray("connection");
                // Only the first connection is inspected; a missing "formDb" or "fieldDbName"
                // throws JSONException, which clears linkString but leaves linkData set.
                if (objects != null && objects.length() >= 1) {
                    JSONObject connection = objects.getJSONObject(0);

                    String linkFormDb = connection.getString("formDb");
                    String linkFieldDb = connection.getString("fieldDbName");


                    // Loading the linked form may add errors to messages; a null result marks the
                    // link broken without a message of its own.
                    FormDb form = FormManager.getInstance().loadCached(context, linkFormDb, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.APPEND_ERRORS, messages);
                    if (form != null) {
                        FormDbItem field = form.getFieldByColumn(linkFieldDb);
                        if (field != null) {
                            linkedFormat = field.getFormat();
                        } else {
                            linkString = null;
                            linkBroken = true;
                            messages.add("Missing Field: <b>" + linkFormDb + "." + linkFieldDb + "</b>");
                        }
                    } else {
                        linkString = null;
                        linkBroken = true;
                    }

                }
                // Commands are parsed even when the link was marked broken above.
                linkCommands = CommandFactory.parseCommandObject(context, linkData);

            } catch (JSONException e) {
                linkString = null;
            }
        }
    }

    public boolean isEntryOrControl() {
        return dataType == 0 || dataType == 2;
    }

    public boolean isListFromSource() {
        return FormItemsDao.isListLastDefault(flags);
    }

    public String getDbName() {
        return dbName;
    }

    public boolean isSaved() {
        return FormItemsDao.isCreated(flags);
    }

    /**
     * Throws when the item row has no sync id. A null bitmap still saves against the existing
     * imageRecId, passing a null blob.
     */
    private void saveImage(long recId, Bitmap bitmap) {
        String uuid = FormItemsDao.ensureSyncId(getDatabase(), recId);
        if (TextUtils.isEmpty(uuid)) {
            throw new IllegalStateException("No Guid for FormItemLabelImage");
        }
        if (bitmap != null) {
            imageRecId = ExtrasStore.save(getDatabase(), imageRecId, uuid, "imageBlob", ImageUtils.toPngBytes(bitmap));
        } else {
            ExtrasStore.save(getDatabase(), imageRecId, uuid, "imageBlob", null);
        }
    }

    /**
     * Only the first call records the hash, so later edits show up in isModified until a new
     * instance is loaded.
     */
    private void takeSnapshot() {
        if (snapshotHash == 0) {
            snapshotHash = hashCode();
        }
    }

    /**
     * Each non-empty equation is replaced by the editor's sanitized form for this item's value
     * kind; empty equations are left as they are.
     */
    public void applyFormulas(EquationEditor eqChecker) {
        if (!TextUtils.isEmpty(mainEquation)) {
            mainEquation = eqChecker.sanitize(mainEquation, getValueKind());
        }
        if (!TextUtils.isEmpty(initEquation)) {
            initEquation = eqChecker.sanitize(initEquation, getValueKind());
        }
    }

    /**
     * Labels have no database columns and return null. Entries and controls derive their names
     * from getDbNameOrName, which may set dbName as a side effect.
     */
    public String[] getDbNames() {
        switch (dataType) {
            case 0:
                return format.getColumnNames(getDbNameOrName());
            case 2:
                return controlType.getKeys(getDbNameOrName());
            case 1:
                return null;
        }
        return null;
    }

    /**
     * Labels are never data items; for controls the control type decides.
     */
    public boolean isDataItem() {
        switch (dataType) {
            case 0:
                return true;
            case 2:
                return controlType.isRequired();
            case 1:
                return false;
        }
        throw new RuntimeException("FormDbItem.isDataItem");
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEntry() {
        return dataType == 0;
    }

    public boolean isNotButton() {
        return !(dataType == 2 && getControlType() == ControlType.BUTTON);
    }

    /**
     * A control with no entry format gets a fixed one: decimal for remote total, max and min,
     * integer for counts, null for remote field and search. Buttons and remote tables throw
     * IllegalStateException.
     */
    public EntryFormat getEntryFormat() {
        if (format == null && controlType != null) {
            switch (controlType) {
                case REMOTE_FIELD:
                case SEARCH_REMOTE:
                    return null;

                case REMOTE_TOTAL:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    return EntryFormat.FORMAT_FLOAT_D2;


                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                    return EntryFormat.FORMAT_INT;

                case BUTTON:
                case REMOTE_TABLE:
                    throw new IllegalStateException("FormDbItem.getEntryOrControlType calling on " + controlType);
            }

        }
        return format;
    }

    public EntryFormat getFormat() {
        return format;
    }

    public boolean isEntryItem() {
        return dataType == 0;
    }

    public String getMainEquation() {
        return mainEquation;
    }

    public boolean isEntryOrRemoteField() {
        // && binds tighter than ||, so this holds for every entry, and for a control only when it
        // is a remote field.
        return dataType == 0 || dataType == 2 && controlType == ControlType.REMOTE_FIELD;
    }

    public boolean isHidden() {
        return FormItemsDao.isHidden(flags);
    }

    /**
     * Entries decide by their format's read-only test and controls by whether the control type is
     * numeric; labels and unknown types return false.
     */
    public boolean hasStoredValue() {
        switch (dataType) {
            case 0:
                return format.isReadOnly();
            case 2:
                return controlType.isNumeric();
            case 1:
                return false;
        }
        return false;
    }

    public boolean isDataColumn() {
        switch (dataType) {
            case 0:
                return true;
            case 2:
                return controlType.isSearchable();
            case 1:
                return false;
        }
        // Reached only for a dataType outside 0 to 2.
        throw new RuntimeException("FormDbItem.isDataItem");
    }

    public int getFlags() {
        return flags;
    }

    public boolean isRequiredNotWriteOnce() {
        // True when flag bit 64 is set and the write-once flag is not.
        return FormItemsDao.isFlagBit64(flags) && !isWriteOnce();
    }

    public FormDb getForm() {
        return form;
    }

    public boolean isNotPersisted() {
        return !FormItemsDao.isNoEmptyListValues(flags);
    }

    public String getFormName() {
        return form.getTableName();
    }

    public boolean isListEnabled() {
        return FormItemsDao.isListboxFlag(flags);
    }

    public boolean isReadOnlyList() {
        return FormItemsDao.isMultiSelect(flags);
    }

    public boolean isRequired() {
        return FormItemsDao.isRequired(flags);
    }

    public GroupAccess getDatabase() {
        return form.getDatabaseManager();
    }

    public boolean isTempEntry() {
        return FormItemsDao.isReadOnly(flags);
    }

    public String getHint() {
        return hint;
    }

    public boolean isUnique() {
        // Counter formats count as unique even without the unique flag bit; isUniqueFlag tests the
        // bit alone.
        return FormItemsDao.isUnique(flags) || format != null && getFormat().isCounter();
    }

    public String getLink() {
        return link;
    }

    public boolean isUniqueFlag() {
        return FormItemsDao.isUnique(flags);
    }

    /**
     * Adds the value of one column to the insert values.  Picture fields keep the file name and
     * the file bytes in separate columns.
     *
     * @param columnName The column this value is for.
     * @param value      The value to store.
     * @param values     The content values to add to.
     */
    public void addFieldValue(String columnName, String value, ContentValues values) {

        // For pictures, the first derived column stores the text value and the second stores the
        // bytes decoded from the text; a column name matching neither is ignored. A decode error
        // is logged and leaves that column out. Every other format writes to quotedName, whatever
        // columnName was passed.
        switch (getFormat()) {

            case FORMAT_PICTURE:
                final String[] keys = getDbNames();
                if (keys[0].equals(columnName)) {
                    DbUtils.putStringOrNull(values, "\"" + columnName + "\"", value);
                } else if (keys[1].equals(columnName)) {

                    byte[] fileBytes = null;
                    try {
                        if (!TextUtils.isEmpty(value)) {
                            fileBytes = BinaryTextCodec.decode(value);
                        }
                        DbUtils.putBlobOrNull(values, "\"" + columnName + "\"", fileBytes);
                    } catch (IOException e) {
                        Log.d("SF", "addDBFieldValue " + e.getMessage());
                    }
                }
                break;

            default:
                DbUtils.putStringOrNull(values, getQuotedName(), value);
                break;
        }

    }

    public String getInitEquation() {
        return initEquation;
    }

    /**
     * Returns the database name, falling back to the item name when none is set.
     *
     * @return The database name.
     */
    public String getDbNameOrName() {
        // Fills an empty dbName from the name, so every later call and getQuotedName see the same
        // value.
        if (TextUtils.isEmpty(dbName)) {
            setDbName(name);
        }
        return dbName;
    }

    public boolean isWriteOnce() {
        return FormItemsDao.isWriteOnce(flags);
    }

    /**
     * Adjusts the "C" value of the COUNT section by one, up for FORMAT_COUNT and down for
     * FORMAT_COUNT_DN, and saves the JSON; C=5 becomes 6 or 4. With no COUNT section, or no
     * integer C, nothing changes or is saved.
     */
    public void incrementCount(GroupAccess database) {
        if (dataType == 0) {
            if (format == EntryFormat.FORMAT_COUNT) {
                JSONObject dataJson = getJsonSection("COUNT");
                if (dataJson == null) {
                    return;
                }
                try {
                    dataJson.put("C", dataJson.getInt("C") + 1);
                    saveDataJson(database);
                } catch (JSONException e) {
                }
            } else if (format == EntryFormat.FORMAT_COUNT_DN) {
                JSONObject dataJson = getJsonSection("COUNT");
                if (dataJson == null) {
                    return;
                }
                try {
                    dataJson.put("C", dataJson.getInt("C") - 1);
                    saveDataJson(database);
                } catch (JSONException e) {
                }
            }
        }
    }

    public void appendColumns(StringBuilder sql) {
        // Each column is preceded by ", ", so the caller's SQL must already hold an earlier
        // column.
        for (String column : getDbNames()) {
            sql.append(", ");
            format.appendColumn(sql, column);
        }
    }

    /**
     * Writes only the listbox column of the item row and needs a saved recId; the DAO is released
     * after the update.
     */
    private void saveDataJson(GroupAccess database) {
        if (recId == -1) {
            throw new IllegalArgumentException("saveJson: no record id.");
        }
        FormItemsDao formItemsDao = FormItemsDao.create(database);
        ContentValues values = new ContentValues();
        putDataJson(values);
        formItemsDao.update(recId, values);
        formItemsDao.release();
    }

    /**
     * A null dataJson stores SQL NULL, clearing any earlier JSON.
     */
    private void putDataJson(ContentValues values) {
        if (dataJson != null) {
            values.put("listbox", dataJson.toString());
        } else {
            values.putNull("listbox");
        }
    }

    public boolean isLocked() {
        return FormItemsDao.isLoadLast(flags);
    }

    public void appendColumn(StringBuilder query, String dbName) {
        format.appendColumn(query, dbName);
    }

    public JSONObject getLinkData() {
        return linkData;
    }

    /**
     * Returns null for an entry whose format is not unique unless allowUnique is set, and for a
     * control with no type, or with no resolvable value type unless allowUntyped is set. Picture
     * entries use dbName plus "_file" as the key and controls use "!" plus the name.
     */
    public FormField createDescriptor(String uuid, String hint, boolean allowUntyped, boolean allowUnique) {
        ValueKind formValueType = null;
        FormFieldType formType = null;
        String formKey = dbName;
        String formName = displayName;
        String formFormatName = null;
        switch (dataType) {
            case 0:
                if (!format.isUnique() && !allowUnique) {
                    return null;
                }

                if (format == EntryFormat.FORMAT_PICTURE) {
                    formKey = formKey + "_file";
                }

                formType = FormFieldType.typeOfDefinition(format, flags);
                formFormatName = format.getKey();
                formValueType = format.getDefaultValueType();
                break;

            case 1:
                formType = FormFieldType.LABEL;
                formFormatName = labelType.getKey();
                break;

            case 2:
                if (controlType == null) {
                    return null;
                }

                formValueType = controlType.resolveValueType(getDatabase(), recId);
                if (!allowUntyped && formValueType == null) {
                    return null;
                }

                formFormatName = controlType.getKey();
                formType = FormFieldType.typeOfChoices(controlType);
                formKey = "!" + name;
                break;

        }

        if (TextUtils.isEmpty(formName)) {
            formName = name;
        }

        return new FormField(uuid, hint, formName, name, formKey, dataType, flags, formFormatName, formValueType, formType);

    }

    public boolean isBarcode() {
        return FormItemsDao.isBarcode(flags);
    }

    public ElementType getLabelType() {
        return labelType;
    }

    /**
     * Temp entries get an EmptyEntryDataSet and other entries a PictureEntryDataSet. Labels,
     * controls with a broken link and unknown types get null.
     */
    public BaseField createControl(FormDataSet rowDataSet) {
        switch (dataType) {
            case 0:
                if (isTempEntry()) {
                    return new EmptyEntryDataSet(this, rowDataSet);
                } else {
                    return new PictureEntryDataSet(this, rowDataSet);
                }

            case 1:
                return null;

            case 2:
                if (!linkBroken) {
                    return new RemoteLookupField(this, rowDataSet);
                }
        }
        return null;
    }

    public boolean isPlainEntry() {
        if (dataType == 0) {
            // Only entries can qualify; the result comes from the format's count-type test.
            return format.isCountType();
        }
        return false;
    }

    /**
     * The format change is measured before flags and format are overwritten, because the
     * comparison is against the current format. The intent must carry this item's exact name.
     */
    public boolean updateFromIntent(Context context, Intent data) {
        boolean formatChanged = isFormatChanged(data);
        flags = data.getIntExtra("com.sailform.flags", EntryFormat.FORMAT_TEXT.getSqlType());
        loadFormatFromIntent(data.getIntExtra("com.sailform.type", -1), data.getStringExtra("item.format"));
        if (!name.equals(data.getStringExtra("item.name"))) {
            throw new RuntimeException("updateFromIntent Name does not match");
        }
        readIntentExtras(context, data);
        return formatChanged;
    }

    /**
     * Returns defaultValue when the section is missing or the key is absent or not an integer.
     */
    public int getJsonInt(String sectionName, String name, int defaultValue) {
        JSONObject dataJson = getJsonSection(sectionName);
        if (dataJson != null) {
            try {
                return dataJson.getInt(name);
            } catch (JSONException e) {
                // use default.
            }
        }
        return defaultValue;
    }

    /**
     * Returns the list positions to select by default, offset by one when the list starts with a
     * clear item.
     */
    public List<Integer> getSelectedIndexes(BaseField field) {
        // In source mode the field's current text is split at commas and matched against each
        // entry's "N"; otherwise entries whose "D" is true are chosen. The offset applies when the
        // list is not read-only and the not-persisted test holds, which is also when getListItems
        // adds the clear row. For [A,B,C] with value "A,C" and a clear row, the result is [1,3].
        JSONArray array = getJsonArray("LIST");
        List<Integer> selected = null;
        if (array != null) {
            try {
                int length = array.length();
                if (isListFromSource()) {
                    String value = field.getValueText();
                    if (!TextUtils.isEmpty(value)) {
                        List<String> values = SailUtils.splitCommaList(value);
                        for (int i = 0; i < length; i++) {
                            if (values.contains(array.getJSONObject(i).getString("N"))) {
                                if (selected == null) {
                                    selected = new ArrayList<>();
                                }
                                if (!isReadOnlyList() && isNotPersisted()) {
                                    selected.add(i + 1);
                                } else {
                                    selected.add(i);
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        if (array.getJSONObject(i).getBoolean("D")) {
                            if (selected == null) {
                                selected = new ArrayList<>();
                            }
                            if (!isReadOnlyList() && isNotPersisted()) {
                                selected.add(i + 1);
                            } else {
                                selected.add(i);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // keep the indexes found so far
            }
        }
        // With no match, the result is null when the not-persisted test holds; otherwise it is
        // [0], which selects the first row of getListItems.
        if (selected == null) {
            if (isNotPersisted()) {
                return null;
            }
            selected = new ArrayList<>();
            selected.add(0);
        }
        return selected;
    }

    public boolean isPicklist() {
        return format != null && format.isIndexed();
    }

    /**
     * Change actions run through the activity when it is a CommandRunner, and runCommands is then
     * handed the callback; otherwise the callback is completed here at once, if it is non-null.
     */
    public void showListPicker(GroupContext context, FormDataSet formDataSet, PublishSubject<CommandResult> callback) {
        List<CommandGroup> commands = getChangeActions(context);
        if (commands != null && commands.size() > 0) {
            Activity activity = context.getActivity();
            if (activity instanceof CommandExecuter.CommandRunner) {
                ((CommandExecuter.CommandRunner) activity).runCommands(formDataSet, commands, callback, -1, false, false, null);
                return;
            }
        }
        if (callback != null) {
            callback.onCompleted();
        }
    }

    /**
     * Binds to the single dbName column and builds the secondary handler from the parent of the
     * current format, so the format must have a parent.
     */
    public void rebindCursor(Cursor cursor) {
        idColumn = cursor.getColumnIndexOrThrow(getDbName());
        primaryHandler = createHandler(format);
        secondaryHandler = format.getParent().createColumn(null, numberFormat, form.getTableName(), getDbName(), name);
    }

    public EntryFormat getSecondFormat() {
        return secondFormat;
    }

    /**
     * Throws when the type extra is missing. For entries, the format named in the intent is looked
     * up by enum name and compared with the current format; labels and controls always report no
     * change.
     */
    private boolean isFormatChanged(Intent data) {
        int type = data.getIntExtra("com.sailform.type", -1);
        if (type == -1) {
            throw new IllegalArgumentException("FormDbItem.formatChanged has invalid EXTRA_TYPE");
        }
        if (type == 0) {
            EntryFormat format = EntryFormat.fromName(data.getStringExtra("item.format"), null);
            if (format == null)
                throw new IllegalArgumentException("FormDbItem.formatChanged has invalid EXTRA_FORMAT");
            return format.isDataFormatChanged(this.format);
        }
        return false;
    }

    /**
     * Only entries have a saved format; it is sent as an enum name alongside the current one.
     */
    private String getSavedFormatName() {
        if (dataType != 0)
            return null;
        return secondFormat.name();
    }

    /**
     * Overwrites the text fields with the extras as given, including nulls; dbName, flags, the
     * format and colOrder are not touched here.
     */
    private void readIntentExtras(Context context, Intent data) {
        displayName = data.getStringExtra("item.displayName");
        mainEquation = data.getStringExtra("garvalio.math.equation");
        initEquation = data.getStringExtra("garvalio.math.init");

        link = data.getStringExtra("garvalio.link");
        hint = data.getStringExtra("item.hint");

        // A missing or empty data JSON keeps the previous dataJson; only invalid JSON clears it.
        parseDataJson(data.getStringExtra("com.garvalio.datajson"));

        switch (dataType) {
            case 0:
                setNumberFormat(data.getParcelableExtra("item.numberFormat"));
                break;


            case 1:
                switch (getLabelType()) {
                    case IMAGE:
                        // For image labels the link extra holds an internal file name, which is
                        // decoded into the label's bitmap.
                        if (!TextUtils.isEmpty(link)) {
                            Bitmap image = ImageUtils.decodeInternalFile(context, link, 1);
                            setImage(image);
                        }
                        break;

                    default:
                        break;
                }

                break;


            case 2:
                break;
        }


    }

    private void parseDataJson(String dataJson) {
        if (!TextUtils.isEmpty(dataJson)) {
            try {
                this.dataJson = new JSONObject(dataJson);
            } catch (JSONException e) {
                this.dataJson = null;
            }
        }
    }

    /**
     * Updates the array in memory and in the item's row. Dropping listItems does not change
     * getListItems, which rebuilds the list on every call.
     */
    public void setDataArray(String name, JSONArray array) {
        if (this.dataJson == null) {
            this.dataJson = new JSONObject();
        }
        try {
            this.dataJson.put(name, array);
        } catch (JSONException e) {
            // ignored.
        }
        FormItemsDao.putJsonArray(getDatabase(), recId, name, array);

        listItems = null;//force reload.
    }

    /**
     * Row order is the optional clear row (id 1), then one row per "N" value (null id), then the
     * optional edit row (id 3) when showEdit is set and isVisible holds. The same list instance is
     * cleared and refilled on each call, so an earlier result changes too. An empty or missing
     * LIST gives an empty list without the clear or edit rows.
     */
    public List<ListBoxObjectItem<Integer>> getListItems(boolean showEdit) {
        if (listItems != null) {
            listItems.clear();
        } else {
            listItems = new ArrayList<>();
        }

        JSONArray array = getJsonArray("LIST");

        if (array != null) {
            try {
                int size = array.length();
                if (size > 0) {
                    if (!isReadOnlyList() && isNotPersisted()) {

                        listItems.add(new ListBoxObjectItem<>(1, SpannableTextKt.greySpanned(clearLabel),
                                SpannedString.valueOf(""), false, DrawableIds.listbox_states, -1, DrawableIds.delete_sm));
                    }
                    for (int i = 0; i < size; i++) {
                        JSONObject item = array.getJSONObject(i);
                        listItems.add(new ListBoxObjectItem<Integer>(null, item.getString("N"), false, isReadOnlyList()));
                    }
                    if (showEdit ) {
                        if(isVisible()) {
                            listItems.add(new ListBoxObjectItem<>(3, SpannableTextKt.greySpanned(editLabel),
                                    SpannedString.valueOf(""), false, DrawableIds.listbox_states, -1, DrawableIds.ic_edit_sm));
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("SF", "Error loading JSONData " + e.getMessage());
            }
        }

        return listItems;
    }

    public JSONObject getJsonSection(String name) {
        JSONObject dataJson = getDataJson();
        return dataJson == null ? null : dataJson.optJSONObject(name);
    }

    public boolean isEntryType() {
        return dataType == 0;
    }

    public void setCallback(ConnectionLink connectionLink) {
    }

    /**
     * Pictures and items without an entry format have no single-column match; otherwise this
     * gives, for example, "\"amount\"=?".
     */
    public String getWhereClause() {
        if (format == null || format == EntryFormat.FORMAT_PICTURE) {
            return null;
        }

        return getQuotedName() + "=?";
    }

    public void collectEventIds(ArrayList<String> formDbs) {
        if (linkData != null) {
            LinkUtils.collectFormDbs(linkData, formDbs);
        }
    }

    public void resetSecondFormat() {
        secondFormat = format;
    }

    public boolean hasDistinctFormats() {
        return format.isDataTypeDifferent(secondFormat);
    }

    /**
     * Entries ask the format for the picture column derived from dbName; labels and controls
     * return dbName itself.
     */
    public String getFieldName() {
        if (dataType == 0) {
            return format.getPictureColumn(dbName);
        } else {
            return dbName;
        }
    }

    /**
     * Reflects the last parseLink result, or the raw link when loadFromRecord ran without
     * settings.
     */
    public boolean hasLink() {
        return !TextUtils.isEmpty(linkString);
    }

    public boolean isReadOnlyFormat() {
        return format.isLocked();
    }

    public String getName() {
        return name;
    }

    public boolean isFormatCompatible() {
        return format.isCompatibleWith(getSecondFormat());
    }

    public boolean hasLimit() {
        switch (dataType) {
            case 0:
                return getFormat().isSortable();
            case 2:
                return getControlType().isHidden();
            default:
                return false;
        }
    }

    /**
     * Without settings the raw link is taken as linkString, and no relinking, event processing or
     * snapshot happens. With settings the steps run in order, so the snapshot includes the parsed
     * link commands.
     */
    public void loadFromRecord(GroupContext context, ArrayList<String> messages) {
        linkData = null;
        if (context.settings == null) {
            linkString = link;
            return;
        }

        parseLink(context, messages);
        runFocusEvents(context, messages);
        takeSnapshot();

    }

    public FieldSummary getNumberFormat() {
        return numberFormat;
    }

    public void saveImageFor(long recId) {
        saveImage(recId, image);
    }

    public boolean hasLabelFormat() {
        return getFormat().getParent() != null;
    }

    /**
     * Needs bindColumns or rebindCursor first for the handlers and idColumn. The stored value is
     * loaded, copied into the current-format handler without a UI update, put into values, and
     * then the old column is set to NULL.
     */
    public void updateFromCursor(GroupContext context, SQLiteDatabase database, Cursor cursor, ContentValues values) {
        primaryHandler.loadColumn(database, cursor, idColumn);
        primaryHandler.copyTo(context, secondaryHandler, BaseField.UpdateMode.NO_UPDATE_UI);
        secondaryHandler.putValues(values);
        if(quotedColumn!=null) {
            values.putNull(quotedColumn);
        }
    }

    public boolean hasEquations() {
        return !TextUtils.isEmpty(mainEquation) || !TextUtils.isEmpty(initEquation);
    }

    public String getPictureDir() {
        JSONObject pictureLocation = getJsonSection("PICTURE_DIR");
        return pictureLocation == null ? null : pictureLocation.optString("dirName");
    }

    public boolean isPlainFormat() {
        switch (dataType) {
            case 0:
                return format.isUnique();
            case 2:
                return controlType.hasQuotedValueString();
            default:
                return false;
        }
    }

    public boolean isMandatoryFlag() {
        return FormItemsDao.isNoWrap(flags);
    }

    public String getQuotedName() {
        return quotedName;
    }

    /**
     * Save this entry to the FormFields db table.
     *
     * @param context The context.
     * @param dao     The form items table.
     * @param recId   The id of the parent form.
     * @param values  Pre allocated db value map.
     */
    public void saveToDb(Context context, FormItemsDao dao, String recId, ContentValues values) {
        // The caller's values map is cleared first, so nothing from an earlier item leaks into
        // this row.
        values.clear();
        if (this.recId == -1 && isPreserved()) {
            throw new RuntimeException("Deleted item never been saved");
        }

        values.put("formid", recId);
        values.put("flags", flags);
        values.put("title", name);
        DbUtils.putStringOrNull(values, "prompt", displayName);
        // Only entries require and store a dbName; a missing one throws instead of writing a row
        // without a column name.
        if (dataType == 0) {
            if (TextUtils.isEmpty(dbName)) {
                throw new RuntimeException("No DbName when saving " + name);
            }
            values.put("dbname", dbName);
        }

        // The link is written only for pro or upgraded app types, and then from the parsed
        // linkString, not the raw link.
        if(AppUtils.getAppType(context).isProOrUpgraded()) {
            DbUtils.putStringOrNull(values, "link", linkString);
        }

        DbUtils.putStringOrNull(values, "hint", hint);
        values.put("type", dataType);
        values.put("format", getFormatDbName());
        // A null style is left out of values, so an update keeps the stored style instead of
        // clearing it.
        if (numberFormatJson != null) {
            values.put("style", numberFormatJson.toString());
        }


        putDataJson(values);


        values.put("col_order", colOrder);

        // Equations are written only when planning is allowed; empty ones are stored as NULL.
        if(AppUtils.getAppType(context).allowsPlanning) {
            if (!TextUtils.isEmpty(mainEquation)) {
                DbUtils.putStringOrNull(values, "equation", mainEquation);
            } else {
                DbUtils.putStringOrNull(values, "equation", null);
            }

            if (!TextUtils.isEmpty(initEquation)) {
                DbUtils.putStringOrNull(values, "init", initEquation);
            } else {
                DbUtils.putStringOrNull(values, "init", null);
            }
        }

        // The first save inserts and keeps the new row id, so later saves update that row.
        if (this.recId == -1) {
            this.recId = dao.insert(values);
        } else {
            dao.update(this.recId, values);
        }

        // Runs after the insert, because saveImage needs a row id for the sync-id lookup.
        saveImageFor(this.recId);

    }

    public void putValue(ContentValues group) {
        // The format decides what it puts under the quoted column name.
        format.putCheckboxValue(getQuotedName(), group);
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Compares every derived column name with every given name, ignoring case and skipping empty
     * derived names; a null array matches nothing.
     */
    public boolean matchesAny(String[] columnNames) {

        if(columnNames == null) {
            return false;
        }

        for (String dbName : getDbNames()) {
            for (String columnName : columnNames) {
                if (!TextUtils.isEmpty(dbName) && dbName.equalsIgnoreCase(columnName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The indexes come from getSelectedIndexes and use the same offset as the rows of
     * getListItems(true). With a clear row, [1,3] over A,B,C picks A and C, which are joined and
     * set as the default. Indexes past the end of the list are skipped.
     */
    private void setDefaultFromList(GroupContext context, BaseField field, List<Integer> selectedIndexes) {
        List<ListBoxObjectItem<Integer>>  listItems = getListItems(true);
        List<String> selectedValues = new ArrayList<>();
        for(int i:selectedIndexes) {
            if(listItems.size() > i) {
                selectedValues.add(listItems.get(i).getLabel().toString());
            }
        }
        String result = SailUtils.joinStrings(selectedValues);
        field.getField().setString(context, result, BaseField.UpdateMode.SET_DEFAULT);
    }
    public long getRecId() {
        return recId;
    }

    public void setColOrder(int colOrder) {
        this.colOrder = colOrder;
    }

    /**
     * The flag changes in memory before the recId check, so an unsaved item throws with the bit
     * already set.
     */
    public void markCreated() {
        flags = FormItemsDao.withCreated(true, flags);
        if (recId == -1) {
            throw new RuntimeException("No mRecId for FormDbItem");
        }
        FormItemsDao.setCreated(getDatabase(), recId, true);
    }

    /**
     * Writes the display name with the dbName in parentheses, then the details four spaces further
     * in. Entries list their flags, number format, equations and events; controls list their
     * events; labels their type.
     */
    public void writeDescription(Context context, GroupAccess groupAccess, FileOutputStream stream, int indent, List<String> depList)
            throws IOException {

        if (TextUtils.isEmpty(getDbName())) {
            SailUtils.writeIndentedLine(stream, indent, getDisplayName());
        } else {
            SailUtils.writeIndentedLine(stream, indent, getDisplayName() + " (" + getDbName() + ")");
        }
        indent += 4;
        if (!TextUtils.isEmpty(name)) {
            SailUtils.writeIndentedLine(stream, indent, "INTERNAL NAME: " + name);
        }

        switch (dataType) {
            case 0:
                SailUtils.writeIndentedLine(stream, indent, "ENTRY " + getFormat().name());

                StringBuilder builder = new StringBuilder();
                builder.append("FLAGS:");
                if (isRequired()) {
                    builder.append(" Required");
                }
                if (isUnique()) {
                    builder.append(" Unique");
                }
                if (isWriteOnce()) {
                    builder.append(" Write Once");
                }
                if (isTempEntry()) {
                    builder.append(" Temp");
                }
                if (isBarcode()) {
                    builder.append(" Barcode");
                }
                if (isHidden()) {
                    builder.append(" Hidden");
                }

                // "FLAGS:" is six characters, so a longer builder means at least one flag was
                // appended, and an empty flags line is never written.
                if(builder.length() > 6) {
                    SailUtils.writeIndentedLine(stream, indent, builder.toString());
                }

                if (numberFormat != null) {
                    SailUtils.writeIndentedLine(stream, indent, "NUMBER FORMAT " + numberFormat.toString());
                }

                writeEquations(stream, indent);

                writeEvents(context, groupAccess, stream, indent, depList);
                break;


            case 1:
                SailUtils.writeIndentedLine(stream, indent, "LABEL " + getLabelType().name());
                break;


            case 2:
                SailUtils.writeIndentedLine(stream, indent, "CONTROL " + getControlType().name());
                writeEvents(context, groupAccess, stream, indent, depList);
                break;

            default:

        }
    }

    /**
     * Writes the connection from linkString first, then the got-focus, lost-focus and change
     * commands, each nested two spaces deeper.
     */
    private void writeEvents(Context context, GroupAccess database, FileOutputStream stream, int indent, List<String> depList)
            throws IOException {
        if (!TextUtils.isEmpty(linkString)) {
            SailUtils.writeIndentedLine(stream, indent, "CONNECTION:");
            LinkUtils.printLink(context, database, stream, indent + 2, linkString, depList);
        }

        JSONObject objs = getEventCommand("GOT_FOCUS");
        if (objs != null) {
            SailUtils.writeIndentedLine(stream, indent, "GOT FOCUS:");
            LinkUtils.printLinkObject(context, database, stream, indent + 2, depList, objs);
        }

        objs = getEventCommand("LOST_FOCUS");
        if (objs != null) {
            SailUtils.writeIndentedLine(stream, indent, "LOST FOCUS:");
            LinkUtils.printLinkObject(context, database, stream, indent + 2, depList, objs);
        }

        objs = getEventCommand("ON_CHANGE");
        if (objs != null) {
            SailUtils.writeIndentedLine(stream, indent, "ON CHANGE:");
            LinkUtils.printLinkObject(context, database, stream, indent + 2, depList, objs);
        }


    }

    private void writeEquations(FileOutputStream stream, int indent) throws IOException {
        if (!TextUtils.isEmpty(initEquation)) {
            SailUtils.writeIndentedLine(stream, indent, "INIT EQUATION: " + initEquation);
        }

        if (!TextUtils.isEmpty(mainEquation)) {
            SailUtils.writeIndentedLine(stream, indent, "MAIN EQUATION:" + mainEquation);
        }
    }

    /**
     * Invalid JSON is only printed, leaving numberFormat and numberFormatJson unchanged; empty
     * input is ignored.
     */
    private void parseNumberFormat(String style) {
        if (!TextUtils.isEmpty(style)) {
            try {
                numberFormatJson = new JSONObject(style);
                numberFormat = FieldSummary.fromJson("item.numberFormat", numberFormatJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int hashCode() {
        // name is dereferenced without a null check, so it must be set before hashing. The fields
        // are combined with the usual factor of 31, and the list items and image are included, so
        // rebuilding either changes the hash that isModified compares.
        int result = name.hashCode();
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (dbName != null ? dbName.hashCode() : 0);
        result = 31 * result + (linkCommands != null ? linkCommands.hashCode() : 0);
        result = 31 * result + (mainEquation != null ? mainEquation.hashCode() : 0);
        result = 31 * result + (initEquation != null ? initEquation.hashCode() : 0);
        result = 31 * result + (linkString != null ? linkString.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (numberFormat != null ? numberFormat.hashCode() : 0);
        result = 31 * result + (linkedFormat != null ? linkedFormat.hashCode() : 0);
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        result = 31 * result + dataType;
        result = 31 * result + flags;
        result = 31 * result + (numberFormatJson != null ? numberFormatJson.hashCode() : 0);
        result = 31 * result + colOrder;
        result = 31 * result + (format != null ? format.hashCode() : 0);
        result = 31 * result + (secondFormat != null ? secondFormat.hashCode() : 0);
        result = 31 * result + (controlType != null ? controlType.hashCode() : 0);
        result = 31 * result + (labelType != null ? labelType.hashCode() : 0);
        result = 31 * result + (dataJson != null ? dataJson.hashCode() : 0);
        result = 31 * result + (listItems != null ? listItems.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Formatted as form name, a dot, then item name.
        return form.getFormName() + "." + getName();
    }

    public JSONArray getJsonArray(String section) {
        JSONObject dataJson = getDataJson();
        return dataJson == null ? null : dataJson.optJSONArray(section);
    }

    /**
     * Applies the default value of this item to the field.
     */
    public void applyDefaults(GroupContext context, BaseField field) {

        // Checkbox formats get a fixed boolean and count formats the stored COUNT value, default
        // 1. Other entries use the list default when one applies and the field's row default
        // otherwise. Remote controls are refreshed; labels and other controls are left alone.
        switch (dataType) {
            case 0:
                switch (format) {

                    case FORMAT_CHECKBOX_OFF:
                        field.getField().setBooleanAndNotify(context, false, BaseField.UpdateMode.SET_DEFAULT);
                        break;

                    case FORMAT_CHECKBOX_ON:
                        field.getField().setBooleanAndNotify(context, true, BaseField.UpdateMode.SET_DEFAULT);
                        break;

                    case FORMAT_COUNT:
                    case FORMAT_COUNT_DN:
                        int count = getJsonInt("COUNT", "C", 1);
                        field.getField().setInteger(context, count, BaseField.UpdateMode.SET_DEFAULT);
                        break;

                    default:
                        if(!applyListDefault(context, field)) {
                            field.getField().applyToRow(context, BaseField.UpdateMode.SET_DEFAULT);
                        }

                        break;
                }
                break;

            case 2:
                switch (controlType) {
                    case REMOTE_TABLE:
                    case REMOTE_TOTAL:
                    case REMOTE_MAX:
                    case REMOTE_MIN:
                    case REMOTE_COUNT:
                    case REMOTE_COUNT_ALL:
                    case REMOTE_FIELD:
                    case SEARCH_REMOTE:
                        field.updateField(context);
                        break;
                }
                break;
        }
    }

    public EntryFormat getLinkedFormat() {
        return linkedFormat;
    }

    /**
     * Uses the same keys that readIntentExtras and the intent constructor read, sending enum names
     * for the formats. The parsed linkString is sent as the link, so a round trip replaces the raw
     * link with it.
     */
    public void writeToIntent(Context context, Intent intent) {
        intent.putExtra("item.name", name);
        intent.putExtra("item.displayName", displayName);
        intent.putExtra("item.format", getFormatTypeName());
        intent.putExtra("item.savedformat", getSavedFormatName());
        intent.putExtra("recId", recId);
        intent.putExtra("com.sailform.flags", flags);
        intent.putExtra("garvalio.math.equation", mainEquation);
        intent.putExtra("garvalio.math.init", initEquation);
        intent.putExtra("com.sailform.type", dataType);
        intent.putExtra("com.sailform.saved", isSaved());
        if (numberFormat != null) {
            intent.putExtra("item.numberFormat", numberFormat);
        }
        if (dataJson != null) {
            intent.putExtra("com.garvalio.datajson", dataJson.toString());
        }
        intent.putExtra("item.hint", hint);
        intent.putExtra("garvalio.link", linkString);
        if (dataType == 1) {
            switch (getLabelType()) {
                case IMAGE:
                    if (image != null) {
                        // An image label's bitmap is written as a full-quality JPEG to a private
                        // file, and the file name is added only when compression reports success.
                        try (FileOutputStream out = context.openFileOutput("cropimage.jpg", Context.MODE_PRIVATE)) {
                            if (image.compress(Bitmap.CompressFormat.JPEG, 100,
                                    out)) {
                                intent.putExtra("com.picrop.filename", "cropimage.jpg");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Entries use their format's default kind and controls the kind of their linked field's
     * format, which is null until parseLink finds one.
     */
    public ValueKind getValueKind() {
        switch (dataType) {
            case 0:
                return format.getDefaultValueType();
            case 2:
                return getLinkedValueType();
            default:
                return null;
        }
    }

    public boolean isEnabled() {
        return true;
    }
}
