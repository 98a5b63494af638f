/*
 * Binds a FormController, built from a form definition, to one record of a FormDataSet and lays
 * its controls into a FormRunView. init sets the data set, context, controller and remote loader,
 * then populate sizes the controls, adds them to the view and drops their metadata. Most methods
 * lock on the data set, so init must come first: synchronizing on a null data set throws
 * NullPointerException. The load paths turn a cursor position into a record id, load that record
 * on the computation scheduler under the same lock, can check the remote copy, and then push the
 * data into the controls on the main thread through updateForm.
 */
package com.garvalio.views;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garvalio.ScannerView;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.commands.CommandType;
import com.garvalio.o.param.FormParam;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.CursorHolder;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.entry.format.TextFieldControl;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.rx.LoggingSingleSubscriber;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Binds a form's controls to a record of a data set and shows them in a
 * FormRunView.
 */
public class RunView {
    /** Hook to the form view */
    private final FormRunView view;

    /**
     * Passed to each item's createLayout when the controls are added to the view.
     */
    private final FormRunControlView controlView;

    /**
     * List of callbacks
     */
    interface RunViewCallback {
        /**
         * Called once per registered listener by detachListeners, which then empties the list.
         */
        void onDetach(RunView view);
    }

    /**
     * The current cursor position
     */
    private int position;
    /**
     * The form definition
     */
    private FormController form;

    /**
     * Guarded by locking on the list itself, not on the data set.
     */
    private List<RunViewCallback> listeners = new ArrayList<>();

    /** The dataSource */
    private FormDataSet dataSource;

    /**
     * Supplies the Android context, the activity and the data-set cache; set by init or
     * setContext.
     */
    private GroupContext runContext;

    /**
     * Found in init by the form id and passed to checkRemote when the remote record is checked.
     */
    private FormAccess loader;

    /**
     * Title
     */
    public String title;

    //----------------- Constructor. Creation, inflate, Populate \\

    public RunView(FormRunView view, FormRunControlView controlView, String book) {
        this.view = view;
        this.controlView = controlView;
        // -2 marks a view that has never been positioned: hasPrevious and hasNext are both false
        // for it. It is distinct from -1, which the load methods read as "keep the data set's
        // current record id".
        this.position = -2;
    }

    /**
     * Controls are sized before they are laid out because layoutControls skips items that have no
     * layout item. Item metadata is released only after the views exist.
     */
    private void populate(FormRenderer renderer, FormLayout layout, ArrayList<String> selectedSections) {
        // Size the editables
        updateControls(form.getItemMap(), renderer, layout, false, false, renderer.getLabelHeight(), renderer.getEditHeight());
        // Layout the editables
        layoutControls(form.getItemMap(), view, controlView, selectedSections);
        // Update colors
        view.setBackgroundColor(FormRenderer.getFormBackground(runContext.context));
        // let go of any metadata
        form.releaseItems();
    }

