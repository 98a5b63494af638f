package com.garvalio.entry;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.adapters.AsyncSearch;
import com.garvalio.adapters.LinkCursorAdapter;
import com.garvalio.commands.CommandParam;
import com.garvalio.o.param.MenuParam;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.format.EntryFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link from an owner field to a field of a remote form, together with the
 * type of operation (search, put value, add to, subtract from, ...) done on it.
 *
 * @see com.garvalio.entry.ConnectionForm
 */
public class ConnectionLink {

    /**
     * FOR_REMOTE_ONLY links take the owner's entry format. ConnectionForm.collectFixupErrors drops
     * them from its list after attaching.
     */
    public enum LinkScope {ADD_TO_CONNECTION_FORM, FOR_REMOTE_ONLY}

    private final FormDbItem owner;
    private final ConnectionType type;

    private final String filterName;
    private final String filterGuid;
    private final MenuParam layout;
    private String layoutGuid;

    private final LinkScope scope;
    private ConnectionForm form;


    /**
     * Replaced by the target field's format in bindToForm, or by the owner's entry format for
     * remote-only links.
     */
    private EntryFormat format = EntryFormat.FORMAT_TEXT;


    private String formLabel;
    private final String formDb;
    private final String quotedFormDb;
    private final String fieldDisplayName;
    private final String fieldDbName;

    private final String fieldName;
    private final String key;
    private final boolean readOnly;


    /**
     * Result of the last record search, used when no ConnectionForm is attached.
     */
    private long lastRecordId = -1L;
    /**
     * For searching
     */
    private DbFormat cachedRecord;

    /**
     * Taken from the target field's required flag in bindToForm. It adds 2 in computeFlags.
     */
    private boolean usesAddFlag;
    /**
     * Taken from the target field's write-once flag in bindToForm. It adds 1 in computeFlags.
     */
    private boolean usesSubFlag;

