package com.garvalio.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvalio.ResourceIds;
import com.garvalio.adapters.SectionGroup;
import com.garvalio.common.FilterIterable;
import com.garvalio.common.Registry;
import com.garvalio.common.ValueSource;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.JoinSpec;
import com.garvalio.data.QueryBuilder;
import com.garvalio.data.QuerySource;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.DbUtils;
import com.garvalio.database.FormStore;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField.RecordTarget;
import com.garvalio.entry.BaseField.UpdateMode;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.form.items.FormController;
import com.garvalio.entry.format.FieldSummary.NumberFormat;
import com.garvalio.formula.Equation;
import com.garvalio.formula.EquationEditor;
import com.garvalio.formula.ValueKind;
import com.garvalio.formula.token.Token;
import com.garvalio.formula.token.TokenCaller;
import com.garvalio.report.DataSetReportItem;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.RunView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import rx.Single;
import rx.subjects.PublishSubject;

/**
 * Runtime data of a form.  Owns all {@link BaseField}s of the form, tracks the
 * current record id, and passes loads, saves and updates on to the linked
 * sub-form {@link ConnectionForm}s.
 *
 * <p>Instances are reference counted via {@link #acquire()} and {@link #release()}.
 */
public class FormDataSet implements DataSetLoader.Tag, ValueSource {

    /** Last-record values still have to be looked up in the database. */
    private static final int RECORD_SEARCH = 0;
    /** Last-record values are loaded. */
    private static final int RECORD_LOADED = 1;
    /** Last-record values have to be cleared. */
    private static final int RECORD_LOADING = 2;

    /**
     * True when there are linked sub-forms or active fields, so update
     * notifications have somewhere to go.  Set by {@link #refreshDataSets}.
     */
    private boolean hasRecords;

    public static class SavedState implements Parcelable {
        long recId;
        BaseField.FieldState[] fieldStates;
        ConnectionForm.ConnectionFormState[] subStates;

        SavedState() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel layout: record id, field count, field states, then sub-form count and
            // sub-form states. The reading constructor must consume them in exactly this order.
            dest.writeLong(recId);
            dest.writeInt(fieldStates.length);
            for (BaseField.FieldState state : fieldStates) {
                state.writeToParcel(dest, flags);
            }
            if (subStates != null) {
                dest.writeInt(subStates.length);
                for (ConnectionForm.ConnectionFormState state : subStates) {
                    state.writeToParcel(dest, flags);
                }
            } else {
                // A count of 0 stands for no sub-form states.
                dest.writeInt(0);
            }
        }