    /**
     * Each control is given its layout item scaled by the layout's density zoom, then placed on
     * screen; a control with no layout item is detached instead. A JSONException is printed, and
     * only that control is skipped, so the loop goes on with the rest.
     */
    private void updateControls(HashMap<String, FormItem> itemMap, FormRenderer renderer, FormLayout layout, boolean animate, boolean showCursor, int labelHeight, int editHeight) {
        final double zoom = layout.convertToDensity(renderer);
        for (FormItem tpltControl : itemMap.values()) {
            LayoutItem layoutItem = null;
            try {
                layoutItem = layout.getLayoutItemScaled(tpltControl.getName(), zoom, renderer.getEditHeight(),
                        renderer.isEnabled());
                if (layoutItem != null) {
                    tpltControl.bindLayoutItem(layoutItem, renderer);
                    tpltControl.layoutOnScreen(runContext.context, animate, showCursor, labelHeight, editHeight);
                } else {
                    tpltControl.detachLayout();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Deferred so the work starts at subscription, on the computation scheduler. It emits false
     * without touching the data when the activity is finishing. Otherwise it clears the cache,
     * locks the data set, drops pending item updates and then loads the record, so the load starts
     * with no pending state.
     */
    private Single<Boolean> loadRecord(final SQLiteDatabase db, final long recId, final QueryBuilder qb, final FormDataSet.LoadMode loadMode, final String msg) {
        // Branch to non-ui to talk to DB
        return Single.defer(() -> {
            // Abort if the activity has shut down
            if (runContext.getActivity().isFinishing()) {
                return Single.just(false);
            }
            // Same monitor that every other accessor here uses, so main-thread reads wait until
            // the record has fully loaded.
            synchronized (dataSource) {
                // Clear the dataset cache after a load
                runContext.clearCache();
                // Run in the lock to prevent reassignments
                dataSource.tryLock(runContext, "RunView");
                // Clear any listener item updates that are pending
                dataSource.clearItemsState();
                // Load the record
                dataSource.loadRecordAllPushMergePop(runContext, db, qb, recId, loadMode, 1, msg);
            }
            return Single.just(true);
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Two passes give items flagged insertedFirst the lowest layout orders. Example: A (not
     * first), B (first) and C (not first) give B 1, then A and C 2 and 3 in the map's iteration
     * order. Items without a layout item are skipped and take no number, so the orders stay
     * contiguous.
     */
    private void layoutControls(
            HashMap<String, FormItem> tplitMap,
            ViewGroup layout,
            FormRunControlView controlView,
            ArrayList<String> selectedSections) {
        // Remove existing views and add the items to the layout
        layout.removeAllViews();
        int layoutOrder = 1;
        for (FormItem tplitItem : tplitMap.values()) {
            // Items inserted first
            if (tplitItem.isInsertedFirst() && tplitItem.getLayoutItem() != null) {
                tplitItem.createLayout(runContext, layout, controlView, layoutOrder++, selectedSections);
                tplitItem.updateEditState();
            }
        }
        for (FormItem tplitItem : tplitMap.values()) {
            // Then the remaining items
            if (!tplitItem.isInsertedFirst() && tplitItem.getLayoutItem() != null) {
                tplitItem.createLayout(runContext, layout, controlView, layoutOrder++, selectedSections);
                tplitItem.updateEditState();
            }
        }
    }

    /**
     * Checks the remote record and resets the items afterwards
     */
    private Single<Boolean> refreshRecord() {
        // The remote check runs on the computation scheduler; the items are reset on the main
        // thread afterwards, and the check's updated flag is passed on unchanged.
        return dataSource.checkRemote(runContext, loader, this).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).map(updated -> {
            dataSource.resetItems();
            return updated;
        });
    }

    //------------------------ Position View ------------------------\\

    public void positionView(int offset) {
        // Keeps the measured size, so measureHeight must run first; only the horizontal offset
        // moves the view, for example offset 1080 places it one screen width to the right.
        view.layout(offset, 0, offset + view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    //--------------------------- Load ---------------------------------\\

    void loadPosition(final int formPosition, final CursorHolder csh, final QueryBuilder qb, final FormDataSet.LoadMode loadRemote, final boolean checkRemote) {
        // Load. Switch to main thread branch and emit
        prepareLoad(formPosition, csh, qb, loadRemote)
                .flatMap(b1 -> {
                    // The remote check runs only after a successful load and when checkRemote is
                    // set; otherwise the load result passes straight through.
                    if (b1) {
                        if (checkRemote) {
                            return refreshRecord();
                        }
                    }
                    return Single.just(b1);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingSingleSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(final Boolean success) {
                        // Called for any Boolean, including false from a finishing activity.
                        updateForm();
                    }
                });
    }

    /**
     * Wraps the load of the record at the form position in a task
     */
    Single<Boolean> prepareLoad(final int formPosition, final CursorHolder csh, final QueryBuilder qb, final FormDataSet.LoadMode loadRemote) {
        // On subscription this stores the position and resolves the record id. A position other
        // than -1 moves the cursor, for example to row 3, and reads that row's first long column.
        // -1 reuses the data set's current id. A row the cursor can't reach throws
        // IllegalStateException. The message built here is handed to the load.
        return Single.defer(() -> {
            synchronized (dataSource) {
                setPosition(formPosition);
                String msg = null;
                long recId = -1;
                if (position != -1) {
                    // Move the cursor
                    if (csh.moveTo(position)) {
                        recId = csh.getFirstLong("RunView TA " + dataSource);
                        msg = "Pos =" + position + " Cursor RecId=" + recId + " DSRec=" + dataSource.getRecId();
                    } else {
                        throw new IllegalStateException("loadRecordTask cannot moveToFormPosition " + formPosition + " " + csh);
                    }
                } else {
                    recId = dataSource.getRecId();
                    msg = "Pos =" + position + " DSRec=" + recId;
                }
                return loadRecord(csh.getDatabase(), recId, qb, loadRemote, msg);
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Moves to the form position, loads its record and updates the form
     */
    Single<Boolean> moveToPosition(int formPosition, CursorHolder csh, QueryBuilder qb,
                              FormDataSet.LoadMode loadRemote, boolean checkRemote, String msg) {
        // Unlike prepareLoad, this closes the cursor first to force a requery, and it resolves the
        // position on the main thread before loading on the computation scheduler. On the main
        // thread afterwards, a successful load updates the form, after the remote check when
        // checkRemote is set; a failed load leaves the form as it is. The cursor holder is
        // released when the chain ends.
        return Single.defer(() -> {
            synchronized (dataSource) {
                // Force another query
                csh.closeCursor("RunView requery");
                setPosition(formPosition);
                long recId = -1;
                if (position != -1) {
                    // Move the cursor
                    if (csh.moveTo(position)) {
                        recId = csh.getFirstLong("RunView TA " + dataSource);
                    } else {
                        throw new IllegalStateException("loadRecordTask cannot moveToFormPosition " + formPosition + " " + csh);
                    }
                } else {
                    recId = dataSource.getRecId();
                }
                // Controls restart only when the record changes. Example: the data set holds 42
                // and the row gives 57, so the controls are released and started again; if both
                // are 42 they are kept.
                if (dataSource.getRecId() != recId) {
                    // not same record so release the controls and change the record id
                    form.releaseAll();
                    form.startAll();
                }
                // Pass up the recId
                return Single.just(recId);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.computation()).flatMap(recId -> {
            // Load the record
            return loadRecord(csh.getDatabase(), recId, qb, loadRemote, msg);
        }).observeOn(AndroidSchedulers.mainThread()).flatMap(success -> {
            if (success) {
                synchronized (dataSource) {
                    if (checkRemote) {
                        // Check the remote record, then update the form
                        return dataSource.checkRemote(runContext, loader, RunView.this).observeOn(AndroidSchedulers.mainThread()).map(updated -> {
                            updateForm();
                            return updated;
                        });
                    } else {
                        updateForm();
                    }
                }
            }
            return Single.just(success);
        }).doAfterTerminate(csh::release);
    }

    /**
     * Moves to the form position, then loads its record and updates the form
     */
    void loadAtPosition(int formPosition, CursorHolder csh, QueryBuilder qb, FormDataSet.LoadMode loadRemote, String msg) {
        // The cursor close and the position step run on the calling thread under the lock, and
        // only the load is asynchronous. Its result is never returned: success calls updateForm
        // whatever the Boolean, errors are logged, and the cursor holder is released in either
        // case.
        csh.closeCursor("RunView requery");
        long recId = -1;
        synchronized (dataSource) {
            setPosition(formPosition);
            if (position != -1) {
                // Move the cursor to the position
                if (csh.moveTo(position)) {
                    // Copy the record value
                    recId = csh.getFirstLong("RunView TA " + dataSource);
                } else {
                    throw new IllegalStateException("loadRecordTask cannot moveToFormPosition " + formPosition + " " + csh);
                }
            } else {
                recId = dataSource.getRecId();
            }
            if (dataSource.getRecId() != recId) {
                // not same record so release the controls and change the record id
                form.releaseAll();
                form.startAll();
            }
        }
        // A final copy for the lambda, since recId is reassigned above.
        final long recId2 = recId;
        // Load the record, then update the form on the main thread
        Single.defer(() -> loadRecord(csh.getDatabase(), recId2, qb, loadRemote, msg))
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(csh::release)
                .subscribe(success -> updateForm(), e -> SailUtils.logError("SF", e));

    }

    //------------------------ Configuration ------------------------\\

    /**
     * Measures to fit
     */
    public int measureHeight(int parentWidthSpec, int parentHeightSpec, int controlHeight) {
        // The view grows to fit the whole form when the form is taller than the viewport. Example:
        // viewport 800 and lowest control bottom 1200 give an EXACTLY spec of 1200; a bottom of
        // 600 leaves the parent spec unchanged.
        int viewPortHeight = View.MeasureSpec.getSize(parentHeightSpec);
        // Resize the height to the biggest control
        if (form != null) {
            int fullFormHeight = form.getMaxBottom(null, true, controlHeight);
            if (fullFormHeight > viewPortHeight) {
                parentHeightSpec = View.MeasureSpec.makeMeasureSpec(fullFormHeight, View.MeasureSpec.EXACTLY);
            }
        }
        view.measure(parentWidthSpec, parentHeightSpec);
        return view.getMeasuredHeight();
    }

    //----------------------------- Lifecycle ----------------------------\\


    public void setContext(GroupContext runContext) {
        this.runContext = runContext;
    }

    /**
     * The flag tells the restore side whether a cache stash exists. dataSetState is only written
     * when there is a data set, and is otherwise left as it was.
     */
    public void saveState(FormRunControlView.SavedState state) {
        if (runContext != null) {
            state.groupContextStash = runContext.storeCache(this.toString() + " onSaveInstanceState");
            state.groupContextStashed = true;
        } else {
            state.groupContextStashed = false;
        }
        if (hasDataSource()) {
            synchronized (dataSource) {
                state.dataSetState = dataSource.saveState();
            }
        }
    }

    //---------------------- Main Thread UI Transaction ----------------------\\

    /**
     * Updates the ui for the currently attached data
     */
    void updateUi() {
        synchronized (dataSource) {
            dataSource.notifyUpdateUi(runContext, BaseField.UpdateMode.UPDATE_UI, FormDataSet.LoadMode.LOAD_ALL_FIELDS, 0, "RunView");
        }
    }

    /**
     * Under one lock: the context forgets its cache, the data set is locked, it is told that the
     * given table and record changed, and the data set is then removed from the context.
     */
    void reloadConnections(String table, long recordId) {
        synchronized (dataSource) {
            String msg = "RunView.reloadConnections " + dataSource;
            runContext.forget(msg);
            dataSource.tryLock(runContext, msg);
            dataSource.notifySubRecord(runContext, table, recordId, 0, msg);
            runContext.removeDataSet(msg);
        }
    }

    void updateRecordField(long recordId, String item) {
        synchronized (dataSource) {
            dataSource.updateSub(runContext, BaseField.UpdateMode.UPDATE_UI, recordId, item, 0);
        }
    }

    //------------------------- Form Loading ---------------------------\\

    /**
     * Calls and then removes all registered listeners
     */
    void detachListeners() {
        // Each listener is called with this view once, then the list is cleared, so a later detach
        // calls nobody until new listeners are added.
        synchronized (listeners) {
            for (RunViewCallback listener : listeners) {
                listener.onDetach(this);
            }
            listeners.clear();
        }
    }

    //------------------------------- SafeForm -------------------------------\\

    boolean canLock(CommandResult cmdResult) {
        // True when the command's data belongs to this view's data set.
        return cmdResult.isDataOf(dataSource);
    }

    /**
     * Validates or shows error on UI thread
     */
    boolean validateState() {
        // saveWithFlags returns a message on failure and null on success. The message is posted to
        // the UI thread as a long toast through the application, so this can run off the main
        // thread; the method then returns false without waiting for the toast.
        synchronized (dataSource) {
            final String msg = dataSource.saveWithFlags(runContext, 0);
            if (msg != null) {
                runContext.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ScannerView) runContext.getActivity().getApplication()).showToast(msg, Toast.LENGTH_LONG);
                    }
                });
                return false;
            }
        }
        return true;
    }

    //------------------------------- RowRecordNotifier -------------------------------\\

    /**
     * Adds a callback to be called when the listeners are detached
     */
    void addListener(RunViewCallback runViewCallback) {
        synchronized (listeners) {
            listeners.add(runViewCallback);
        }
    }

    void refreshDataSource() {
        synchronized (dataSource) {
            // Reset table
            dataSource.resetItems();
        }
    }

    //------------------------------- Form Wrapper -------------------------------\\

    /**
     * Rebuilds the form controller and repopulates the layout
     */
    void bindForm(FormLayout layout, ArrayList<String> selectedSections) {
        // Wrap and reassign
        FormDb editForm = form.getFormData();
        // Builds a new controller from the current form definition over the same data set, then
        // sizes and lays out its controls again.
        form = FormController.create(runContext, editForm, dataSource, false, selectedSections);
        layout.getName();
        populate(FormRenderer.getInstance(), layout, selectedSections);
    }

    //------------------------------- Setup and release -------------------------------\\

    public void setPosition(int pos) {
        this.position = pos;
    }

    void init(GroupContext groupContext, FormDb star, FormDataSet dsOfRuns, FormLayout layout,
              ArrayList<String> sections) {
        // The data set is assigned before FormController.create, which receives it; populate comes
        // last because it needs the controller and the context.
        this.dataSource = dsOfRuns;
        runContext = groupContext;
        form = FormController.create(runContext, star, dataSource, false, sections);
        loader = runContext.groupAccess.findForm(star.getFormId());
        populate(FormRenderer.getInstance(), layout, sections);
    }

    void releaseForm() {
        // Does nothing before a form is bound.
        if (form != null) {
            form.pauseAll();
        }
    }

    //------------------------------- onFieldShown -------------------------------\\

    /**
     * Processes showField command from another screen
     */
    void onFieldShown(CommandGroup cmdGroup) {
        // Acts only when the command targets this form's table. A field name that findControl
        // cannot find on the form is ignored.
        FormParam showParam = cmdGroup.getFormAt(0);
        // The form parameter is command entry 0 and the field is entry 1. The control becomes
        // visible for SHOW_FIELD and hidden for any other root command.
        if (showParam != null) {
            // If Items on screen are in the same form as the data
            String formName = form.getFormData().getTableName();
            if (formName.equals(showParam.getDbName())) {
                FormItem control = findControl(cmdGroup.getFieldAt(1).getDbName());
                if (control != null) {
                    control.setItemVisible(cmdGroup.getRootCmd() == CommandType.SHOW_FIELD);
                }
            }
        }
    }

    /**
     * Process enableField command from another screen
     */
    void onFieldEnabled(CommandGroup cmdGroup) {
        // Acts only when the form's table matches; the control is enabled for ENABLE_FIELD and
        // disabled for any other root command. A name findControl can't find is ignored.
        FormParam formParam = cmdGroup.getFormAt(0);
        if (formParam != null) {
            // If Items on screen are in the same form as the data
            String formName = form.getFormData().getTableName();
            if (formName.equals(formParam.getDbName())) {
                FormItem control = findControl(cmdGroup.getFieldAt(1).getDbName());
                if (control != null) {
                    control.updateActivation(runContext, cmdGroup.getRootCmd() == CommandType.ENABLE_FIELD);
                }
            }
        }
    }

    /**
     * Applies the data set to the form's controls
     */
    void updateForm() {
        synchronized (dataSource) {
            // Update controls
            form.applyDataSet(dataSource);
        }
    }

    /**
     * Same value as getRecordId, read under the data-set lock.
     */
    long getRecordKey() {
        synchronized (dataSource) {
            return dataSource.getRecId();
        }
    }

    void setRecordValue(String id) {
        synchronized (dataSource) {
            dataSource.updateItem(runContext, id);
        }
    }

    FormDataSet getDataSource() {
        return dataSource;
    }

    /**
     * The controller's active text field, or null while no form is bound.
     */
    TextFieldControl getFormRecord() {
        if (form != null) {
            return form.findActiveField();
        }
        return null;
    }

    /**
     * Returns the FormController
     */
    public FormController getForm() {
        return form;
    }

    /**
     * Returns the FormDb from the form
     */
    public FormDb getFormDef() {
        return form.getFormData();
    }

    /**
     * Linear scan by name that returns the first match in the map's iteration order, or null;
     * getControl asks the controller directly instead.
     */
    FormItem findControl(String name) {
        for (FormItem control : form.getItemMap().values()) {
            if (control.getName().equals(name)) {
                return control;
            }
        }
        return null;
    }

    //------------------------------------ Getters ------------------------------------\\

    /* ------ Access Controls ---------\\ */
    public GroupContext getContext() {
        return runContext;
    }

    public FormItem getControl(String name) {
        return form.getItem(name);
    }

    /**
     * No bounds check: at position 0 this gives -1, which the load methods read as reloading the
     * data set's current record.
     */
    public int getPreviousPosition() {
        return position - 1;
    }

    public int getNextPosition() {
        return position + 1;
    }

    public int getPosition() {
        return position;
    }

    public long getRecordId() {
        synchronized (dataSource) {
            return dataSource.getRecId();
        }
    }

    /**
     * True only when a data set exists and reports a pending upload.
     */
    public boolean isLoaded() {
        if (hasDataSource()) {
            synchronized (dataSource) {
                return dataSource.hasPendingUpload();
            }
        }
        return false;
    }

    boolean hasDataSource() {
        return dataSource != null;
    }

    //------------------------------------- History ------------------------------------\\

    boolean hasPrevious() {
        // False at 0, at the -1 "current record" value and at the initial -2.
        return getPosition() > 0;
    }

    public boolean hasNext(CursorHolder csh) {
        // Example: with 5 rows, position 3 gives true and position 4 gives false, since 5 < 5
        // fails; a null cursor holder or a negative position also gives false.
        return csh != null && (getPosition() >= 0 && getPosition() + 1 < csh.getCount2());
    }

    /**
     * Return true if the dataSource is dirty
     */
    public boolean isDirty() {
        // Reports whether the data set holds a record; false while there is none.
        if (dataSource != null) {
            synchronized (dataSource) {
                return dataSource.hasRecord();
            }
        }
        return false;
    }

    //-------------------- Mode Dependent Behavior --------------------\\

    public void setEditable(boolean isEnabled) {
        // Requires a bound form; call it after init.
        form.setAllEnabled(isEnabled);
    }

    public boolean isBound() {
        return form != null;
    }

    @Override
    public String toString() {
        return "RunView{" + "mPos=" + position + ", mForm=" + form + '}';
    }
}