    ConnectionLink(FormDbItem owner, String formTable, String fieldName, JSONObject cfJson, LinkScope scope, boolean readOnly, String linkKey) {
        if (owner == null) throw new IllegalStateException("Owner Null");

        ConnectionType type = null;
        try {
            // valueOf throws IllegalArgumentException for an unknown type name. A missing "type"
            // is rethrown as IllegalArgumentException too, so the factory methods turn both into
            // null.
            type = ConnectionType.valueOf(cfJson.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("ConnectionLink failed to get Connections "+e.getMessage());
        }

        // optString gives "" for a missing key. The else branch is needed because both fields are
        // final.
        if (type.hasFilter()) {
            filterName = cfJson.optString("filterName");
            filterGuid = cfJson.optString("filterGuid");
        }else{
            filterName = null;
            filterGuid = null;
        }
        // Left null when the type has no layout guid.
        if (type.hasLayoutGuid()) {
            layoutGuid = cfJson.optString("layoutGuid");
        }

        // null when the type has no layout or when parsing fails.
        layout = createLayout(type, cfJson);


        formLabel = cfJson.optString("formName");
        fieldDisplayName = cfJson.optString("fieldDisplayName");
        this.fieldDbName = cfJson.optString("fieldDbName");

        this.scope = scope;
        this.owner = owner;
        if (scope == LinkScope.FOR_REMOTE_ONLY) {
            this.format = this.owner.getEntryFormat();
        }

        this.type = type;

        this.formDb = formTable;
        // The table name wrapped in double quotes, the SQL identifier form.
        this.quotedFormDb = "\"" + formTable + "\"";

        this.fieldName = fieldName;
        this.key = NativeSQLData.qualifiedAlias(formTable, this.fieldDbName);

        this.readOnly = readOnly;
    }

    /**
     * Returns null when the data set lacks the field, and logs it.
     */
    private BaseField findItemDataSet(FormDataSet target) {
        BaseField itemDS = target.getItem(fieldName);
        if (itemDS == null) {
            Log.d("SF", "ERROR Get Remote ItemDataSet " + fieldName + " missing.");
        }
        return itemDS;
    }

    private MenuParam createLayout(ConnectionType type, JSONObject cfJson) {
        MenuParam menuParam=null;
        if (type.hasLayout()) {
            try {
                menuParam=  MenuParam.parseMenu(CommandParam.MENU_LAYOUT, cfJson );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return menuParam;
    }

    /**
     * Creates a link whose form table must be the table of the given form.
     *
     * @param localForm      The form that has the owner field defined
     * @param cfJson         Connection link json
     * @param scope          What type of link
     * @param linkKey
     * @return the link, or null if the form table or owner field is missing
     */
    public static ConnectionLink fromFormDataSet(FormDb localForm, JSONObject cfJson, LinkScope scope, String linkKey) {
        try {
            String formTable = cfJson.optString("formDb");
            if (TextUtils.isEmpty(formTable)) {
                return null;
            }

            // This IllegalArgumentException is caught below, so a table mismatch also yields null
            // rather than an exception.
            if (!formTable.equals(localForm.getTableName())){
                throw new IllegalArgumentException("ConnectionLink from FormDataSet not for remote form.");
            }

            String fieldName = cfJson.optString("fieldName");
            FormDbItem owner = localForm.getFieldByKey(fieldName);
            if (owner == null) {
                return null;
            }

            return new ConnectionLink(owner, formTable, fieldName, cfJson, scope, false, linkKey);

        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ConnectionLink fromRemoteForm(GroupContext context, JSONObject cfJson, LinkScope scope, String linkKey) {
        try {
            String formTable = cfJson.optString("formDb");
            if (TextUtils.isEmpty(formTable)) {
                return null;
            }

            FormDb remoteForm = FormManager.getInstance().loadCached(context, formTable, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS, null);
            if (null == remoteForm) {
                return null;
            }


            String fieldName = cfJson.optString("fieldName");
            FormDbItem owner = remoteForm.getFieldByKey(fieldName);
            if (owner == null) {
                return null;
            }


            return new ConnectionLink(owner, formTable, fieldName, cfJson, scope, false, linkKey);

        } catch (IllegalArgumentException e) {
            return null;
        }
    }


    /**
     * Creates a link for the given owner field.
     *
     * @param owner          Field or form of calculation.
     * @param cfJson         ConnectionForm json
     * @param scope          Scope of link.
     * @param displayOnly    if true the link never writes values back to its owner field.
     * @param linkKey
     * @return the link, or null if the json has no form table
     */
    public static ConnectionLink fromOwner(FormDbItem owner, JSONObject cfJson, LinkScope scope, boolean displayOnly, String linkKey) {

        try {
            String formTable = cfJson.optString("formDb");
            if (TextUtils.isEmpty(formTable)) {
                return null;
            }

            String fieldName = cfJson.optString("fieldName");

            return new ConnectionLink(owner, formTable, fieldName, cfJson, scope, displayOnly, linkKey);

        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * One record is reused across searches and reset to defaults on every call, so values from an
     * earlier search do not carry over.
     */
    private DbFormat getOrCreateRecord(GroupContext context) {
        if (null == cachedRecord) {
            cachedRecord = createRecord(null);
        }

        cachedRecord.applyToRow(context, BaseField.UpdateMode.SET_DEFAULT);
        return cachedRecord;
    }

    public String getOwnerFieldName() {

        return owner.getName();
    }


    public String getFilterGuid() {
        return filterGuid;
    }

    public String getQuotedFormDb() {
        return quotedFormDb;
    }

    /**
     * Uses the attached form's current record, or the last search result when not attached.
     */
    public long getRecordId() {
        return (form != null) ? form.getCurrentRecord() : lastRecordId;
    }

    public DbFormat getRecord(FormDataSet target) {
        BaseField ds = findItemDataSet(target);
        return ds != null ? ds.getField() : null;
    }


    /**
     * Only entry-type owners score. Owner required adds 4, unique adds 1, write-once adds 1, and
     * the target's flags add 2 and 1. Since flags is 0 there, |= 0x4 adds exactly 4. Example: a
     * required, unique owner with a write-once target gives 4+1+1 = 6.
     */
    public int computeFlags() {
        int flags = 0;

        if (owner.isEntryType()) {
            if (owner.isRequired()) {
                flags |= 0x4;
            }
            if (owner.isUniqueFlag()) {
                flags += 0x1;
            }
            if (owner.isWriteOnce()) {
                flags += 0x1;
            }
            if (usesAddFlag) flags += 0x2;
            if (usesSubFlag) flags += 0x1;
        }


        return flags;
    }

    /**
     * Ignored types return 0, so selectBestLink never picks them. Otherwise, a type priority of 10
     * with flags 6 gives 16.
     */
    public int getPriority() {
        if (type.isIgnored()) {
            return 0;
        }
        return type.getPriority() + computeFlags();
    }

    /**
     * Valid only after attachTo has set form.
     */
    public boolean hasCurrentRecord() {
        return form.hasRecord();
    }


    public boolean isSearchable() {
        return type.isSearchable();
    }

    public boolean isRemoteOnly() {
        return scope == LinkScope.FOR_REMOTE_ONLY;
    }



    public boolean isUpdatable() {
        return type.isUpdatable();
    }

    public boolean isIgnored() {
        return type.isIgnored();
    }


    /**
     * Opens the remote record and copies its value into the owner field of the given data set.
     *
     * @param context
     * @param mode
     * @param recordId
     * @param from
     * @param formId
     * @param linkIndex
     */
    public void pushValue(GroupContext context, BaseField.UpdateMode mode, long recordId, FormDataSet from, int formId, int linkIndex) {
        // Requires attachTo, and requires the owner field to be present in from.
        FormDataSet stack = form.openForm(context, formId, recordId, linkIndex);
        BaseField dstIt = from.getItem(owner.getName());
        DbFormat dst = getRecord(stack);
        dstIt.updateFrom(context, dst, mode, false);

    }

    public DbFormat createRecord(BaseField ds) {

        return createRecordWith(ds, format);
    }

    /**
     * Returns null when format is null. ds may be null, and then no summary is passed.
     */
    public DbFormat createRecordWith(BaseField ds, EntryFormat format) {
        DbFormat r = null;

        if (null != format) {
            r = format.createColumn(ds, ds!=null?ds.getSummary():null, formDb, fieldDbName, fieldName);
        }
        return r;

    }




    /**
     * Applies a put-value, add-to or subtract-from link from the owner field
     * to the target record.
     *
     * @param from The data that is translated to another form.
     * @return true if something was done
     */
    public boolean applyToRecord(GroupContext context, SQLiteDatabase db, FormDataSet from, boolean allowSubtractAndAdd, FormDataSet to) {

        if (owner != null) {

            DbFormat ofEnt = from.getItem(owner.getName()).getField();

            switch (type) {
                case PUT_VALUE: {
                    ofEnt.copyTo(context, getRecord(to), BaseField.UpdateMode.UPDATE_UI);
                    return true;
                }
                case ADD_TO:
                    // With allowSubtractAndAdd, the owner value is marked clean before it is
                    // applied to the target.
                    if (allowSubtractAndAdd) {
                        ofEnt.markClean();
                    }
                    ofEnt.addValue(db, getRecord(to), BaseField.UpdateMode.UPDATE_UI);
                    return true;
                case SUBTRACT_FROM:
                    if (allowSubtractAndAdd) {
                        ofEnt.markClean();
                    }
                    ofEnt.subtractFrom(db, getRecord(to), BaseField.UpdateMode.UPDATE_UI);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }


    /**
     * Detaches this link from its owner field.
     */
    public void detach() {
        owner.setCallback(null);
    }


    /**
     * Looks up the remote record for the owner field's value, makes it the
     * current record and updates the other links.
     */
    public void linkToRecord(GroupContext context, BaseField.UpdateMode mode, SQLiteDatabase db, FormDataSet from) {
        // The record is set even when unchanged or -1, and then the other links are updated
        // excluding this one.
        long recordId = resolveRecordId(context, db, from, false);
        form.setRecord(recordId);

        if (mode != BaseField.UpdateMode.IGNORE) {
            form.updateLinksExcept(context, mode, from, owner.getName(), "searchConnectionOnChange");
        }
    }


    /**
     * @return the id of the matching remote record, or -1 if the type does not search
     */
    public long resolveRecordId(GroupContext context, SQLiteDatabase db, FormDataSet from, boolean searchEdit) {
        switch (type) {
            // SEARCH_CREATE always throws here.
            case SEARCH_CREATE:
                throw new RuntimeException("ConectionLink.searchCreateRemote");
            default:
                if (type.needsRemoteId()){
                    return searchRecordId(context, db, from);
                }
                return -1L;
        }
    }

    /**
     * Searches the remote form for a record matching the owner field's value.
     *
     * @return the found record id or -1L
     */
    public synchronized long searchRecordId(GroupContext context, SQLiteDatabase db, FormDataSet from) {

        if (null != owner) {
            BaseField ds = from.getItem(owner.getName());
            DbFormat searchRecord = ds.getField();

            if (searchRecord != null && !searchRecord.isNull()) {
                DbFormat rof = getOrCreateRecord(context);
                searchRecord.copyTo(context, rof, BaseField.UpdateMode.NO_UPDATE_UI);
                return lastRecordId = rof.countRows(db);
            }
        }
        return lastRecordId = -1L;
    }

    /**
     * Searches the remote record and, if it changed, updates all other links of the form.
     *
     * @param context
     * @param updateMode
     * @param db
     * @param curDs
     * @param formId
     * @param formIndex
     * @param searchConnectionOnChange
     */
    public void applyAndSave(GroupContext context, BaseField.UpdateMode updateMode, SQLiteDatabase db, FormDataSet curDs, int formId, int formIndex, String searchConnectionOnChange) {
        long recordId = searchRecordId(context, db, curDs);
        // Other links are updated only when the record actually changed and mode is not IGNORE.
        // This link's own owner field is excluded.
        if (form.setRecord(recordId)) {
            if (updateMode != BaseField.UpdateMode.IGNORE) {
                form.updateLinks(context, updateMode, curDs, formId, FormDataSet.LoadMode.LOAD_ALL_FIELDS, owner.getName(), formIndex, searchConnectionOnChange);
            }
        }
    }

    /**
     * Apply an ADD or SUBTRACT link to a remote-record, but first reset the internal field to zero.
     *
     * @param db      Database to work on.
     * @param from    DS for reading value
     * @param to      DS for writing record
     */
    public boolean applyAddOrSubtract(SQLiteDatabase db, FormDataSet from, FormDataSet to) {
        if (owner != null ) {
            switch (type) {
                case ADD_TO: {
                    DbFormat ofEnt = from.getItem(owner.getName()).getField();
                    ofEnt.resetValue();
                    ofEnt.addValue(db, getRecord(to), BaseField.UpdateMode.UPDATE_UI);
                    return true;
                }
                case SUBTRACT_FROM: {
                    DbFormat ofEnt = from.getItem(owner.getName()).getField();
                    ofEnt.resetValue();
                    ofEnt.subtractFrom(db, getRecord(to), BaseField.UpdateMode.UPDATE_UI);
                    return true;
                }
                default:
                    break;
            }
        }
        return false;
    }

    public boolean isSingleValue() {
        return type.isSingleValue();
    }

    /**
     * @return true if the owner field is an entry field.
     */
    public boolean isActive() {
        return owner.isEntryType();
    }


    /**
     * Fails when the remote form lacks the field or the field has no format. Even then format may
     * already be overwritten with null, and the flags are set only on success.
     */
    public boolean bindToForm(FormDb form) {
        FormDbItem targetFF = form.getFieldByKey(fieldName);
        if (null == targetFF) {
            return false;
        }
        format = targetFF.getFormat();
        if (format == null) {
            return false;
        } else {
            this.usesAddFlag = targetFF.isRequired();
            this.usesSubFlag = targetFF.isWriteOnce();

            return true;

        }
    }

    public boolean bindRemote(GroupContext context) {
        FormDb remoteForm = FormManager.getInstance().loadCached(context, formDb, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS, FormManager.defaultList);

        if (null != remoteForm) {
            return bindToForm(remoteForm);
        } else {
            return false;
        }
    }

    public boolean attachTo(ConnectionForm connectionForm) {
        // form is assigned before binding and stays set if binding fails. collectFixupErrors then
        // removes such links.
        this.form = connectionForm;
        return bindToForm(connectionForm.getForm());
    }

    public ConnectionType getType() {
        return type;
    }

    public ConnectionForm getForm() {
        return form;
    }

    public String getFieldDbName() {
        return fieldDbName;
    }

    public String getFieldDisplayName() {
        return fieldDisplayName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getKey() {
        return key;
    }

    public FormDb getFormDataSet() {
        return form.getForm();
    }

    public String getFormDb() {
        return formDb;
    }

    public String getFormLabel() {
        return formLabel;
    }

    public EntryFormat getFormat() {
        return format;
    }


    //----------------------- updates/searchConnectionOnChange -------------------------------------


    /**
     * Copies the remote record's value into the owner field, or clears the owner
     * field when there is no remote record and the link type clears its target.
     */
    public void updateRecordValue(GroupContext context, FormDataSet fdsNoCursor, FormDataSet fdsHasCur, BaseField.UpdateMode update) {
        // readOnly links never write. A missing owner field in fdsNoCursor is skipped silently.
        if (!readOnly && owner!=null) {
            if (fdsHasCur != null && fdsHasCur.hasRecord()) {
                BaseField itemDS = fdsNoCursor.getItem(owner.getName());

                if (itemDS == null) {
                    return;
                }
                DbFormat view = getRecord(fdsHasCur);
                itemDS.updateFrom(context, view, update, false);
            } else {
                // With no remote record, the owner field is cleared only for types whose
                // clearsTarget is true.
                if (type.clearsTarget()) {
                    BaseField itemDS = fdsNoCursor.getItem(owner.getName());
                    if (itemDS == null) {
                        return;
                    }
                    itemDS.updateFrom(context, null, update, false);
                }
            }
        }
    }

    public AsyncSearch.Searcher createSearchAction() {
        // Returns null when there is no format. The filter record is built once and shared by
        // every search of this searcher, while the record id is read at each search.
        final DbFormat filter = createRecord(null);
        return filter != null ? new AsyncSearch.Searcher() {
            @Override
            public void search(GroupContext context, CharSequence text, final AsyncSearch.ResultCallback resultCallback) {

                final LinkCursorAdapter lca = new LinkCursorAdapter(ConnectionLink.this, formDb, getRecordId(), filter);
                // Empty text is passed as null.
                lca.filter(context, !TextUtils.isEmpty(text) ? text.toString() : null, new LinkCursorAdapter.FilterCallback() {
                    @Override
                    public void onFiltered(boolean hasValue) {
                        if (hasValue) {
                            resultCallback.onResult(lca);
                        } else {
                            resultCallback.onResult(null);
                        }
                    }
                });
            }


        } : null;
    }

    public String getLayoutGuid(){
        return layoutGuid;
    }


    //region Layouts
    public MenuParam getLayout(){
        return layout;
    }


    /**
     * Returns the owner field's value in the given data set.
     *
     * @param curDs
     */
    public DbFormat getRecordFor(FormDataSet curDs) {
        BaseField o = curDs.getItem(owner.getName());
        return o.getField();
    }

    public String getLayoutName() {
        return owner.getDbName();
    }

    public static class LinkArgs {


        public LinkArgs(ConnectionLink cf, String alias, long cursorTableId) {
        }


    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(type.name()).append(" for form ");

        // form is null until attachTo runs.
        if (null == form) {
            sb.append("\"NOT FIXEDUP YET\"");
            sb.append("  ");
        } else {
            sb.append(form.getFormName());
            sb.append("  ");
        }

        if (null != owner) {
            sb.append(owner).append(" to ");
        }

        sb.append(formDb).append(".").append(fieldName);
        if (!TextUtils.isEmpty(filterName)) {
            sb.append(" with filter ").append(filterName);
        }

        return sb.toString();
    }

    //endregion
}
