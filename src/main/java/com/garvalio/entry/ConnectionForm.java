/*
 * Holds a remote form, the links that point into it and the row id of the record currently
 * selected in that form. Links are added with addLink. collectFixupErrors then attaches each link,
 * drops those that fail or are remote-only, and picks bestLink by priority. The current record
 * changes through setRecord, called from loadFromCursor, searchAndLoad, loadRecord or the links
 * themselves. After a change, updateLinks or updateLinksExcept open the remote record's data set,
 * let each updatable link copy its value into the entry data set, and then notify weakly held
 * listeners. saveRemoteEntries and zeroTotals write the other way, and getState/setState carry the
 * record id through a Parcel.
 */
package com.garvalio.entry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote form that one or more ConnectionLinks connect to, together with
 * the record currently selected in that form.
 *
 * @see ConnectionLink
 * @see GroupContext
 * @see FormDb
 */
public class ConnectionForm {

    /**
     * Passed as the excluded field name to updateLinks; equals(null) is false for any non-null
     * owner name, so no link is skipped.
     */
    public static final String NO_FILTER = null;

    private final FormDb form;
    /**
     * Captured once from getFormName and null when form is null; used only in the error message
     * and toString, while getFormName() returns the table name instead.
     */
    private final String formName;
    private final int formId;

    /**
     * Links associated with connection form.  May or may not be active.
     */
    private ArrayList<ConnectionLink> links = new ArrayList<ConnectionLink>();
    /**
     * Set by selectBestLink; stays null until collectFixupErrors runs, or when no active link has
     * a priority above zero.
     */
    private ConnectionLink bestLink;

    /**
     * Row id of the current record in the remote form, or -1 when there is none.
     */
    private long currentRecord = -1L;


    public ConnectionForm(FormDb form, int formId) {
        this.form = form;
        // A null form is allowed here; collectFixupErrors reports it and drops every link.
        this.formName = form != null ? form.getFormName() : null;
        this.formId = formId;
    }

    public FormDb getForm() {
        return form;
    }

    public String getFormName() {
        return form.getTableName();
    }

    public long getCurrentRecord() {
        return currentRecord;
    }


    public ConnectionLink getBestLink() {
        return bestLink;
    }


    public boolean hasLinks() {
        return !links.isEmpty();
    }

    public boolean hasRecord() {
        // -1 is the sentinel for "no record"; setRecord(-1) clears the selection.
        return (currentRecord != -1L);
    }

    void writeValue(GroupContext context, int formIndex, String fieldName) {
        context.cacheDataSet(form, formId, formIndex, fieldName);
    }


    void updateLinksExcept(GroupContext context, BaseField.UpdateMode mode, FormDataSet entryFormDataSet, String exceptFieldName, String systemSearch) {
        // Fetches the data set with getDataSetForRecord, whereas updateLinks uses getOrMakeDataSet
        // with an explicit load mode.
        FormDataSet formDS = context.getDataSetForRecord(form, currentRecord, formId, systemSearch);
        // Acquired before the loop and released in finally, so the data set is released even if a
        // link throws.
        formDS.acquire();
        try {
            for (ConnectionLink link : links) {
                // Skips the link owned by the field that triggered the change (linkToRecord passes
                // its own owner name), so that field is not overwritten, and also skips link types
                // that are not updatable.
                if (!link.getOwnerFieldName().equals(exceptFieldName) && link.isUpdatable()) {
                    link.updateRecordValue(context, entryFormDataSet, formDS, mode);
                }
            }
        } finally {
            formDS.release();
        }
        // Runs after the release, whether or not any link copied a value.
        notifyListeners(context, mode);
    }

    public void loadRecord(GroupContext context, BaseField.UpdateMode mode, FormDataSet from, int formIdFix, int formIndex, String systemSearch) {
        // setRecord(-1) is true only if a record was selected, so links are refreshed only on a
        // real change; UpdateMode.IGNORE suppresses the refresh.
        if (setRecord(-1) && mode != BaseField.UpdateMode.IGNORE) {
            updateLinks(context, mode, from, formIdFix, FormDataSet.LoadMode.LOAD_ALL_FIELDS, ConnectionForm.NO_FILTER, formIndex, systemSearch);
        }
    }

    public FormDataSet openForm(GroupContext context, int remoteFormId, long recordId, int entryFormIndex) {
        FormDataSet remoteForm = context.getOrMakeDataSet(form, remoteFormId, FormDataSet.LoadMode.LOAD_ALL_FIELDS, recordId, entryFormIndex, "ConnectionForm " + form);
        return remoteForm;
    }