        private SavedState(Parcel parcel) {
            recId = parcel.readLong();
            int len = parcel.readInt();
            fieldStates = new BaseField.FieldState[len];
            for (int i = 0; i < len; i++) {
                fieldStates[i] = BaseField.FieldState.CREATOR.createFromParcel(parcel);
            }
            len = parcel.readInt();
            // Both an empty array and null read back as null.
            if (len > 0) {
                subStates = new ConnectionForm.ConnectionFormState[len];
                for (int i = 0; i < len; i++) {
                    subStates[i] = ConnectionForm.ConnectionFormState.CREATOR.createFromParcel(parcel);
                }
            }
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * State of the last-record values: {@link #RECORD_SEARCH},
     * {@link #RECORD_LOADED} or {@link #RECORD_LOADING}.  {@link #reloadCurrent()}
     * consults this to decide whether to look them up or clear them.
     */
    private int loadState = 0;

    /** Record id whose values {@link #reloadCurrent()} loads as the last record; {@code -1L} for the newest row. */
    private long pendingRecId;

    /** Number of live references taken by {@link #acquire()}. */
    private final AtomicInteger refCount = new AtomicInteger(0);

    /** The form definition this set wraps.  Set once in the constructor. */
    private final FormDb form;

    /** Runtime id obtained from the group context at construction. */
    private final int formId;

    /** Currently loaded record id, {@code -1L} when no row is loaded and {@code -2L} before the first load. */
    private long recId = -1L;

    /** All fields on this form, keyed by their FormDb item name.  Filled by {@link #addItem}. */
    private final HashMap<String, BaseField> items = new HashMap<>();

    /** Same fields, keyed by db column name. */
    private final HashMap<String, BaseField> itemsByName = new HashMap<>();

    /** Per-column listeners invoked for {@link UpdateMode#SET_DEFAULT} changes. */
    private final HashMap<String, List<RecordListener>> onSetListeners = new HashMap<>();
    /** Per-column listeners invoked for all other changes. */
    private final HashMap<String, List<RecordListener>> onUpdateListeners = new HashMap<>();

    /**
     * Sub-form connections.  Populated by {@link #refreshDataSets} from each
     * field's connection rules; null when there are none.
     */
    private HashMap<String, ConnectionForm> subDataSets;

    /**
     * Field whose change is currently being propagated by
     * {@link #notifyItemChanged}; guards against re-entry.  Null when no update is in flight.
     */
    private BaseField updatingItem;

    /** Fields whose main script was set up at construction. */
    private ArrayList<BaseField> displayedItems = new ArrayList<>();
    /** Fields whose init script was set up at construction. */
    private ArrayList<BaseField> remoteItems = new ArrayList<>();

    /** Set by {@link #markDirty}, reset by {@link #clearDirty}. */
    private boolean dirty;

    /** True while a write is in progress; guards against re-entry. */
    private boolean writing;

    /** Callback invoked whenever {@link #setRecId} is called. */
    private RecordCallback recIdListener;

    /** Optional listener notified of field updates. */
    private FormController remoteListener;

    /** Builds the cursors for loading a record of this form. */
    private QueryBuilder cursorSource;

    /** Predicate used by {@link #getDirtyItems} to filter to entry fields. */
    private FilterIterable.Predicate<BaseField> dirtyFilter = new FilterIterable.Predicate<BaseField>() {
        @Override
        public boolean matches(BaseField obj) {
            return obj.fieldDef.isEntry();
        }
    };

    /** Predicate used by {@link #activeItems} to filter to active fields. */
    private FilterIterable.Predicate<BaseField> activeFilter = new FilterIterable.Predicate<BaseField>() {
        @Override
        public boolean matches(BaseField obj) {
            return obj.isActive();
        }
    };

    /**
     * Controls how the set is opened.  {@code loadsFully} decides whether the
     * scripts and sub-form connections are set up, {@code errorMode} how
     * errors are reported.
     */
    public enum OpenMode {
        /** Just open the set; do not set up scripts and connections. */
        OPEN_FOR_RESTORE(false, FormDb.ErrorMode.IGNORE_ERRORS),
        /** Load the full form and push errors onto the caller's error list. */
        OPEN_FULLY_APPEND_ERRORS(true, FormDb.ErrorMode.APPEND_ERRORS),
        /** Load the full form and ignore errors. */
        OPEN_FULLY_NO_ERRORS(true, FormDb.ErrorMode.IGNORE_ERRORS);

        public final boolean loadsFully;
        public final FormDb.ErrorMode errorMode;

        OpenMode(boolean loadsFully, FormDb.ErrorMode errorMode) {
            this.loadsFully = loadsFully;
            this.errorMode = errorMode;
        }
    }

    /**
     * Filters which fields a load operation touches.
     */
    public enum LoadMode {
        /** All fields, including pictures and signatures. */
        LOAD_ALL_FIELDS(true, true, true, false, false),
        /** As {@link #LOAD_ALL_FIELDS} with the returning flag set. */
        LOAD_ALL_FIELDS_RETURNING(true, true, true, false, true),
        /** All fields except pictures and signatures. */
        LOAD_ALL_NO_PICTURES(true, true, false, false, false),
        /** Only changed values; loaded through {@link FormDataSet#loadChangedOnly}. */
        LOAD_ONLY_CHANGES(false, true, true, true, false),
        /** As {@link #LOAD_ONLY_CHANGES} with the returning flag set. */
        LOAD_ONLY_CHANGES_RETURNING(false, true, true, true, true),
        /** Neither remote fields nor pictures. */
        NO_REMOTES_OR_PICTURES(false, false, false, false, false);

        public final boolean loadsRemote;
        public final boolean loadsData;
        public final boolean loadsPictures;
        public final boolean changesOnly;
        public final boolean returnsResult;
        /** May be used to (re)load a data set; the same flag as {@link #loadsData}. */
        public final boolean valid;
        /** A cached set is found by table name and slot, whatever record it holds. */
        public final boolean byName;

        LoadMode(boolean loadsRemote, boolean loadsData, boolean loadsPictures,
                 boolean changesOnly, boolean returnsResult) {
            this.loadsRemote = loadsRemote;
            this.loadsData = loadsData;
            this.loadsPictures = loadsPictures;
            this.changesOnly = changesOnly;
            this.returnsResult = returnsResult;
            this.valid = loadsData;
            this.byName = returnsResult;
        }

        /**
         * @return true if this load mode should touch {@code field}, given both
         * the field's data type and its widget.
         */
        public boolean matches(BaseField field) {
            int dataType = field.fieldDef.getDataType();
            // Fields of data type 0 are decided by their widget. Of type 2, only linked fields are
            // touched, and only when the mode loads data. Every other type never matches.
            // loadsRemote, changesOnly and returnsResult play no part here.
            if (dataType != 0) {
                if (dataType != 2) {
                    return false;
                }
                if (field.fieldDef.hasLink()) {
                    return loadsData;
                }
                return false;
            }
            // Pictures and signatures follow loadsPictures; every other widget always matches.
            switch (field.getWidget()) {
                case FORMAT_PICTURE:
                case FORMAT_SIGNATURE:
                    return loadsPictures;
                default:
                    return true;
            }
        }
    }

    /**
     * Build a set for {@code form}.  Constructs all fields, applies pending
     * values, and (when {@code mode.loadsFully} is true) sets up the scripts
     * and the sub-form connections.
     *
     * @param ctx    group context (provides globals and form access)
     * @param form   the form definition this set will wrap
     * @param mode   load-time policy
     * @param errors optional sink for detected errors (allocated internally if null)
     * @param fromWhere diagnostic label for the {@link Registry} entry
     */
    public FormDataSet(GroupContext ctx, final FormDb form, OpenMode mode, ArrayList<String> errors, String fromWhere) {
        Registry reg = Registry.getInstance();
        reg.show(this, "FormDataSet for " + form.toString() + " by " + fromWhere);
        this.form = form;
        formId = ctx.nextId();

        // Fields are created from the shown fields only.
        for (FormDbItem data : form.getShownFields()) {
            addItem(data);
        }
        // -2 marks a set that has not loaded a record yet
        setRecId(-2L);
        // Pending values are applied to all fields before any script is set up. A
        // ValueMessageException here aborts construction.
        try {
            for (BaseField field : items.values()) {
                field.applyPending(ctx, mode);
            }
        } catch (ValueMessageException err) {
            throw new IllegalStateException("FormDataSet.init CurRecEx for " + err.getMessageText());
        }

        if (mode.loadsFully) {
            HashMap<String, FormEntry> globals = GroupVarsManager.INSTANCE.getGlobals(ctx.groupAccess);
            for (BaseField field : items.values()) {
                // For each field the init script is set up before the main script. Which list the
                // field joins depends only on what each setup returns.
                if (field.setupInitScript(this, globals))
                    remoteItems.add(field);
                if (field.setupMainScript(this, globals))
                    displayedItems.add(field);
            }
            if (errors == null) {
                //
                // Only OPEN_FULLY_NO_ERRORS may pass a null error list.
                //
                if (mode != OpenMode.OPEN_FULLY_NO_ERRORS)
                    throw new IllegalArgumentException("Form Dataset errors null " + mode.name());
                errors = new ArrayList<>();
            }
            // Connections are built after every script exists, and only in fully loading modes.
            // OPEN_FOR_RESTORE leaves subDataSets null and hasRecords false.
            refreshDataSets(ctx, mode, errors);
        }
        // The cursor helper is created last, once all fields exist.
        cursorSource = form.getHelper(this);
    }

    /**
     * Highest {@code _id} currently in the form's table, or {@code -1L} if
     * empty.  Used during {@link #reloadCurrent} when no explicit
     * {@link #pendingRecId} has been set.
     */
    private long lastRecId(SQLiteDatabase db) {
        // The table name is already quoted. The largest id is the newest row only as long as ids
        // keep increasing.
        Cursor cursor = null;
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT _id from ");
            queryBuilder.append(getTable());
            queryBuilder.append(" ORDER BY _id DESC LIMIT 1");
            cursor = db.rawQuery(queryBuilder.toString(), null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
            return -1L;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Rebuild {@link #subDataSets} from scratch by walking each field's
     * connection rules.  Invoked at construction and again by
     * {@link #updateItemDataset}.  Leaves {@code subDataSets} null when the
     * walk finds no links.
     */
    private void refreshDataSets(GroupContext ctx, OpenMode mode, ArrayList<String> errors) {
        //
        // Run through each connection provided and find the links.
        //
        if (subDataSets != null)
            subDataSets.clear();
        for (BaseField field : items.values()) {
            // groupRules receives the current map, possibly null, and returns the one to keep, so
            // the map may first be allocated inside this loop.
            subDataSets = field.groupRules(ctx, formId, subDataSets, mode.errorMode, errors);
        }

        if (subDataSets != null) {
            for (ConnectionForm remote : subDataSets.values()) {
                errors = remote.collectFixupErrors(ctx.context, errors);
            }
            // Connections that ended up with no links are dropped. An empty map becomes null, and
            // the rest of the class tests for null rather than for emptiness.
            Iterator<ConnectionForm> iter = subDataSets.values().iterator();
            while (iter.hasNext()) {
                if (!iter.next().hasLinks())
                    iter.remove();
            }
            if (subDataSets.size() == 0)
                subDataSets = null;
        }
        // Attachments are collected after the connections are settled, into the same error list.
        for (BaseField field : items.values()) {
            field.collectAttachments(ctx, errors, true);
        }

        //
        // Updates are passed on only if there are sub-forms or active fields.
        //
        hasRecords = ((subDataSets != null) || activeItems().hasNext());
    }

    /** Pass the write of the values to every linked sub-form. */
    private void notifyBegin(GroupContext ctx, int index) {
        if (subDataSets != null) {
            String begin = "Form " + form.getName();
            for (ConnectionForm remote : subDataSets.values()) {
                remote.writeValue(ctx, index, begin);
            }
        }
    }

    /** Durably write the current field changes to the database */
    private void saveRecord(Context context, GroupAccess access, SQLiteDatabase db) {
        long id;
        ContentValues values = new ContentValues();
        for (BaseField field : getDirtyItems()) {
            // Numeric-only fields add no columns, but every entry field is reset after the pass.
            if (!field.isNumericOnly()) {
                field.saveValues(context, values, getRecId());
            }
            field.resetField();
        }
        // Only -1 inserts. SQLiteDatabase.insert returns -1 on error, which leaves the set without
        // a record.
        if (getRecId() == -1L) {
            setRecId(db.insert(form.getQuotedTableName(), null, values));
            form.attachDatabase(access);
            FormStore.updateEntryCount(access, form.getFormId());
            // After an insert the last-record values are looked up again. With pendingRecId at -1,
            // reloadCurrent takes the highest _id in the table.
            loadState = RECORD_SEARCH;
            pendingRecId = -1L;
        } else {
            id = getRecId();
            db.update(form.getQuotedTableName(), values, "_id = " + id, null);
        }
    }

    /**
     * Column list (always starting with {@code _id}); each entry field adds
     * the columns it needs.
     */
    private String[] getColumns() {
        ArrayList<String> columns = new ArrayList<>();
        // _id comes first so column 0 is the row id, which fillValues relies on.
        columns.add("_id");
        for (BaseField numberField : getDirtyItems()) {
            numberField.addValidations(columns);
        }
        return columns.toArray(new String[0]);
    }

    /** @return iterator over the active fields. */
    private FilterIterable<BaseField> activeItems() {
        return new FilterIterable<>(items.values(), activeFilter);
    }

    /** Fan out a field-change notification across linked sub-forms. */
    private void notifyFieldChanged(GroupContext ctx, UpdateMode skip, SQLiteDatabase db, int index) {
        if (subDataSets != null) {
            for (Map.Entry<String, ConnectionForm> stringConnectionFormEntry : subDataSets.entrySet()) {
                // The last-but-one flag tells each sub-form whether its key is this form's own
                // table name.
                stringConnectionFormEntry.getValue().zeroTotals(ctx, skip, db, this, formId, stringConnectionFormEntry.getKey().equals(form.getTableName()), index);
            }
        }
    }

    /** Notify linked sub-forms that this set is about to be deleted. */
    private void notifyDeleting(GroupContext ctx, SQLiteDatabase db, int index, String reason) {
        // Sub-forms are filled first, with commit false, and then told about the field change;
        // neither step updates the UI.
        notifyWriting(ctx, UpdateMode.NO_UPDATE_UI, db, false, index, reason);
        notifyFieldChanged(ctx, UpdateMode.NO_UPDATE_UI, db, index);
    }

    /**
     * Append {@code field}'s hint to an in-progress error buffer, lazily
     * allocating the builder so callers can start with {@code null}.
     */
    private StringBuilder appendError(StringBuilder validationError, BaseField field, String label) {
        // The label is added once, then each failing field's hint on its own line. For example,
        // two failures give "label\nhintA\nhintB".
        if (validationError == null) {
            validationError = new StringBuilder();
            validationError.append(label);
        }
        validationError.append('\n');
        validationError.append(field.getHint());
        return validationError;
    }

    /** Push {@code cursor} into every attached {@link ConnectionForm}. */
    private void notifyCursor(Cursor cursor) {
        if (subDataSets != null) {
            for (ConnectionForm remote : subDataSets.values()) {
                remote.loadFromCursor(cursor);
            }
        }
    }

    /** Re-apply the formulas of the numeric-only fields after a load. */
    private void finishUpdates(GroupContext ctx) {
        for (BaseField field : remoteItems) {
            if (field.isNumericOnly()) {
                field.reapplyFormulas(ctx);
            }
        }
        for (BaseField field : displayedItems) {
            if (field.isNumericOnly()) {
                field.reapplyFormulas(ctx);
            }
        }
    }

    /**
     * Push this set's field values to every linked sub-form before a save
     * commits.
     */
    private void notifyWriting(GroupContext ctx, UpdateMode uiMode, SQLiteDatabase db, boolean commit, int index, String reason) {
        if (subDataSets != null) {
            for (ConnectionForm remote : subDataSets.values()) {
                remote.searchAndLoad(ctx, uiMode, db, this, formId, commit, index, reason);
            }
        }
    }

    /** Refresh the defaults of every remote-input field. */
    private void applyRemoteItems(GroupContext ctx, boolean doSecure) {
        for (BaseField field : remoteItems) {
            field.refreshDefault(ctx, doSecure);
        }
    }

    /** Create the field for {@code data}. */
    private BaseField createItem(FormDbItem data) {
        return data.createControl(this);
    }

    /** Run the formulas of every {@link #displayedItems} entry. */
    private void refreshDisplayedItems(GroupContext ctx, boolean doupdate, boolean doForceDefault) {
        for (BaseField field : displayedItems) {
            field.refreshFormula(ctx, doupdate, doForceDefault);
        }
    }

    /**
     * Save the remote entries of the linked sub-forms.  Distinct from
     * {@link #notifyWriting} which only fills the sub-forms.
     */
    private void notifyWritten(GroupContext ctx, UpdateMode uiMode, SQLiteDatabase db, boolean commit, int index) {
        if (subDataSets != null) {
            for (Map.Entry<String, ConnectionForm> stringConnectionFormEntry : subDataSets.entrySet()) {
                stringConnectionFormEntry.getValue().saveRemoteEntries(ctx, uiMode, db, this, formId, commit, stringConnectionFormEntry.getKey().equals(form.getTableName()), index);
            }
        }
    }

    /** Reload every linked sub-form. */
    private void notifyUpdate(GroupContext ctx, UpdateMode index, int fromRec, String reason) {
        if (subDataSets != null) {
            for (ConnectionForm remote : subDataSets.values()) {
                remote.loadRecord(ctx, index, this, formId, fromRec, reason);
            }
        }
    }

    /**
     * Hand the command groups to the runner with this set as their target.
     */
    private void openItems(CommandExecuter.CommandRunner runner, List<CommandGroup> lookups, PublishSubject<CommandResult> onResult, Object param) {
        runner.runCommands(this, lookups, onResult, -1, false, false, param);
    }

    /**
     * Apply a list of formatted values to the fields of the matching columns.
     */
    private void applyChanges(GroupContext ctx, List<FieldSpec> cols, List<String> values, NumberFormat formatType) {
        // Columns and values pair by position, and the surplus of the longer list is ignored. For
        // example, 3 columns and 2 values set 2 fields.
        int len = Math.min(values.size(), cols.size());
        for (int i = 0; i < len; i++) {
            FieldSpec col = cols.get(i);
            // Null columns are skipped, and so are raw titles that match no item name.
            if (col != null) {
                BaseField field = items.get(col.getTitle());
                if (field != null)
                    field.getField().setStringWithFormatter(ctx, values.get(i), formatType, UpdateMode.NO_UPDATE_UI);
            }
        }
    }

    /**
     * Materialize the current per-sub-form state for save/restore.
     * Returns {@code null} when there are no sub-forms to record.
     */
    private ConnectionForm.ConnectionFormState[] snapshotSubStates() {
        ConnectionForm.ConnectionFormState[] subStates = null;
        if (subDataSets != null) {
            subStates = new ConnectionForm.ConnectionFormState[subDataSets.size()];
            int j = 0;
            for (ConnectionForm subSet : subDataSets.values()) {
                subStates[j++] = subSet.getState();
            }
        }
        return subStates;
    }

    /** @return the currently loaded record id. */
    public long getRecId() {
        return recId;
    }

    /**
     * Query every entry field that yields a where clause for {@code values}
     * and collect the matching rows in a {@link SectionGroup}.
     *
     * @return the new section group, or {@code null} if no query returned rows
     */
    public SectionGroup filterRecords(FormStore db, List<String> values, QueryBuilder part) {
        SectionGroup sections = null;
        ArrayList<String> whereArgs = new ArrayList<>();
        StringBuilder whereBuilder = new StringBuilder();
        // One query is run per entry field that yields a where clause. The builder and the
        // arguments are reset so each query carries only its own.
        for (BaseField fld : getDirtyItems()) {
            whereBuilder.setLength(0);
            whereArgs.clear();
            DbFormat field = fld.getField();
            String where = field.buildWhereClause(whereBuilder, values, whereArgs);
            if (!TextUtils.isEmpty(where)) {
                // Shape: SELECT t._id, t."key" FROM t [join] WHERE clause [AND filter], where t is
                // the quoted table name.
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT ");
                builder.append(getTable());
                builder.append('.');
                builder.append(BaseColumns._ID);
                builder.append(", ");
                builder.append(getTable());
                builder.append(".\"");
                builder.append(fld.getKeyName());
                builder.append('"');
                builder.append(" FROM ");
                builder.append(getTable());
                if (!TextUtils.isEmpty(part.getJoinClause())) {
                    builder.append(' ');
                    builder.append(part.getJoinClause());
                }
                builder.append(" WHERE ");
                builder.append(where);
                if (!TextUtils.isEmpty(part.getFilterWhere())) {
                    builder.append(" AND ");
                    builder.append(part.getFilterWhere());
                }
                String[] args = whereArgs.toArray(new String[0]);
                String sql = builder.toString();
                Cursor results = db.getDatabase().rawQuery(sql, args);
                try {
                    if (results != null && results.getCount() > 0) {
                        // The group is created on the first query with rows, so a null result
                        // means no query matched.
                        if (sections == null)
                            sections = new SectionGroup(form.getFormId(), form.getName(), values);
                        sections.addCursor(results, field);
                        // The cursor now belongs to the section group; nulling it keeps the
                        // finally block from closing it.
                        results = null;
                    }
                } finally {
                    if (results != null)
                        results.close();
                }
            }
        }
        return sections;
    }

    /** @return the set's runtime id. */
    public int getFormIdValue() {
        return formId;
    }

    /** @return cursor across every row in this form's record table. */
    public Cursor queryAll(SQLiteDatabase db) {
        return db.query(getTable(), getColumns(), null, null, null, null, null);
    }

    /** Iterator over the entry fields. */
    public FilterIterable<BaseField> getDirtyItems() {
        return new FilterIterable<>(items.values(), dirtyFilter);
    }

    /** Clear every field. */
    public void resetItems() {
        for (BaseField fld : items.values()) {
            fld.clearField();
        }
    }

    /** @return the DB table name of the form. */
    public String getFormKey() {
        return form.getTableName();
    }

    /** Populate every entry field from a cursor row. */
    public void loadItemsFromCursor(Cursor cursor) {
        for (BaseField field : getDirtyItems()) {
            field.loadFromCursor(cursor);
        }
    }

    /** The {@link FormDb} this set wraps. */
    public FormDb getForm() {
        return form;
    }

    /** Register this set with {@code ctx}. */
    public boolean tryLock(GroupContext ctx, String from) {
        return ctx.putDataSet(this, formId, 1, from);
    }

    /** @return the group access of this form. */
    public GroupAccess getFormDetails() {
        return form.getDatabaseManager();
    }

    /** Mark this set as changed. */
    public void markDirty() {
        dirty = true;
    }

    /** @return the form id. */
    public String getFormName() {
        return form.getFormId();
    }

    /** Register an optional listener that is notified of field updates. */
    public void setRemoteListener(FormController controller) {
        remoteListener = controller;
    }

    /** Look up a field by its item name. */
    public BaseField getItem(String name) {
        return items.get(name);
    }

    /**
     * Update the active record id and pass the previous id to the
     * record-id callback, if one is set.
     */
    public void setRecId(long recId) {
        // The callback gets the previous id, and it fires on every call, even when the id is
        // unchanged.
        long oldId = this.recId;
        this.recId = recId;
        if (recIdListener != null)
            recIdListener.notifyValue(this, oldId);
    }

    /**
     * Find the first field whose default value matches {@code name}.
     *
     * @return the field, or {@code null} when no field matches
     */
    public BaseField findItemByName(String name) {
        for (BaseField field : items.values()) {
            if (field.getDefaultValue().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /** Refresh the value state of every field. */
    public void setItemsEnabled(GroupContext ctx, boolean isEnabled) {
        for (BaseField field : items.values()) {
            field.refreshValueState(ctx, isEnabled);
        }
    }

    /** Validate the connection of the field {@code itemKey}, if present. */
    public void updateItem(GroupContext ctx, String itemKey) {
        BaseField field = items.get(itemKey);
        if (field != null) {
            field.validateConnection(ctx, this);
        }
    }

    /** @return the database table name. */
    public String getTable() {
        return form.getQuotedTableName();
    }

    /** @return the human-readable form title. */
    public String getFormTitle() {
        return form.getName();
    }

    /** Update every secured field. */
    public void pushItems(GroupContext ctx) {
        for (BaseField field : items.values()) {
            if (field.isSecured())
                field.updateField(ctx);
        }
    }

    /** @return the report items of the reportable fields, in field-list order. */
    public List<ReportColumn> getReportItems() {
        List<ReportColumn> result = new ArrayList<>();
        for (FormDbItem data : form.getFieldList()) {
            BaseField field = items.get(data.getName());
            if (field != null && field.isExported()) {
                result.add(new DataSetReportItem(field, data));
            }
        }
        return result;
    }

    /** @return the searchable fields in field-list order, or null when none. */
    public List<BaseField> getPictureItems() {
        List<BaseField> result = null;
        for (FormDbItem data : form.getFieldList()) {
            BaseField field = items.get(data.getName());
            if (field != null && field.isSearchable()) {
                if (result == null)
                    result = new ArrayList<>();
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Build the source list for a SELECT: this form's table, the joined
     * sub-forms and the columns of every field matching {@code mode}.
     *
     * @param mode         which fields contribute
     * @param joins        sources constructed via {@link #getJoinSpecs()}, or null
     * @param onlyFromJoin when true, append {@code joins} as bare {@link QuerySource}s
     *                     rather than building the lookup queries
     * @param restrict     builder passed on to each field
     * @return the new source list
     */
    public List<QuerySource> buildRemoteColumns(LoadMode mode, Map<String, JoinSpec> joins, boolean onlyFromJoin, StringBuilder restrict) {
        List<QuerySource> cols = new ArrayList<>();
        String srcTable = form.getTableName();
        // The form's own table is always the first source.
        cols.add(new QuerySource(srcTable));
        if (joins != null) {
            for (Map.Entry<String, JoinSpec> entry : joins.entrySet()) {
                String key = entry.getKey();
                // A join on the form's own table is skipped, since that table is already the first
                // source.
                if (!srcTable.equals(key)) {
                    if (onlyFromJoin) {
                        cols.add(new QuerySource(key));
                    } else {
                        String query = buildLookupQuery(key, BaseColumns._ID, DbUtils.quotedId(key));
                        // A join without a connection rule yields no query and is left out.
                        if (!TextUtils.isEmpty(query)) {
                            cols.add(new QuerySource(key, query, entry.getValue().getRecord()));
                        }
                    }
                }
            }
            for (BaseField field : items.values()) {
                if (mode.matches(field)) {
                    String from = field.getFormatText();
                    // A field with pending changes contributes only when its format text names
                    // this table or one of the joined tables.
                    if (!field.hasPendingChanges() || srcTable.equals(from) || joins.containsKey(from)) {
                        field.appendErrors(cols, mode, onlyFromJoin, restrict);
                    }
                }
            }
        } else {
            for (BaseField field : items.values()) {
                if (mode.matches(field)) {
                    String from = field.getFormatText();
                    if (!field.hasPendingChanges() || srcTable.equals(from)) {
                        field.appendErrors(cols, mode, onlyFromJoin, restrict);
                    }
                }
            }
        }
        return cols;
    }

    /**
     * Add a newly-defined field to the live set and rebuild the sub-form
     * connections.  No-op when the field cannot be created.
     */
    public void updateItemDataset(GroupContext ctx, FormDbItem data) {
        BaseField field = addItem(data);
        if (field != null) {
            try {
                // A ValueMessageException here becomes an IllegalStateException. Connections are
                // then rebuilt for all fields, reporting into the shared default error list.
                field.applyPending(ctx, OpenMode.OPEN_FULLY_NO_ERRORS);

                //
                // Now run all the items again.
                //
                refreshDataSets(ctx, OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList);

            } catch (ValueMessageException err) {
                throw new IllegalStateException("FormDataSet.updateItemDataset CurRecEx for " + err.getMessageText());
            }
        }
    }

    /** Push {@code value} through the active connection rule of the field {@code itemKey}. */
    public void updateSub(GroupContext ctx, UpdateMode index, long value, String itemKey, int fromRec) {
        BaseField field = items.get(itemKey);
        if (field != null) {
            ConnectionLink link = field.findActiveRule();
            if (link != null) {
                if (link.isIgnored())
                    link.pushValue(ctx, index, value, this, formId, fromRec);
            }
        }
    }

    /** Fill {@code values} from the cursor row through every entry field. */
    public void fillValues(SQLiteDatabase db, String table, Cursor cursor, ContentValues values) {
        values.clear();
        // Column 0 must be the row id, as getColumns puts it.
        long recID = cursor.getLong(0);
        for (BaseField field : getDirtyItems()) {
            field.loadRecord(db, table, cursor, recID, values);
        }
    }

    /**
     * Apply {@code values} to every record matching {@code where}, or save them
     * as a new record when none matches.
     */
    public void loadFiltered(GroupContext ctx, SQLiteDatabase db, String where, String[] args, List<FieldSpec> cols, List<String> values, NumberFormat formatType, int index) {
        // Without a where clause and a non-empty first argument nothing happens, and no new record
        // is written either.
        if (where != null && args != null && !TextUtils.isEmpty(args[0])) {
            Cursor cursor = null;
            try {
                cursor = db.query(getTable(), DbUtils.ID_COLUMNS, where, args, null, null, null);
                // Every matching row is loaded, changed and written in turn, so the set ends up
                // holding the last one.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        loadRecordFromDb(ctx, db, cursor.getLong(0), LoadMode.LOAD_ALL_FIELDS_RETURNING, index);
                        applyChanges(ctx, cols, values, formatType);
                        writeRecord(ctx, UpdateMode.NO_UPDATE_UI, false, index);
                    }
                    return;
                }
                // No row matched, so the values go into a fresh record.
                saveNewRecord(ctx, db, cols, values, formatType, index);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Delete the current record, optionally notifying the linked sub-forms first.
     */
    public void deleteRecord(GroupContext ctx, boolean signalPrep, int index) {
        // Only a loaded record, with id 0 or more, is deleted; -1 and -2 do nothing.
        if (hasRecord()) {
            long id = getRecId();
            DbSession session = ctx.groupAccess.getFormAccess("FormDataSet");
            SQLiteDatabase db = session.getDb();
            String who = "deleteRec " + this.toString();
            ctx.forget(who);
            try {
                if (signalPrep) {
                    // A ValueMessageException while notifying sub-forms is only logged, so the row
                    // is still deleted.
                    try {
                        notifyDeleting(ctx, db, index, who);
                    } catch (ValueMessageException err) {
                        Log.d("SF", "FormDataSet.deleteRec CurRecEx for " + err.getMessageText());
                    }
                }
                db.delete(getTable(), "_id = " + id, null);
                form.notifyRecordChanged(id);
                FormStore.updateEntryCount(ctx.groupAccess, form.getFormId());
            } finally {
                // Closing the session, handing the id to the context and removing the set run even
                // when the delete throws. The record id of this set is not reset here.
                session.close("FormDataSet");
                ctx.setRecordId(getForm().getTableName(), id);

                ctx.removeDataSet("deleteRec " + id);
            }
        }
    }

    /** Let the form initialize itself with this set. */
    public void notifyFormLoad(GroupContext ctx) {
        form.initializeForm(ctx, this);
    }

    /**
     * Clear the set, apply {@code values} and write them as a new record.
     *
     * @return the id returned by {@link #writeRecord}
     */
    public long saveNewRecord(GroupContext ctx, SQLiteDatabase db, List<FieldSpec> cols, List<String> values, NumberFormat formatType, int index) {
        clearRecord(ctx, UpdateMode.NO_UPDATE_UI, index);
        applyChanges(ctx, cols, values, formatType);
        return writeRecord(ctx, UpdateMode.NO_UPDATE_UI, false, index);
    }

    /**
     * Save the current values as a new record if they validate.
     *
     * @return the validation error, or null when saved
     */
    public String saveOrError(GroupContext ctx, UpdateMode uiMode, SQLiteDatabase db, int index) {
        // Forcing -1 makes saveRecord insert a new row even when a record was loaded. The
        // record-id callback fires here too.
        setRecId(-1);
        // Secured fields are updated before validation, so the checks see their current values.
        pushItems(ctx);
        String err = validate(ctx);
        if (err != null)
            return err;
        writeRecordInternal(ctx, uiMode, false, db, index);
        return null;
    }

    /**
     * Validate and save through {@link #writeRecord}.
     *
     * @return the validation error, or null when saved
     */
    public String saveWithFlags(GroupContext ctx, int index) {
        String err = validate(ctx);
        if (err != null)
            return err;
        writeRecord(ctx, UpdateMode.UPDATE_UI, true, index);
        return null;
    }

    /**
     * Validate and save on the given database.
     *
     * @return the validation error, or null when saved
     */
    public String saveNow(GroupContext ctx, SQLiteDatabase db, int index) {
        String err = validate(ctx);
        if (err != null)
            return err;
        writeRecordInternal(ctx, UpdateMode.UPDATE_UI, false, db, index);
        return null;
    }

    /**
     * Check the required, required-connection and unique constraints of every field.
     *
     * @return the error text of the first failing check, or null when all pass
     */
    public String validate(GroupContext ctx) {
        StringBuilder validationError = null;
        // Checks run in three passes: required, required connection, unique. A later pass runs
        // only when every field passed the earlier ones. The message lists every field failing
        // that one pass.
        for (BaseField field : items.values()) {
            if (!field.checkBlank(ctx)) {
                validationError = appendError(validationError, field, ctx.getResourceString(ResourceIds.errorRequiredToast));
            }
        }
        if (validationError != null)
            return validationError.toString();
        for (BaseField field : items.values()) {
            if (!field.checkChanged(ctx)) {
                validationError = appendError(validationError, field, ctx.getResourceString(ResourceIds.errorRequiredConnectionToast));
            }
        }
        if (validationError != null)
            return validationError.toString();
        // Only the unique pass needs the database. The session is opened for this pass alone and
        // closed even when a check throws.
        DbSession session = ctx.groupAccess.getFormAccess("FormDataSet");
        SQLiteDatabase db = session.getDb();
        try {
            for (BaseField field : items.values()) {
                if (!field.validateRecord(ctx, db, getRecId())) {
                    validationError = appendError(validationError, field, ctx.getResourceString(ResourceIds.errorUniqueToast));
                }
            }
        } finally {
            session.close("FormDataSet");
        }
        if (validationError != null)
            return validationError.toString();
        return null;
    }

    /**
     * Write the record in its own database session.
     *
     * @return the row id this record was saved at
     */
    public long writeRecord(GroupContext ctx, UpdateMode uiMode, boolean commit, int index) {
        DbSession session = ctx.groupAccess.getFormAccess("formDataSet.writeRecord");
        SQLiteDatabase db = session.getDb();
        try {
            return writeRecordInternal(ctx, uiMode, commit, db, index);
        } catch (ValueMessageException err) {
            throw new IllegalStateException("FormDataSet.writeRecord CurRecEx for " + err.getMessageText());
        } finally {
            session.close("formDataSet.writeRecord");
        }
    }

    /**
     * {@link JoinSpec} entries for each linked sub-form of another form that
     * has a connection rule, keyed by the rule's form.  Null when there are none.
     */
    public Map<String, JoinSpec> getJoinSpecs() {
        Map<String, JoinSpec> joinOrder = null;
        if (subDataSets != null) {
            for (ConnectionForm remote : subDataSets.values()) {
                if (!remote.getFormName().equals(getFormKey())) {
                    ConnectionLink rule = remote.getBestLink();
                    if (rule != null) {
                        if (joinOrder == null)
                            joinOrder = new HashMap<>();
                        // Entries are keyed by the rule's form. If two sub-forms have rules on the
                        // same form, only the last one iterated is kept.
                        joinOrder.put(rule.getFormDb(), new JoinSpec(rule, rule.createRecord(null)));
                    }
                }
            }
        }
        return joinOrder;
    }

    /**
     * Write the record; guards against re-entry with a monitor.  Returns the
     * current id without writing when a write is already in progress.
     *
     * @return the row id this record was saved at
     */
    public long writeRecordInternal(GroupContext ctx, UpdateMode uiMode, boolean commit, SQLiteDatabase db, int index) {
        // The test and the set of writing share one monitor, so two callers cannot both start a
        // write. A nested call on the same set returns the current id without writing; for a new
        // record that id is still -1.
        synchronized (this) {
            if (writing)
                return getRecId();
            writing = true;
        }
        String who = "WriteRecord " + this;
        long result = -1;
        try {
            // With commit, the set is registered with the context for the whole write. It is
            // removed in the finally block, also when the write fails.
            if (commit) {
                ctx.forget(who);
                ctx.putDataSet(this, formId, index, who);
            }
            // Formulas are recomputed first so the values passed to the sub-forms and saved below
            // are current.
            refreshDisplayedItems(ctx, true, false);
            // Sub-forms are filled and their remote entries saved before this set's own row is
            // written. For a new record the row id is only known after saveRecord.
            notifyWriting(ctx, uiMode, db, true, index, who);
            notifyWritten(ctx, uiMode, db, false, index);
            saveRecord(ctx.context, ctx.groupAccess, db);
            form.notifyRecordChanged(getRecId());
            clearDirty();
            result = getRecId();
        } finally {
            if (commit)
                ctx.removeDataSet(who);
            // Reset in finally so a failed write does not block later writes or notifySubForms.
            synchronized (this) {
                writing = false;
            }
        }
        return result;
    }

    /** Look up the best connection rule for {@code subName}. */
    ConnectionLink getSubSource(String subName) {
        ConnectionForm remote;

        if (subDataSets != null) {
            remote = subDataSets.get(subName);
            if (remote != null)
                return remote.getBestLink();
        }
        return null;
    }

    /**
     * Build a SQL fragment that looks up {@code keyName} for the sub-form
     * linked to {@code subName}.  Null when no rule is found.
     */
    String buildLookupQuery(String subName, String keyName, String tableName) {
        ConnectionLink subLink = getSubSource(subName);
        if (subLink != null) {
            return RemoteLookupField.buildJoinSelect("SELECT", "FROM", true, "LIMIT 1", getTable(), "\"" + subLink.getLayoutName() + "\"", "\"" + subLink.getFormDb() + "\"",
                    "\"" + subLink.getFieldDbName() + "\"", keyName, tableName);
        }
        return null;
    }

    /** @return true if any entry field whose definition is set has a value. */
    public boolean hasPendingUpload() {
        for (BaseField fld : getDirtyItems()) {
            if (fld.getFieldDef().isSaved()) {
                if (fld.getField().hasValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true when at least one linked sub-form points at a different form
     * and has a connection rule.
     */
    public boolean hasRemoteSub() {
        if (subDataSets != null) {
            for (ConnectionForm remote : subDataSets.values()) {
                if (!remote.getFormName().equals(getFormKey())) {
                    ConnectionLink rule = remote.getBestLink();
                    if (rule != null)
                        return true;
                }
            }
        }
        return false;
    }

    /** @return true when a record is loaded. */
    public boolean hasRecord() {
        // -1 (no record) and -2 (never loaded) both count as no record.
        return getRecId() > -1L;
    }

    /** @return the form's sync flag. */
    public boolean isTime() {
        return form.hasSyncFlag();
    }

    @Override
    public String getValueText() {
        // A data set has no scalar value of its own; reading it as text or as a number always
        // throws.
        throw new RemoteViews.ActionException("FormDataSet");
    }

    @Override
    public double getValueNumber() {
        throw new RemoteViews.ActionException("FormDataSet");
    }

    @Override
    public void refreshFormula(GroupContext ctx, boolean setValue, boolean stateOnly) { }

    @Override
    public void refreshDefault(GroupContext ctx, boolean stateOnly) { }

    /**
     * Load the last-record values when they are still to be looked up, or
     * clear them after a clear.
     */
    void reloadCurrent() {
        // RECORD_LOADED does nothing. RECORD_LOADING leaves the state unchanged, so it clears the
        // last-record values again on every call.
        switch (loadState) {
            case RECORD_SEARCH:
                DbSession holder = DatabaseManager.getInstance().defaultHolder().acquireHandle("FormDataSet");
                SQLiteDatabase db = holder.getDb();
                try {
                    // This uses the default database holder, not the group's form access that
                    // loadRecord uses.
                    long rec = pendingRecId;
                    if (rec == -1L) {
                        // Without a pending id the newest row is used.
                        rec = lastRecId(db);
                    }
                    loadRecordInto(db, rec);
                } finally {
                    holder.close("FormDataSet");
                    // Set in finally, so a failed lookup is not retried until a load or a clear
                    // sets RECORD_SEARCH again.
                    loadState = RECORD_LOADED;
                }
                break;
            case RECORD_LOADING:
                loadRecordInto(null, -1L);
                break;
            default:
                break;
        }
    }

    /** Queue listener for {@link UpdateMode#SET_DEFAULT} changes of {@code field}. */
    public void addOnSetListener(BaseField field, RecordListener listener) {
        List<RecordListener> listeners = onSetListeners.get(field.fieldDef.getDbName());
        if (listeners == null) {
            listeners = new ArrayList<>();
            onSetListeners.put(field.fieldDef.getDbName(), listeners);
        }
        listeners.add(listener);
    }

    /**
     * Fill the fields' last-record values from row {@code query}, or clear
     * them when {@code query} is {@code -1L}.
     */
    public void loadRecordInto(SQLiteDatabase db, long query) {
        Cursor cursor = null;
        try {
            if (query != -1L) {
                cursor = cursorSource.fetchCursor(db, query);
                if (cursor != null && cursor.moveToFirst()) {
                    for (BaseField field : items.values()) {
                        if (LoadMode.NO_REMOTES_OR_PICTURES.matches(field)) {
                            field.fillRecords(db, cursor, RecordTarget.LAST_REC, LoadMode.NO_REMOTES_OR_PICTURES);
                        }
                    }
                }
            } else {
                for (BaseField field : items.values()) {
                    if (LoadMode.NO_REMOTES_OR_PICTURES.matches(field)) {
                        field.fillRecords(null, null, RecordTarget.CLEAR_LAST, LoadMode.NO_REMOTES_OR_PICTURES);
                    }
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /** Queue listener for all other changes of {@code field}. */
    public void addOnUpdateListener(BaseField field, RecordListener listener) {
        List<RecordListener> listeners = onUpdateListeners.get(field.fieldDef.getDbName());
        if (listeners == null) {
            listeners = new ArrayList<>();
            onUpdateListeners.put(field.fieldDef.getDbName(), listeners);
        }
        listeners.add(listener);
    }

    /** Load record {@code recId} in its own database session. */
    public void loadRecord(GroupContext ctx, long recId, LoadMode query, int index) {
        DbSession session = ctx.groupAccess.getFormAccess("FormDataSet");
        SQLiteDatabase db = session.getDb();
        try {
            loadRecordFromDb(ctx, db, recId, query, index);
        } finally {
            session.close("FormDataSet");
        }
    }

    /** Load record {@code recId} from {@code db}. */
    public void loadRecordFromDb(GroupContext ctx, SQLiteDatabase db, long recId, LoadMode query, int index) {
        // The requested record becomes the one reloadCurrent later loads as the last record, even
        // when no row is found.
        pendingRecId = recId;
        loadState = RECORD_SEARCH;
        Cursor cursor = null;
        try {
            cursor = cursorSource.fetchCursor(db, recId);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    loadFromCursor(ctx, db, cursor, query, index);
                } catch (ValueMessageException err) {
                    throw new IllegalStateException("FormDataSet.loadRecord CurRecEx for " + err.getMessageText());
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Load the cursor row as the current record with all fields, and schedule the last-record
     * values for recId.
     */
    public void loadCursor(GroupContext ctx, SQLiteDatabase db, Cursor cursor, long recId, int index) {
        pendingRecId = recId;
        // A cursor for record -1 schedules the last-record values to be cleared instead of looked
        // up.
        if (recId != -1)
            loadState = RECORD_SEARCH;
        else
            loadState = RECORD_LOADING;
        loadFromCursor(ctx, db, cursor, LoadMode.LOAD_ALL_FIELDS, index);
    }

    /** Set the callback invoked whenever the record id is set. */
    public void setRecIdListener(RecordCallback recIdListener) {
        this.recIdListener = recIdListener;
    }

    /**
     * Create a {@link BaseField} for {@code data} and add it to the live items.
     * Returns the new field, or null when none was created.
     */
    public BaseField addItem(FormDbItem data) {
        BaseField field = createItem(data);
        if (field != null) {
            // The same field is stored under its item name and under its db name. A later item
            // with the same name replaces the earlier one in that map.
            items.put(data.getName(), field);
            itemsByName.put(data.getDbName(), field);
        }
        return field;
    }

    /**
     * Apply the cursor row to the fields matching {@code query} and pass the
     * update on to the sub-forms and fields.
     */
    public void loadFromCursor(GroupContext ctx, SQLiteDatabase db, Cursor cursor, LoadMode query, int index) {
        // Column 0 of the cursor must be the row id.
        setRecId(cursor.getLong(0));
        for (BaseField field : items.values()) {
            if (query.matches(field)) {
                field.fillRecords(db, cursor, RecordTarget.CUR_REC, query);
            }
        }
        // Sub-forms and fields are passed index + 1.
        int itemIndex = index + 1;
        clearDirty();
        notifyCursor(cursor);
        notifyBegin(ctx, itemIndex);
        // Updates go out twice, once with the loaded values and again after the formulas have been
        // recomputed.
        notifyUpdateUi(ctx, UpdateMode.UPDATE_UI, query, itemIndex, "loadRecordA1");
        // Loaded records are shown disabled; clearRecord enables the fields again.
        setItemsEnabled(ctx, false);
        refreshDisplayedItems(ctx, true, false);
        notifyUpdateUi(ctx, UpdateMode.UPDATE_UI, query, itemIndex, "loadRecordA2");
    }

    /**
     * Fetch record {@code recordId} through {@code query} and load it while
     * registered with {@code ctx}; only changes are loaded when the mode asks for it.
     */
    public void loadRecordAllPushMergePop(GroupContext ctx, SQLiteDatabase db, QueryBuilder query, long recordId, LoadMode loadMode, int index, String from) {
        Cursor cursor = null;
        try {
            cursor = query.fetchCursor(db, recordId);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    String who = "loadRecordAllPushMergePop " + this;
                    ctx.forget(who);
                    ctx.putDataSet(this, formId, index, who);
                    // The set is registered with the context only while the row is applied.
                    try {
                        if (loadMode.changesOnly)
                            loadChangedOnly(ctx, db, index, cursor, from);
                        else
                            loadFromCursor(ctx, db, cursor, loadMode, index);
                    } finally {
                        ctx.removeDataSet(who);
                    }
                } catch (ValueMessageException err) {
                    throw new IllegalStateException("FormDataSet.loadRecordAllPushMergePop CurRecEx for " + err.getMessageText());
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Load only the changed values of the current record from the cursor row.
     * Throws when the cursor row is not the current record.
     */
    public void loadChangedOnly(GroupContext ctx, SQLiteDatabase db, int index, Cursor cursor, String from) {
        // Only changes to the record already loaded are merged. Any other row throws
        // IllegalStateException carrying the caller label from.
        if (getRecId() == cursor.getLong(0)) {
            for (BaseField field : items.values()) {
                if (LoadMode.LOAD_ONLY_CHANGES.matches(field)) {
                    field.fillRecords(db, cursor, RecordTarget.CUR_REC, LoadMode.LOAD_ONLY_CHANGES);
                }
            }

            clearDirty();
            int itemIndex = index + 1;
            notifyBegin(ctx, itemIndex);
            notifyUpdateUi(ctx, UpdateMode.UPDATE_UI, LoadMode.LOAD_ALL_FIELDS_RETURNING, itemIndex, "loadRecordB1");
            setItemsEnabled(ctx, false);
            refreshDisplayedItems(ctx, true, false);
            notifyUpdateUi(ctx, UpdateMode.UPDATE_UI, LoadMode.LOAD_ALL_FIELDS_RETURNING, itemIndex, "loadRecordB2");
        } else {
            Log.d("SF", "FormDataSet.loadOnlyChanges recId does not match " + getRecId() + " != " + cursor.getLong(0));
            throw new IllegalStateException("FormDataSet.loadOnlyChanges recId does not match " + getRecId() + " != " + cursor.getLong(0) + " ERR:" + from);
        }
    }

    /**
     * Apply the cursor row to the fields matching {@code query} and re-apply
     * the numeric formulas, without notifying sub-forms.
     */
    public void loadRecordUpdate(GroupContext ctx, SQLiteDatabase db, Cursor cursor, LoadMode query) {
        setRecId(cursor.getLong(0));
        for (BaseField field : items.values()) {
            if (query.matches(field)) {
                field.fillRecords(db, cursor, RecordTarget.CUR_REC, query);
            }
        }
        clearDirty();
        finishUpdates(ctx);
    }

    /**
     * Propagate a change of {@code field} to its listeners and the remote
     * listener.  A field that is already being propagated does not re-enter.
     */
    public void notifyItemChanged(GroupContext ctx, BaseField field, UpdateMode mode) {
        synchronized (this) {
            // Only the field already in flight is turned away. A different field arriving during
            // propagation still runs its listeners, but it does not take over updatingItem, so the
            // outer call stays the one that clears it.
            if (updatingItem == null) {
                updatingItem = field;
            } else if (updatingItem == field)
                return;
        }
        List<RecordListener> listeners;
        if (mode == UpdateMode.SET_DEFAULT) {
            listeners = onSetListeners.get(field.getKeyName());
        } else {
            listeners = onUpdateListeners.get(field.getKeyName());
        }
        // UPDATE_UI_STATE never reaches the per-column listeners. It can still reach the remote
        // listener below when the mode refreshes state.
        if (listeners != null && mode != UpdateMode.UPDATE_UI_STATE) {
            // The indexed loop re-reads the size on each pass, so a listener added by another
            // listener during this fan-out is also called.
            for (int i = 0; i < listeners.size(); i++)
                 listeners.get(i).onFieldUpdated(ctx, field);
        }
        if (mode.refreshesState && remoteListener != null) {
            remoteListener.postUpdate(field, mode);
        }
        synchronized (this) {
            // Cleared only by the call that set it. A nested call for another field leaves the
            // outer marker in place.
            if (updatingItem == field)
                updatingItem = null;
        }
    }

    /**
     * Run the commands stored in the form's JSON through the activity's
     * command runner.
     *
     * @return single that delivers the command result, or
     *         {@link CommandResult#NO_COMMANDS_RESULT} when there are no commands
     */
    public Single<CommandResult> fetchPictures(GroupContext ctx, FormAccess root, RunView thread) {
        PublishSubject<CommandResult> returns = PublishSubject.create();
        JSONObject what = FormStore.getFormLoadCommand(root);
        if (what != null) {
            List<CommandGroup> lookups = CommandFactory.parseCommandObject(ctx, what);
            if (lookups != null) {
                openItems((CommandExecuter.CommandRunner) ctx.getActivity(), lookups, returns, thread);
                return returns.last().toSingle();
            }
        }
        // Without form JSON or parsed commands, the result is available at once.
        return Single.just(CommandResult.NO_COMMANDS_RESULT);
    }

    /**
     * Re-apply a state saved by {@link #saveState} onto the live set and
     * send an update.
     */
    public void restoreState(GroupContext ctx, SavedState state, int index) {
        if (state != null) {
            // Field states are consumed in items iteration order, matching saveState. The state
            // must come from a set holding the same fields, or the states land on the wrong fields
            // or run out.
            setRecId(state.recId);
            int j = 0;
            for (BaseField fld : items.values()) {
                BaseField.FieldState fieldState = state.fieldStates[j++];
                fld.restoreState(fieldState);
            }
            if (state.subStates != null && subDataSets != null) {
                for (ConnectionForm.ConnectionFormState remoteState : state.subStates) {
                    // Sub-form states are matched by form name, so their order in the array does
                    // not matter.
                    ConnectionForm set = subDataSets.get(remoteState.getFormName());
                    set.setState(remoteState);
                }
            }
            notifyUpdateUi(ctx, UpdateMode.UPDATE_UI, LoadMode.LOAD_ALL_FIELDS, index, "onRestoreInstanceState");
        }
    }

    /**
     * Run the commands stored in the form's JSON through the activity's
     * command runner.
     *
     * @return single that delivers whether the commands did not finish, or
     *         {@code true} when there are no commands
     */
    public Single<Boolean> checkRemote(GroupContext ctx, final FormAccess rootForm, RunView thread) {
        PublishSubject<CommandResult> returns = PublishSubject.create();
        JSONObject root = FormStore.getFormLoadCommand(rootForm);
        if (root != null) {
            List<CommandGroup> lookups = CommandFactory.parseCommandObject(ctx, root);
            if (lookups != null) {
                openItems((CommandExecuter.CommandRunner) ctx.getActivity(), lookups, returns, thread);
                // The result is true while the commands have not finished.
                return returns.last()
                        .map(commandResult -> !commandResult.status.isDone())
                        .toSingle();
            }
        }
        // Without form JSON or parsed commands, the result is true at once.
        return Single.just(Boolean.TRUE);
    }

    /**
     * Snapshot the record id, the field states and the sub-form states.
     */
    public SavedState saveState() {
        SavedState state = new SavedState();
        state.recId = getRecId();
        int j = 0;
        // One state per field, in items iteration order; restoreState reads them back in that same
        // order.
        state.fieldStates = new BaseField.FieldState[items.size()];
        for (BaseField fld : items.values()) {
            BaseField.FieldState fieldState = fld.saveState();
            state.fieldStates[j++] = fieldState;
        }
        state.subStates = snapshotSubStates();
        return state;
    }

    /**
     * Throw away the current record and set up a new, empty one with each
     * field's default value.
     */
    public void clearRecord(GroupContext ctx, UpdateMode index, int fromRec) {
        // The id and the last-record state are reset before the sub-forms are told, so they see a
        // set without a record. The next reloadCurrent looks up the newest row.
        setRecId(-1L);
        clearDirty();
        loadState = RECORD_SEARCH;
        pendingRecId = -1L;
        String who = "Clear " + this.toString();

        notifyBegin(ctx, fromRec);
        notifyUpdate(ctx, index, fromRec, who);

        setItemsEnabled(ctx, true);
        // All fields are cleared before any default is applied, so defaults that read other fields
        // see cleared values.
        for (BaseField fld : items.values()) {
            fld.clearValue();
            fld.updateField(ctx);
        }

        //
        // Apply all the default values and refresh.
        //
        for (BaseField fld : items.values()) {
            // Only copyable fields get a default back; the others stay empty.
            if (fld.isDefaultable()) {
                fld.applyDefault(ctx);
            }
        }
        applyRemoteItems(ctx, true);
        // Formulas run last with forced defaults, after the remote-input defaults are in place.
        refreshDisplayedItems(ctx, true, true);
        notifyUpdateUi(ctx, index, LoadMode.LOAD_ALL_FIELDS, fromRec, "clear");
    }

    /** Clear each field's value.  No listener fan-out. */
    public void clearItemsState() {
        for (BaseField field : items.values()) {
            field.detachField();
        }
    }

    /**
     * Request a reference held while in use.
     */
    public void acquire() {
        refCount.incrementAndGet();
    }

    /**
     * Release a reference to the object that was previously obtained.
     */
    public void release() {
        int count = refCount.decrementAndGet();
        // Going below zero is only logged; the count is not clamped.
        if (count < 0)
            Log.d("REF", "----------FormDataSet released to many times-------");
    }

    /** Mark this set as unchanged. */
    public void clearDirty() {
        dirty = false;
    }

    /** Listener invoked when a field changes. */
    public interface RecordListener {
        void onFieldUpdated(GroupContext ctx, BaseField field);
    }

    /** @return true when this set is marked as changed. */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Notify the linked sub-forms and the active fields of an update.  Does
     * nothing when there is nobody to notify.
     */
    public void notifyUpdateUi(GroupContext ctx, UpdateMode index, LoadMode query, int fromRec, String reason) {
        // hasRecords is false when there are neither links nor active fields. It stays false for
        // sets opened without full loading.
        if (hasRecords) {
            if (subDataSets != null) {
                for (ConnectionForm subSet : subDataSets.values()) {
                    if (subSet != null) {
                        subSet.updateLinks(ctx, index, this, formId, query, ConnectionForm.NO_FILTER, fromRec, reason);
                    }
                }
            }
            for (BaseField fld : activeItems()) {
                fld.resetRecord(ctx);
            }
        }
    }

    /**
     * Position the linked sub-form {@code subName} on {@code linkedRecId},
     * update it and reset the active fields.
     */
    public void notifySubRecord(GroupContext ctx, String subName, long linkedRecId, int fromRec, String reason) {
        if (hasRecords) {
            ConnectionForm subSet = subDataSets != null ? subDataSets.get(subName) : null;
            if (subSet != null) {
                subSet.setRecord(linkedRecId);
                subSet.updateLinks(ctx, UpdateMode.UPDATE_UI, this, formId, LoadMode.LOAD_ALL_FIELDS_RETURNING, ConnectionForm.NO_FILTER, fromRec, reason);
            }
            for (BaseField fld : activeItems()) {
                fld.resetRecord(ctx);
            }
        }
    }

    /**
     * Pass the current values to the linked sub-forms and save their remote
     * entries.  Skipped while a write is in progress.
     *
     * @return always true
     */
    public boolean notifySubForms(GroupContext ctx, UpdateMode uiMode, SQLiteDatabase db, int index, String reason) {
        // Shares the writing flag with writeRecordInternal. This is skipped while a write is
        // running, and a write started from the sub-forms here returns without writing.
        synchronized (this) {
            if (writing)
                return true;
            writing = true;
        }
        try {
            notifyWriting(ctx, uiMode, db, true, index, reason);
            notifyWritten(ctx, uiMode, db, true, index);
        } finally {
            synchronized (this) {
                writing = false;
            }
        }
        return true;
    }

    /**
     * Evaluate {@code formula} as a boolean against this set.
     *
     * @return the result, or false when the formula is empty, does not
     *         compile or fails arithmetically
     */
    public boolean testCondition(GroupContext ctx, String formula) {
        GroupVarsManager.INSTANCE.getGlobals(ctx.groupAccess);
        // Empty text, a formula that does not compile and an ArithmeticException all give false;
        // any other exception reaches the caller.
        if (!TextUtils.isEmpty(formula)) {
            EquationEditor editor = new EquationEditor(this, GroupVarsManager.INSTANCE.getGlobals(ctx.groupAccess));
            editor.loadTree(this, BaseField.FormulaPhase.MAIN, new Equation(formula, ValueKind.BOOLEAN));
            Token token = editor.getRoot();
            if (token != null) {
                TokenCaller caller = new TokenCaller(true, true, this, false);
                try {
                    return token.isTrue(ctx, caller);
                } catch (ArithmeticException err) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        long id = getRecId();
        String status;
        if (id < 0L) {
            // -1 means no record and -2 means not yet loaded; any other negative id is shown as
            // is.
            switch ((int) id) {
                case -1:
                    status = "NO REC";
                    break;
                case -2:
                    status = "INIT";
                    break;
                default:
                    status = "rec? " + id;
                    break;
            }
        } else {
            status = "rec# " + id;
        }
        return "DSet:\"" + form.getName() + "\"(" + form.getTableName() + ") " + status + (this.isDirty() ? " DIRTY" : "") + "  #" + hashCode();
    }

}
