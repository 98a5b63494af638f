/*
 * Base for one form field that holds a database-backed value, computes it from optional default
 * (init) and main formulas, and propagates changes to visibility, connection rules and the owning
 * data set. Formulas are loaded by setupInitScript and setupMainScript, then run through
 * runFormula whenever refreshDefault, refreshFormula or reapplyFormulas is called, with initPhase
 * and mainPhase guarding against re-entry and repeated work. Each value or state change ends in
 * notifyChanged, which applies enabled connection rules, recomputes visibility and tells the data
 * set. Formulas read values through getValueNumber and getValueText, which use the lazily created
 * secondary field, while displays and validation use the main field.
 */
package com.garvalio.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.ValueSource;
import com.garvalio.commands.CommandResult;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QuerySource;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.NativeSQLData.NativeState;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.formula.Equation;
import com.garvalio.formula.EquationEditor;
import com.garvalio.formula.ValueKind;
import com.garvalio.formula.token.Token;
import com.garvalio.formula.token.TokenCaller;
import com.garvalio.views.listBox.ListBoxContent;

import rx.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public abstract class BaseField implements ConnectionForm.RecordListener, ValueSource {

    /* Connection rules applied when the value changes */

    protected ArrayList<ConnectionLink> rules;
    /**
     * Definition of the field; most flags and names are read from here on each call rather than
     * cached.
     */
    protected final FormDbItem fieldDef;
    protected final FormDataSet dataSet;

    /**
     * Main value holder that is displayed, validated, saved and written by formulas; it is never
     * assigned in this class, so methods that use it without a null check depend on it being set
     * first.
     */
    protected DbFormat field;
    /**
     * Second value holder, created on first use by getSecondaryField and read by formulas through
     * resolveField.
     */
    private DbFormat secondaryField;
    private EquationEditor initScript;
    private EquationEditor mainScript;

    /**
     * Evaluation phases: 0 means a fresh or strict evaluation is wanted, 1 means the formula is
     * running, 2 means it ran leniently. While a phase is 1, a nested refresh of the same script
     * returns without running it again.
     */
    private int mainPhase = 0, initPhase = 0;

    public BaseField(FormDbItem fieldDef, FormDataSet dataSet) {
        this.fieldDef = fieldDef;
        this.dataSet = dataSet;
        // Temporary entries start non-editable; every other entry keeps the default of true.
        editable = !fieldDef.isTempEntry();
    }


    protected abstract DbFormat createField();

    protected abstract void saveRecord(Context ctx, long recId);

    protected abstract void removeRule(ConnectionLink link);

    /**
     * Reloads the data set's current record on every call, so each formula read goes through that
     * reload before the value is used.
     */
    DbFormat resolveField() {
        DbFormat out = getSecondaryField();
        dataSet.reloadCurrent();
        return out;
    }


    boolean isSecured() {
        return fieldDef.isPlainEntry();
    }

    public boolean acceptsChar(char ch) {
        // Returns true whenever no main field exists yet; otherwise the field's own check decides.
        return field==null || field.needsCsvQuote(ch);
    }


    DbFormat getSecondaryField() {
        // Created lazily so that subclasses control the concrete format through createField.
        if (secondaryField == null) {
            secondaryField = createField();
        }
        return secondaryField;
    }

    /**
     * Returns the first rule that reports itself searchable, or null when there are no rules or
     * none match.
     */
    public ConnectionLink findActiveRule() {
        if (rules != null) {
            for (ConnectionLink rule : rules) {
                if(rule.isSearchable()) {
                    return rule;
                }
            }
        }
        return null;
    }

    boolean setupInitScript(FormDataSet formData, Map<String, FormEntry> groups) {
        String equation = fieldDef.getInitEquation();
        if (!TextUtils.isEmpty(equation)) {
            EquationEditor newEditor = new EquationEditor(formData, groups);
            // Assigned before loading so the method's result reflects success; a failed parse
            // falls into the catch, the editor is dropped and false is returned.
            initScript = newEditor; // cleared again if the equation fails to load
            try {
                Equation eq = new Equation(equation, fieldDef.getValueKind());
                newEditor.loadFromSource(this, FormulaPhase.INIT, eq);
            } catch (IllegalArgumentException noTokens) {
                Log.d("SF", noTokens.getMessage());
                initScript = null;
            }
        }
        return initScript != null;
    }


    /**
     * Same steps as setupInitScript, but for the main equation and the MAIN phase.
     */
    boolean setupMainScript(FormDataSet formData, Map<String, FormEntry> groups) {
        String equation = fieldDef.getMainEquation();
        if (!TextUtils.isEmpty(equation)) {
            EquationEditor newEditor = new EquationEditor(formData, groups);
            mainScript = newEditor; // cleared again if the equation fails to load
            try {
                Equation eq = new Equation(equation, fieldDef.getValueKind());
                newEditor.loadFromSource(this, FormulaPhase.MAIN, eq);
            } catch (IllegalArgumentException noTokens) {
                Log.d("SF", noTokens.getMessage());
                mainScript = null;
            }
        }
        return mainScript != null;
    }

    // Evaluates a one-off equation against this field, keeping the main phase unchanged.
    public void applyEquation(GroupContext gx, BaseField source, Map<String, FormEntry> groups, String equation) {
        if (!TextUtils.isEmpty(equation)) {
            // The phase is forced to 1 while the one-off equation runs, so nested reads of this
            // field do not start the main script, and it is restored afterwards, including after a
            // parse failure.
            int savedPhase = mainPhase;
            try {
                EquationEditor editor = new EquationEditor(source.dataSet, groups);
                editor.loadFromSource(this, FormulaPhase.MAIN, new Equation(equation, fieldDef.getValueKind()));
                mainPhase = 1;
                // Runs with lenient off, strict and showAll on, so the field ends up visible
                // whether or not the scope reports that anything was evaluated.
                runFormula(gx, editor, UpdateMode.UPDATE_UI, false, true, true);
            } catch (IllegalArgumentException noTokens) {
                Log.d("SF", noTokens.getMessage());
            }
            mainPhase = savedPhase;
        }
    }

    // Registers a dependent value source to be refreshed when this field changes.
    public void addDependent(final ValueSource dependent, FormulaPhase phase) {
        // INIT dependents have their default refreshed strictly when a record is set; MAIN
        // dependents have their formula refreshed strictly and non-leniently on each update, after
        // the UI listener is told. VALIDATE registers nothing.
        switch (phase) {
            case INIT:
                dataSet.addOnSetListener(this, new FormDataSet.RecordListener() {
                    @Override
                    public void onFieldUpdated(GroupContext gx, BaseField changed) {
                        ValueSource target = dependent;
                        if (target != null) {
                            target.refreshDefault(gx, true);
                        }
                    }
                });
                break;
            case MAIN:
                dataSet.addOnUpdateListener(this, new FormDataSet.RecordListener() {
                    @Override
                    public void onFieldUpdated(GroupContext gx, BaseField changed) {
                        UiListener listener = BaseField.this.uiListener;
                        if (listener != null) {
                            listener.onUpdate(UpdateMode.UPDATE_UI);
                        }
                        ValueSource target = dependent;
                        if (target != null) {
                            target.refreshFormula(gx, true, false);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


    public boolean allowsAccess() {
        return fieldDef.isMandatoryFlag();
    }

    public long getDataSetId() {
        return dataSet.getRecId();
    }


    /* State getters. */

    public DbFormat getField() {
        return field;
    }

    // Numeric value read by formulas.
    @Override
    public double getValueNumber() {
        // Reads the secondary field, not the main one; a blank value or a missing real raises
        // ArithmeticException, which runFormula and applyDefault catch.
        DbFormat fieldValue = resolveField();
        if (fieldValue.isNull()) {
            throw new ArithmeticException("Blank field " + fieldDef.getName());
        } else {
            Double number = fieldValue.getReal();
            if (number == null) {
                throw new ArithmeticException("null double " + fieldDef.getName());
            } else {
                return number;
            }
        }

    }

    public String getDisplayText(GroupContext gx, TokenCaller scope) {
        // reevaluate formula fields if target phase is 0 or stricter
        if (scope.isStrict() || mainPhase == 0) {
            if (scope.isPartial()) {
                refreshFormula(gx,scope.isStrict(), scope.isLenient());
            } else {
                refreshDefault(gx,scope.isStrict());
            }
        }
        return getDisplayValue(gx.context);
    }

    public final double getNumberValue(GroupContext gx, TokenCaller scope) {
        // reevaluate formula fields if target phase is 0 or stricter
        if (scope.isStrict() || mainPhase== 0) {
            if (scope.isPartial()) {
                refreshFormula(gx, scope.isStrict(), scope.isLenient());
            } else {
                refreshDefault(gx, scope.isStrict());
            }
        }
        // Returns the main field's number, which can throw ArithmeticException when it is blank.
        return getNumber();
    }

    @Override
    public void refreshFormula(GroupContext gx, boolean isStrict, boolean isLenient) {
        // Skipped when there is no main script or when the field is disabled for the data set's
        // record state.
        if ((mainScript != null) && !isDisabledBy(dataSet.hasRecord())) {
            // Example: with mainPhase at 2, a lenient call returns at once, while a strict call
            // runs the script and leaves the phase at 0, so the next read runs it again.
            if (mainPhase != 1 && (isStrict || mainPhase != 2)) {
                mainPhase = 1;
                runFormula(gx,
                        mainScript,
                        UpdateMode.UPDATE_UI,
                        isLenient, isStrict, false);
                mainPhase = (isStrict ? 0 : 2);
            }
        }
    }

    @Override
    public void refreshDefault(GroupContext gx, boolean isStrict) {
        if (initScript != null) {
            // Same phase rules as refreshFormula, but the value is written as a default
            // (SET_DEFAULT, fromDefault true), so visibility is left alone.
            if (initPhase != 1 && (isStrict || initPhase != 2)) {
                initPhase = 1;
                runFormula(gx,
                        initScript,
                        UpdateMode.SET_DEFAULT,
                        true, isStrict, false);
                initPhase = (isStrict ? 0 : 2);
            }
        }
    }

    private void runFormula(GroupContext gx, EquationEditor formula, UpdateMode updateTarget, boolean fromDefault, boolean isStrict, boolean showAll) {
        try {
            Token root = formula.getRoot();
            if (root != null) {
                // The scope carries this field as caller and whether the value comes from a
                // default, so formulas can read back through it.
                TokenCaller scope = new TokenCaller(isStrict, true, this, fromDefault);
                // Only NUMBER and TEXT kinds write a value; for any other kind nothing is written,
                // but visibility is still updated below.
                switch (fieldDef.getValueKind()) {
                    case NUMBER:
                        double number = root.evaluate(gx, scope);
                        setNumberValue(gx, number, updateTarget, fromDefault);
                        break;
                    case TEXT:
                        String text = root.evaluateString(gx, scope);
                        setTextValue(gx, text, updateTarget, fromDefault);
                        break;
                }
                // Default writes never change visibility; other modes show the field when showAll
                // is set or the scope reports an evaluation.
                if (!updateTarget.isDefault) {
                    setVisible(gx,showAll || scope.getEvaluated());
                }
            } else {
                setVisible(gx,true);
            }
        } catch (ArithmeticException formulaError) {
            // A formula that hits a blank or non-numeric input leaves the value as it was and
            // makes the field visible.
            setVisible(gx,true);
        }
    }

    public String getDisplayValue(Context ctx) {
        // An absent or null main field displays as an empty string instead of failing.
        if (field == null || field.isNull()) {
            return "";
        } else {
            return field.getDisplayValue(ctx);
        }
    }

    double getNumber() {
        if (field == null || field.isNull()) {
            throw new ArithmeticException("Blank field " + fieldDef.getName());
        } else {
            Double number = field.getReal();
            if (number == null) {
                throw new ArithmeticException("null double " + fieldDef.getName());
            } else {
                return number;
            }
        }
    }

    public boolean isVisible() {
        // A field shows only when it is visible and not hidden by setVisibleState, two separate
        // flags.
        return visible && !hidden;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getKeyName() {
        return fieldDef.getDbName();
    }

    public int getIndex() {
        return -1;
    }


    public String getHint() {
        return fieldDef.getDisplayName();
    }

    public String getLabel() {
        return fieldDef.getDisplayName();
    }

    public String getName() {
        return fieldDef.getName();
    }

    public String getCaption() {
        return getWidget().getSeparator();
    }


    public String getSubtitle() {
        return fieldDef.getFormName();
    }

    public FormDb getColumn() {
        return fieldDef.getForm();
    }




    List<Integer> getIndexes() {
        return fieldDef.getSelectedIndexes(this);
    }


    public String getDescription() {
        return fieldDef.getFormName();
    }


    public GroupAccess getLookupSettings() {
        return dataSet.getFormDetails();
    }

    public ValueKind getValueType() {
        return fieldDef.getValueKind();
    }

    public abstract ListBoxContent createListBox(boolean clear);

    public abstract EntryFormat getWidget();

    public abstract FieldSummary getSummary();

    protected abstract boolean isDefaultable();

    public boolean hasDefault() {
        return fieldDef.isRequired();
    }

    public boolean isOptional() {
        return !fieldDef.isRequired();
    }

    public boolean isRetained() {
        return fieldDef.isLocked();
    }

    public boolean isExported() {
        return fieldDef.isDataColumn();
    }

    public boolean isSorted() {
        return fieldDef.hasLimit();
    }

    public boolean isDisplayed() {
        return !skipped && fieldDef.isHidden();
    }

    public boolean hasMultipleValues() {
        return field != null && field.getFormat().isAllowedMulti();
    }

    public abstract boolean checkChanged(GroupContext gx);

    public boolean validateRecord(GroupContext gx, SQLiteDatabase db, long recId) {
        // Only unique, non-null values are checked; the field is marked invalid when existsIn
        // returns false for the given record id, and valid in every other case.
        if (fieldDef.isUnique() && !field.isNull()) {
            if (!field.existsIn(db, recId)) {
                setInvalid(gx,true);
                return false;
            }
        }
        setInvalid(gx,false);
        return true;
    }

    public boolean checkBlank(GroupContext gx) {
        // A field for which hasDefault is true and whose main value is null is marked invalid;
        // setInvalid only notifies when the flag actually changes.
        if (hasDefault() && field.isNull()) {
            setInvalid(gx,true);
            return false;
        } else {
            setInvalid(gx,false);
            return true;
        }
    }

    public abstract void collectAttachments(GroupContext gx, ArrayList<String> target, boolean optionalOnly);

    public void addValidations(ArrayList<String> payload) {
        field.addKeysTo(payload);
    }

    public abstract void fillRecords(SQLiteDatabase rowDb, Cursor cursor, RecordTarget tgt, FormDataSet.LoadMode mode);

    public abstract void resetRecord(GroupContext gx);

    public void resetField() {
        field.clearValue();
    }

    public abstract boolean hasPendingChanges();

    public void loadRecord(SQLiteDatabase writer, String tableName, Cursor reader, long writeTo, ContentValues updates) {
        field.writeRow(writer, tableName, reader, writeTo, updates);
    }

    public void saveValues(Context ctx, ContentValues record, long recId) {
        // Values are always put into the record; saveRecord runs only when a real record id is
        // given, so -1 means the values are collected without being saved.
        field.putValues(record);
        if (recId != -1) {
            saveRecord(ctx, recId);
        }
    }

    public abstract void applyPending(GroupContext gx, FormDataSet.OpenMode mode);

    public void loadFromCursor(Cursor reader) {
        field.readFromCursor(reader);
    }

    public void validateConnection(GroupContext gx, FormDataSet fullset) {
        // The session is opened with the class's simple name as tag and closed with the same tag
        // in finally, even if the rule throws.
        DbSession fx = gx.groupAccess.getFormAccess(getClass().getSimpleName());
        try {
            ConnectionLink rule = findActiveRule();
            // Only the first searchable rule is applied, and only when its type is enabled.
            if (rule != null && rule.getType().isEnabled()) {
                rule.applyAndSave(gx, UpdateMode.UPDATE_UI, fx.getDb(), fullset, fullset.getFormIdValue(), 0, "validateConnectionOnReturn");
            }
        } finally {
            fx.close(getClass().getSimpleName());
        }
    }


    /**
     * Captures the visibility and validity flags plus the filter state of whichever value holders
     * exist, for restoreState to reapply later.
     */
    public FieldState saveState() {
        FieldState state = new FieldState();
        if (field != null) {
            state.mainData = field.getFilter();
        }
        if (secondaryField != null) {
            state.initData = secondaryField.getFilter();
        }
        state.visible = visible;
        state.hidden = hidden;
        state.invalid = invalid;
        state.editable = editable;
        state.skipped = skipped;
        return state;
    }

    public void restoreState(FieldState state) {
        visible = state.visible;
        hidden = state.hidden;
        invalid = state.invalid;
        editable = state.editable;
        skipped = state.skipped;
        // Filters are reapplied only when both the holder exists now and state was saved for it,
        // so a holder created after saving keeps its own state.
        if (field != null && state.mainData != null) {
            field.setFilter(state.mainData);
        }
        if (secondaryField != null && state.initData != null) {
            secondaryField.setFilter(state.initData);
        }
    }

    /**
     * Parcelable snapshot of a field's state; writeToParcel and the Parcel constructor must read
     * and write in the same order: five booleans as ints, then a presence flag followed by the
     * main data, then a presence flag followed by the init data.
     */
    public static class FieldState implements Parcelable {
        NativeState mainData, initData;
        boolean visible;
        boolean hidden;
        boolean invalid;
        boolean editable;
        public boolean skipped;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(visible ? 1 : 0);
            out.writeInt(hidden ? 1 : 0);
            out.writeInt(invalid ? 1 : 0);
            out.writeInt(editable ? 1 : 0);
            out.writeInt(skipped ? 1 : 0);
            // A 1 or 0 marker before each optional state lets the reader know whether a
            // NativeState follows; without it the stream could not be decoded.
            if (mainData != null) {
                out.writeInt(1);
                mainData.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
            if (initData != null) {
                out.writeInt(1);
                initData.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }

        public static final Creator<FieldState> CREATOR = new Creator<FieldState>() {
            public FieldState createFromParcel(Parcel in) {
                return new FieldState(in);
            }


            public FieldState[] newArray(int size) {
                return new FieldState[size];
            }
        };

        FieldState() {
        }

        private FieldState(Parcel in) {
            visible = (1 == in.readInt());
            hidden = (1 == in.readInt());
            invalid = (1 == in.readInt());
            editable = (1 == in.readInt());
            skipped = (1 == in.readInt());
            if (1 == in.readInt()) {
                mainData = NativeState.CREATOR.createFromParcel(in);
            }
            if (1 == in.readInt()) {
                initData = NativeState.CREATOR.createFromParcel(in);
            }
        }
    }


    /* Truth testers.  */

    public abstract boolean isFilled();

    public abstract boolean isBlank();

    public abstract boolean isDirty();

    public abstract boolean isTextField();

    public abstract boolean isNumericOnly();

    public abstract boolean isNumeric();

    public abstract boolean isCalculated();

    public abstract boolean isReadOnlyField();

    // true when the field is disabled for the given record state
    protected abstract boolean isDisabledBy(boolean hasParentRecord);

    public abstract void updateField(GroupContext gx);

    public abstract void release();

    public abstract String getDefaultValue();

    public abstract boolean isActive();

    public abstract boolean isSearchable();

    public abstract void clearValue();

    public abstract String getFormatText();

    public abstract String getPlaceholder();

    public abstract String getRawText();

    public abstract String getExportText();

    public abstract String exportFile(Context ctx, ZipOutputStream zos, String folder) throws IOException;

    public abstract void appendErrors(List<QuerySource> forms, FormDataSet.LoadMode refresh, boolean optional, StringBuilder problems);


    public enum RecordTarget {CUR_REC, LAST_REC, CLEAR_LAST};

    public enum FormulaPhase {MAIN, INIT, VALIDATE};

    /**
     * Flags controlling how a change of the field is propagated.
     * <p/>
     * UPDATE_UI_STATE - Refreshes state only, connection rules are not applied.
     * IGNORE - No notification is sent.
     * SET_DEFAULT - Marks a value coming from a default formula.
     */
    public enum UpdateMode {
        /**
         * Each constant sets refreshesState and isDefault; the first constructor argument is not
         * stored. SET_DEFAULT is the only mode with isDefault true, which runFormula uses to leave
         * visibility untouched.
         */
        UPDATE_UI(true, true, false), UPDATE_UI_STATE(false, true, false), NO_UPDATE_UI(true, false, false), SET_DEFAULT(true, false, true), IGNORE(false, false, false);
        public final boolean refreshesState;
        public final boolean isDefault;

        UpdateMode(boolean updatesUi, boolean refreshes, boolean defaults) {
            refreshesState = refreshes;
            isDefault = defaults;
        }
    }


    /**
     * The database session is opened only when the first enabled rule is met and closed in finally
     * only if it was opened, so fields without enabled rules never touch the database.
     */
    private void applyRules(GroupContext gx, UpdateMode updateTarget) {
        if (rules != null) {
            DbSession fx = null;
            SQLiteDatabase db = null;
            try {
                for (ConnectionLink rule : rules) {
                    if (rule.getType().isEnabled()) {
                        if (db == null) {
                            fx = gx.groupAccess.getFormAccess(getClass().getSimpleName());
                            db = fx.getDb();
                        }
                        rule.linkToRecord(gx, updateTarget, db, dataSet);
                    }
                }
            } finally {
                if (db != null) {
                    fx.close(getClass().getSimpleName());
                }
            }
        }
    }

    protected UiListener uiListener;

    public void notifyChanged(GroupContext gx, UpdateMode updateTarget) {
        if (updateTarget != UpdateMode.IGNORE) {
            // The busy flag turns off nested notifications: if a rule or the data set changes this
            // field again while a notification is running, the inner call returns at once.
            synchronized (this) {
                if (busy) return;
                busy = true;
            }
            // State-only updates skip connection rules but still recompute visibility and notify
            // the data set.
            if (updateTarget != UpdateMode.UPDATE_UI_STATE) {
                applyRules(gx, updateTarget);
            }
            refreshActive();
            if (dataSet != null) {
                dataSet.notifyItemChanged(gx, this, updateTarget);
            }
            synchronized (this) {
                busy = false;
            }
        }
    }

    private void setNumberValue(GroupContext gx, double value, UpdateMode updateTarget, boolean fromDefault) {
        // Default values go through the silent setter; the list picker is shown only for a real
        // change that did not come from a default.
        boolean changed = (fromDefault) ? field.setRealSilently(gx, value, updateTarget) : field.setReal(gx, value, updateTarget);
        if (changed && !fromDefault) {
            fieldDef.showListPicker(gx, this.dataSet, null);
        }
    }

    private void setTextValue(GroupContext gx, String value, UpdateMode updateTarget, boolean fromDefault) {
        boolean changed = (fromDefault) ? field.setStringSilently(gx, value, updateTarget) : field.setString(gx, value, updateTarget);
        if (changed && !fromDefault) {
            fieldDef.showListPicker(gx, this.dataSet, null);
        }
    }

    private void refreshActive() {
        // A skipped field is always made visible; otherwise a visible field is hidden when
        // disabled for the record state, and an invisible one stays invisible.
        if (skipped) {
            visible = true;
        } else if (visible) {
            visible = !isDisabledBy(dataSet.hasRecord());
        }
    }

    void clearField() {
        if (field != null) {
            field.reset();
        }
    }

    void detachField() {
        if (field != null) {
            field.initialize();
        }
    }


    public interface UiListener {
        void onUpdate(UpdateMode mode);
    }

    public void setSkipped(boolean isSkipped) {
        skipped = isSkipped;
    }

    public void setFlagged(GroupContext gx, boolean isFlagged) {
        // Compared before assigning so that a notification is sent only on a real change.
        boolean notify = this.flagged != isFlagged;
        this.flagged = isFlagged;
        if (notify) {
            notifyChanged(gx, UpdateMode.UPDATE_UI_STATE);
        }
    }

    public void setEditable(boolean isEditable) {
        this.editable = isEditable;
    }

    void setInvalid(GroupContext gx, boolean isInvalid) {
        boolean notify = this.invalid != isInvalid;
        this.invalid = isInvalid;
        if (notify) {
            notifyChanged(gx, UpdateMode.UPDATE_UI_STATE);
        }
    }

    /**
     * Copies the secondary field's value into the main field as a default; when the secondary
     * value is blank or non-numeric the ArithmeticException is swallowed and nothing is written.
     */
    void applyDefault(GroupContext gx) {
        try {
            switch (fieldDef.getValueKind()) {
                case NUMBER:
                    setNumberValue(gx, getValueNumber(), UpdateMode.SET_DEFAULT, true);
                    break;
                case TEXT:
                    setTextValue(gx, getValueText(), UpdateMode.SET_DEFAULT, true);
                    break;
            }
        } catch (ArithmeticException noField) {
            // not defined yet
        }
    }

    public void refreshValueState(GroupContext gx, boolean skipMainPhase) {
        if (skipMainPhase) {
            // When the main phase is skipped the field is made visible; otherwise a displayed
            // field is visible only while its main value is null.
            setVisible(gx,skipMainPhase);
        } else if (isDisplayed()) {
            setVisible(gx,field.isNull());
        } else {
            setVisible(gx,true);
        }
    }

    public void setVisible(GroupContext gx, boolean isVis) {
        boolean changed = this.visible != isVis;
        this.visible = isVis;
        if (changed) {
            notifyChanged(gx, UpdateMode.UPDATE_UI_STATE);
        }
    }

    public void setVisibleState(GroupContext gx, boolean isVisible, boolean alwaysUpdate) {
        // Counts as a change when the hidden flag flips or visibility differs, e.g. hidden true
        // and isVisible true means hidden becomes false and a notification is sent.
        boolean changed = ((hidden == isVisible) || (this.visible != isVisible));
        hidden = !isVisible;
        this.visible = isVisible;
        if (changed || alwaysUpdate) {
            notifyChanged(gx, UpdateMode.UPDATE_UI_STATE);
        }
    }

    // Text value read by formulas.
    @Override
    public String getValueText() {
        DbFormat curField = resolveField();
        // A null secondary value reads as an empty string rather than raising, unlike
        // getValueNumber.
        if (curField.isNull()) {
            return "";
        } else {
            return curField.toText();
        }
    }


    /**
     * Runs both formulas leniently with NO_UPDATE_UI, which is not a default mode, so visibility
     * is recomputed; both phases end at 2, so later lenient reads do not rerun them.
     */
    public void reapplyFormulas(GroupContext gx) {
        if (initScript != null) {
            initPhase = 1;
            runFormula(gx, initScript, UpdateMode.NO_UPDATE_UI, true, false, false);
            initPhase = 2;
        }
        if (mainScript != null) {
            mainPhase = 1;
            runFormula(gx,
                    mainScript,
                    UpdateMode.NO_UPDATE_UI,
                    true, false, false);
            mainPhase = 2;
        }
    }

    public void updateFrom(GroupContext gx, DbFormat source, UpdateMode updateTarget, boolean forceReload) {
        // Disabled fields are left alone unless forceReload is set; a null source makes the field
        // apply its own value to the row instead of copying.
        if (!isDisabledBy(dataSet.hasRecord()) || forceReload) {
            if (source != null) {
                source.copyTo(gx, field, updateTarget);
            } else {
                field.applyToRow(gx, updateTarget);
            }
        }
    }

    public void fireCallback(GroupContext gx, PublishSubject<CommandResult> callback) {
        fieldDef.showListPicker(gx,this.dataSet,callback);
    }


    public FormDbItem getFieldDef() {
        return fieldDef;
    }

    public HashMap<String, ConnectionForm> groupRules(
            GroupContext gx,
            int selector,
            HashMap<String, ConnectionForm> installSet,
            FormDb.ErrorMode errorMode,
            ArrayList<String> errors) {
        // Links whose remote form cannot be loaded are removed through removeRule and then through
        // the iterator, which is what allows removal during the loop; the rest are grouped by form
        // id.
        if (rules != null) {
            Iterator<ConnectionLink> it = rules.iterator();
            while (it.hasNext()) {
                ConnectionLink link = it.next();
                String formTag = link.getFormDb();
                FormDb remoteForm = FormManager.getInstance().loadCached(
                        gx,
                        formTag,
                        null,
                        FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                        errorMode,
                        errors);
                if (remoteForm != null) {
                    installSet = addToMap(installSet, link, remoteForm, selector);
                } else {
                    removeRule(link);
                    it.remove();
                }
            }
        }
        // May still be null when there are no rules and the caller passed null.
        return installSet;
    }

    protected HashMap<String, ConnectionForm> addToMap(
            HashMap<String, ConnectionForm> forms,
            ConnectionLink link,
            FormDb formData,
            int selector) {
        // The map and each ConnectionForm are created on first need, so several links to the same
        // form id share one ConnectionForm built with the first selector.
        if (forms == null) {
            forms = new HashMap<>();
        }
        ConnectionForm form = forms.get(formData.getFormId());
        if (form == null) {
            form = new ConnectionForm(formData, selector);
            forms.put(formData.getFormId(), form);
        }
        form.addLink(link);
        return forms;
    }

    @Override
    public String toString() {
        // Includes the identity hash so two field objects with the same definition can be told
        // apart in logs.
        return fieldDef.toString() + " (DS=" + hashCode() + " FDS=" + dataSet + ")";
    }

    /**
     * Guards notifyChanged against re-entry; read and written only inside synchronized blocks.
     */
    private boolean busy;
    protected boolean visible;
    private boolean hidden;
    private boolean invalid;
    private boolean editable = true;
    private boolean flagged;
    private boolean skipped;

}