    void updateLinks(GroupContext context, BaseField.UpdateMode mode, FormDataSet from, int formId, FormDataSet.LoadMode loadMode, String exFieldName, int formIndex, String systemSearch) {
        // The formId parameter shadows the field of the same name; the caller's id is the one used
        // to open the data set.
        FormDataSet formDS = context.getOrMakeDataSet(form, formId, loadMode, currentRecord, formIndex, systemSearch);
        formDS.acquire();
        try {
            for (ConnectionLink link : links) {
                if (!link.getOwnerFieldName().equals(exFieldName) && link.isUpdatable()) {
                    link.updateRecordValue(context, from, formDS, mode);
                }
            }
        } finally {
            formDS.release();
        }
        notifyListeners(context, mode);
    }

    /**
     * Reads the current record id from the cursor's row-id column, if the cursor has one.
     *
     * @param cursor
     */
    public void loadFromCursor(Cursor cursor) {
        int colRowId = cursor.getColumnIndex(form.getRowIdAlias());
        // getColumnIndex gives -1 when the cursor lacks the row-id column; the current record is
        // then left unchanged, while a SQL NULL clears it.
        if (colRowId == -1) {
            return;
        } else if (cursor.isNull(colRowId)) {
            setRecord(-1);
        } else {
            setRecord(cursor.getLong(colRowId));
        }

    }

    /**
     * When no record is set, looks one up through the best link and,
     * if the record changed, updates the links from it.
     */
    public void searchAndLoad(GroupContext context, BaseField.UpdateMode mode, SQLiteDatabase db, FormDataSet curDS, int formIdFix, boolean globalSearchEditEnabled, int formIndex, String systemSearch) {
        // Searches only when nothing is selected yet. If resolveRecordId returns -1, setRecord(-1)
        // is false and no update follows; resolveRecordId throws for the SEARCH_CREATE type.
        if (!hasRecord() && null != bestLink) {
            if (setRecord(bestLink.resolveRecordId(context, db, curDS, globalSearchEditEnabled))) {
                if (mode != BaseField.UpdateMode.IGNORE) {
                    updateLinks(context, mode, curDS, formIdFix, FormDataSet.LoadMode.LOAD_ALL_FIELDS, ConnectionForm.NO_FILTER, formIndex, systemSearch);
                }
            }
        }
    }


    public ArrayList<String> collectFixupErrors(Context context, ArrayList<String> errors) {
        if (form != null) {
            Iterator<ConnectionLink> iterator = links.iterator();
            while (iterator.hasNext()) {
                ConnectionLink link = iterator.next();

                // attachTo sets the link's form and binds its format; it is false when the remote
                // field is missing or has no format.
                if (!link.attachTo(this)) {
                    if (null == errors) errors = new ArrayList<String>();
                    errors.add("Field <b>" + form.getFormName() + "." + link.getOwnerFieldName() + "</b><br>&#160;&#160;trying to <u>"
                            + link.getType().describe(context) + "</u><br>&#160;&#160;to <b>"
                            + link.getFormLabel() + "." + link.getFieldName() + "</b><br>");
                    // The owner's callback is cleared, and iterator.remove avoids a
                    // ConcurrentModificationException on the list being iterated.
                    link.detach();
                    iterator.remove();
                } else if (link.isRemoteOnly()) {
                    // Remote-only links stay attached to this form but leave the list, so they
                    // never update, save or become bestLink.
                    iterator.remove();
                }
            }
            selectBestLink();
        } else {
            if (null == errors) errors = new ArrayList<String>();
            errors.add("Failed to find form. " + formName + "<br>");
            for (ConnectionLink link : links) {
                link.detach();
            }
            links.clear();
        }


        // The caller's list is returned as-is, or null if it was null and nothing failed.
        return errors;
    }

    private void selectBestLink() {
        bestLink = null;
        // Starting at 0 means only priorities above zero can win, and the strict comparison keeps
        // the earliest of equal links: priorities 3, 5, 5 select the second link.
        int bestPriority = 0;
        for (ConnectionLink link : links) {
            // isActive is true when the owner field is an entry field.
            if (link.isActive()) {
                int priority = link.getPriority();
                if (priority > bestPriority) {
                    bestLink = link;
                    bestPriority = priority;
                }
            }
        }
    }

    public void addLink(ConnectionLink link) {
        // The link's table name must equal this form's table name, otherwise the link is rejected
        // with an exception.
        if (!link.getFormDb().equals(form.getTableName())) {
            throw new RuntimeException("ConnectionLink does not match");
        }
        links.add(link);
    }


    public void saveRemoteEntries(GroupContext context, BaseField.UpdateMode mode, SQLiteDatabase db, FormDataSet from, int formIdFix, boolean allowSubtractAndAdd, boolean doOnline, int formIndex) {
        if (hasRecord()) {
            String systemSearch = "putAndSaveRemoteEntries " + form;
            FormDataSet open = context.getOrMakeDataSet(form, formIdFix, FormDataSet.LoadMode.LOAD_ALL_FIELDS, currentRecord, formIndex, systemSearch);
            open.acquire();
            try {
                boolean changed = false;
                for (ConnectionLink cf : links) {
                    // Each link is applied in turn; the flag is set separately so one true result
                    // does not stop later links from running.
                    if (cf.applyToRecord(context, db, from, allowSubtractAndAdd, open)) {
                        changed = true;
                    }
                }

                if (changed) {
                    // With doOnline set, the changes stay in the open data set and are not written
                    // here.
                    if (!doOnline) {
                        open.writeRecord(context, mode, false, formIndex);
                    }
                }
            } finally {
                open.release();
            }
        }

    }

    public void setState(ConnectionFormState cfs) {
        // Only the record id is restored; the state's form name is not compared to this form.
        this.currentRecord = cfs.recordId;
    }

    public ConnectionFormState getState() {
        return new ConnectionFormState(form.getTableName(), currentRecord);
    }

    @Override
    public String toString() {
        return "ConnectionForm{" + formName +
                " mCurRec=" + currentRecord + "} " + hashCode();
    }


    boolean setRecord(long recordId) {
        // Returns whether the id changed, so callers skip redundant refreshes: with currentRecord
        // 7, setRecord(7) returns false and nothing updates.
        if (currentRecord != recordId) {
            currentRecord = recordId;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets the local value of each add-to and subtract-from link and applies it
     * again to the current record, which is then saved unless doOnline is set.
     *
     * @param context
     * @param mode
     * @param db
     * @param from
     * @param formIdFix
     * @param doOnline
     * @param formIndex
     */
    public void zeroTotals(GroupContext context, BaseField.UpdateMode mode, SQLiteDatabase db, FormDataSet from, int formIdFix, boolean doOnline, int formIndex) {
        if (hasRecord()) {
            String systemSearch = "zeroAddToSubtractFrom " + form;
            FormDataSet open = context.getOrMakeDataSet(form, formIdFix, FormDataSet.LoadMode.LOAD_ALL_FIELDS, currentRecord, formIndex, systemSearch);
            boolean changed = false;
            try {
                // Unlike saveRemoteEntries, acquire sits inside the try, so release runs even when
                // acquire throws.
                open.acquire();
                for (ConnectionLink cf : links) {
                    // Resets the owner value, then adds or subtracts it; only ADD_TO and
                    // SUBTRACT_FROM links return true.
                    if (cf.applyAddOrSubtract(db, from, open)) {
                        changed = true;
                    }
                }
                if (changed) {
                    if (!doOnline) {
                        open.writeRecord(context, mode, false, formIndex);
                    }
                }
            } finally {
                open.release();
            }
        }

    }

    public interface RecordListener {
        void onChanged(GroupContext context, BaseField.UpdateMode mode);
    }

    /**
     * Listeners notified after the links have been updated.
     */
    private CopyOnWriteArrayList<WeakReference<RecordListener>> listeners
            = new CopyOnWriteArrayList<WeakReference<RecordListener>>();

    private void notifyListeners(GroupContext context, BaseField.UpdateMode mode) {
        // Iterates a copy-on-write snapshot, so listeners can change during notification; cleared
        // weak references are skipped but stay in the list.
        for (WeakReference<RecordListener> listenerWeakReference : listeners) {
            RecordListener listener = listenerWeakReference.get();
            if (listener != null) {
                listener.onChanged(context, mode);
            }
        }
    }

    /**
     * Parcelable snapshot of a ConnectionForm: the table name plus the current record id.
     */
    public static class ConnectionFormState implements Parcelable {
        private String formName;
        private long recordId;


        public String getFormName() {
            return formName;
        }

        public static final Creator<ConnectionFormState> CREATOR = new Creator<ConnectionFormState>() {
            @Override
            public ConnectionFormState createFromParcel(Parcel p) {
                return new ConnectionFormState(p);
            }

            @Override
            public ConnectionFormState[] newArray(int size) {
                return new ConnectionFormState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order, string then long, must match the read order in the Parcel
            // constructor.
            dest.writeString(formName);
            dest.writeLong(recordId);
        }

        ConnectionFormState(String formName, long recordId) {
            this.formName = formName;
            this.recordId = recordId;
        }

        private ConnectionFormState(Parcel p) {
            // Reads in the same order writeToParcel wrote, string then long.
            formName = p.readString();
            recordId = p.readLong();
        }


    }


}
