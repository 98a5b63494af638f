/*
 * Shows the forms of one group as a reorderable list and acts as the hub for working on them.
 * onCreate reads the group context and title from the launching intent and wires a search box
 * whose background searcher filters each form's records. onResume registers for event-bus and
 * application status callbacks, calls FormManager.clearCache, rebuilds the list from the form
 * store and loads any form guid left by the layout editor; onPause undoes the registrations. List
 * gestures arrive as ExpandEvent on the bus: single taps start FormListChartAct, while long
 * presses and double taps open a per-form popup menu. A title-bar menu and onActivityResult chain
 * the create, import, documentation-export and delete flows, using request codes to tie each
 * launched activity to its follow-up.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.AsyncSearch;
import com.garvalio.adapters.AsyncSearch.ResultCallback;
import com.garvalio.adapters.AsyncSearch.Searcher;
import com.garvalio.adapters.AsyncSearch.Validator;
import com.garvalio.adapters.ItemListAdapter;
import com.garvalio.adapters.ItemListAdapter.ItemsListener;
import com.garvalio.adapters.ItemListAdapter.ListItem;
import com.garvalio.adapters.SearchResultsAdapter;
import com.garvalio.adapters.SectionGroup;
import com.garvalio.grouplist.GroupListItem;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.grouplist.SelectAdapter;
import com.garvalio.common.EventBus;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.PopupViewLayout.LayoutListener;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.database.LayoutStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.localdb.LocalReportsDao;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.dialogs2.GroupVariableDialog;
import com.garvalio.dialogs2.PickValueDialog;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.entry.BaseField.UpdateMode;
import com.garvalio.entry.FormDataSet.OpenMode;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.ListViewGroup.ExpandEvent;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.popup.BasePopup.ArrowPosition;
import com.garvalio.views.popup.BasePopup.PopupCallback;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;
import com.garvalio.views.popup.Tip;
import com.garvalio.views.popup.TipTrigger;

import com.squareup.otto.Subscribe;

import rx.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainRunAct extends BasePermissionActivity implements ScannerView.StatusListener, LayoutListener {
    /**
     * Built in onCreate from the launching intent; almost every method reads its groupAccess or
     * group name, so none of them may run before onCreate.
     */
    private GroupContext runInfo;
    /**
     * Read from the "group_title" extra that createIntent sets, and used for the export file name,
     * the report header and the delete-group message; it is null if the extra is absent.
     */
    private String groupTitle;
    /**
     * Set only from a request-12 result and consumed by onResume, which starts a load and clears
     * it only when that load calls back.
     */
    private String pendingFormGuid;

    private MaterialListView listView;
    /**
     * Zero until the first search click, which stores the field's laid-out width once so every
     * later slide-in uses the same width.
     */
    private int searchWidth;

    /**
     * Receives the adapter's items in their current order and renumbers sort_order from 1, keyed
     * by each item's subtitle, which refreshList fills with the form's sync guid. For example,
     * items [C, A, B] give C=1, A=2, B=3. The store is released after the loop.
     */
    private ItemsListener sortListener = new ItemsListener() {
        @Override
        public void onItemsChanged(ListItem[] items) {
            FormStore store = new FormStore(runInfo.groupAccess);
            ContentValues values = new ContentValues();
            // i and order advance together, so order is always i + 1.
            for (int i = 0, order = 1; i < items.length; ++i, ++order) {
                ListItem item = items[i];
                // One ContentValues is reused, so clearing it means each update carries only this
                // row's sort_order.
                values.clear();
                values.put("sort_order", order);
                store.updateBySyncId(item.getSubtitle(), values);
            }
            store.release();
        }
    };

    /**
     * The expand event whose form menu is open; kept so dismissPopup can fade that row once the
     * menu goes away or the next list event arrives.
     */
    private ExpandEvent pendingEvent;

    /**
     * Passed to the form menu as its removal callback and also run at the start of every list
     * event; the null check and the reset make a second run do nothing.
     */
    private Runnable dismissPopup = new Runnable() {
        @Override
        public void run() {
            if (pendingEvent != null) {
                pendingEvent.getGroup().fadeIfActive();
                pendingEvent = null;
            }
        }
    };

    /**
     * The clicked view's tag must be a ListItem whose subtitle is the form guid; the form opens in
     * FormRunAct without a record, passing FormRunAct.NO_GUID.
     */
    private OnClickListener openFormListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ListItem li = (ListItem) view.getTag();
            String formGuid = li.getSubtitle();
            Intent intent = FormRunAct.createNoRecordIntent(runInfo, formGuid, false, FormRunAct.NO_GUID);
            startActivity(intent);
        }
    };

    /**
     * Uses request code 11, whose OK result makes onActivityResult rebuild the list so a renamed
     * form shows its new title.
     */
    private OnClickListener renameFormListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ListItem li = (ListItem) view.getTag();
            String formGuid = li.getSubtitle();
            Intent intent = FormNameAct.createIntent(runInfo, formGuid);
            startActivityForResult(intent, 11);
        }
    };

    /**
     * Builds the per-form popup menu for the clicked row, whose tag must be a ListItem carrying
     * the form guid. PopupViewLayout picks the arrow direction from the row's screen rectangle;
     * the popup is placed at x and near the row's top or bottom edge, and notifyRemoved is handed
     * to the popup through setNotifyRemoved. Each choice first dismisses the menu, then edits,
     * moves, restores or deletes the form, and refreshes the list where the group's contents may
     * have changed.
     */
    private void showFormMenu(View clickView, final int x, final int y, Runnable notifyRemoved) {
        ListItem li = (ListItem) clickView.getTag();
        final String formGuid = li.getSubtitle();
        final FormAccess access = new FormAccess(runInfo.groupAccess, formGuid);
        Rect rect = SailUtils.getScreenRect(clickView);

        final PopupViewLayout popLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        ArrowPosition position = popLayout.computeDirection(rect);

        MenuPopup menuPopup = new MenuPopup(this, "Other", position, new PopupCallback() {
            @Override
            public void onSelected(Popup popup, int id, boolean longPress) {
                popLayout.dismissPopup(popup.getPopupId());
                switch (id) {
                // Adding a favorite: when the form carries the favorite-password flag, the list is
                // refreshed only if the password dialog reports pass; otherwise the flag is set
                // directly with a null third argument.
                case 1:
                    if (FormStore.hasFavoritePwFlag(access)) {
                        FormStore.createPassword(MainRunAct.this, access, new EnterPasswordDlg.OnPasswordEnteredListener() {
                            @Override
                            public void onResult(boolean pass) {
                                if (pass) {
                                    refreshList();
                                }
                            }
                        });
                    } else {
                        FormStore.updateFavoritePw(access, true, null);
                        refreshList();
                    }
                    break;
                case 2:
                    FormStore.updateFavoritePw(access, false, null);
                    refreshList();
                    break;
                // Request 12 lets the editor return a formGuid, which onActivityResult keeps for
                // the next onResume to load.
                case 3: {
                    Intent pickIntent = FormEditorAct.createIntent(runInfo, formGuid, false);
                    startActivityForResult(pickIntent, 12);
                    break;
                }
                case 5: {
                    Intent pickIntent = FormNameAct.createIntent(runInfo, formGuid);
                    startActivityForResult(pickIntent, 11);
                    break;
                }
                // The same editor started with its flag set to true, matching the editPDF item; no
                // result is awaited.
                case 6: {
                    Intent pickIntent = FormEditorAct.createIntent(runInfo, formGuid, true);
                    startActivity(pickIntent);
                    break;
                }
                // Restore asks for confirmation first; FormDb.restoreBackup and the refresh run
                // only from the OK callback. The matching menu item is enabled only when
                // FormDb.hasImportBackup is true.
                case 10: {
                    final String formName = FormStore.getTitleBySyncId(runInfo.groupAccess, formGuid);
                    YesNoDialog dialog = new YesNoDialog(MainRunAct.this);
                    dialog.setTitleRes(ResourceIds.restoreImport);
                    dialog.setMessage(getString(ResourceIds.restoreImportMsg, formName));
                    dialog.setIcon(DrawableIds.uic_c_icon_ar_error);
                    dialog.show();
                    dialog.setOkCallback(new Runnable() {
                        @Override
                        public void run() {
                            FormDb.restoreBackup(runInfo.groupAccess, formGuid);
                            refreshList();
                        }
                    });
                    break;
                }
                // Deletion is confirmed with the form's title in the message, and the form is
                // removed and the list re-queried only when OK is pressed.
                case 9: {
                    final String formName = FormStore.getTitleBySyncId(runInfo.groupAccess, formGuid);
                    YesNoDialog dialog = new YesNoDialog(MainRunAct.this);
                    dialog.setTitleRes(ResourceIds.deleteForm);
                    dialog.setMessage(getString(ResourceIds.deleteFormMsg, formName));
                    dialog.setIcon(DrawableIds.uic_c_icon_ar_error);
                    dialog.show();
                    dialog.setOkCallback(new Runnable() {
                        @Override
                        public void run() {
                            FormStore.deleteForm(runInfo.groupAccess, formGuid);
                            refreshList();
                        }
                    });
                    break;
                }
                // Changes the screen title to the select-group text, loads the group list from the
                // shared database source and shows it in a picker. Only an OK pick calls
                // setGroupId with the chosen item's source name, and the refresh then re-queries
                // this activity's group.
                case 7:
                    TextView titleView = (TextView) findViewById(ViewIds.title);
                    titleView.setText(ResourceIds.selectGroup);
                    DatabaseManager manager = DatabaseManager.getInstance();
                    ListLoaders.loadStates(MainRunAct.this, manager.getSource(), runInfo.getGroupName(),
                            new SelectAdapter.ResultCallback() {
                                @Override
                                public void onResult(SelectAdapter adapter, int checkPos) {
                                    new PickValueDialog(MainRunAct.this, ResourceIds.selectGroup, -1, adapter,
                                            new PickValueDialog.ValuePickListener() {
                                                @Override
                                                public void onValuePicked(boolean okKey, GroupListItem item) {
                                                    if (okKey) {
                                                        String groupName = item.getSourceName();
                                                        FormStore.setGroupId(runInfo.groupAccess, formGuid, groupName);
                                                        refreshList();
                                                    }
                                                }
                                            }).show();
                                }
                            });
                    break;
                case 8:
                    LayoutStore.deleteByForm(runInfo.groupAccess, formGuid);
                    break;
                default:
                    break;
                }
            }
        });
        // Only one of items 1 and 2 is added, chosen by the form's front-page flag, so the menu
        // always offers the opposite of the current favorite state.
        if (FormStore.hasFrontPageFlag(runInfo.groupAccess, formGuid)) {
            menuPopup.addMenuItem(this, 2, DrawableIds.ic_favorite_off, ResourceIds.removeFavorite, true);
        } else {
            menuPopup.addMenuItem(this, 1, DrawableIds.ic_favorite_on, ResourceIds.addFavorite, true);
        }
        menuPopup.addMenuItem(this, 3, DrawableIds.ic_edit_sm, ResourceIds.editFormLayout, true);
        menuPopup.addMenuItem(this, 5, DrawableIds.ic_edit_sm, ResourceIds.formSettings, true);
        menuPopup.addMenuItem(this, 6, DrawableIds.ic_pdf_sm, ResourceIds.editPDF, true);
        menuPopup.addMenuItem(this, 7, DrawableIds.ic_move_sm, ResourceIds.changeGroup, true);
        // Unlike the other items, the final flag here comes from whether an import backup exists
        // for this form.
        menuPopup.addMenuItem(this, 10, DrawableIds.ic_restore_sm, ResourceIds.restoreImport, FormDb.hasImportBackup(runInfo.groupAccess, formGuid));
        menuPopup.addMenuItem(this, 9, DrawableIds.delete_sm, ResourceIds.delForm, true);

        // With a BOTTOM arrow the popup is anchored at the row's top plus pointerOffset, otherwise
        // at its bottom minus pointerOffset; for example, a row spanning 400 to 480 with a 12px
        // offset gives y 412 or y 468.
        if (position == ArrowPosition.BOTTOM) {
            popLayout.showPopupAt(menuPopup, x, rect.top + getResources().getDimensionPixelSize(DimenIds.pointerOffset), true);
        } else {
            popLayout.showPopupAt(menuPopup, x, rect.bottom - getResources().getDimensionPixelSize(DimenIds.pointerOffset), true);
        }
        // Registered after the popup is shown, so notifyRemoved is run by the popup rather than
        // here.
        menuPopup.setNotifyRemoved(notifyRemoved);
    }

    /**
     * Reached from a request-4 OK result. Asks for write-storage permission and, on the main
     * thread, does nothing if it is denied. When granted, the group title becomes a file name for
     * a unique .txt file under "garvalio/reports"; a null file shows the SD-card error, otherwise
     * a ReportExportTask writes the report.
     */
    private void exportDocumentation() {
        requestPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ResourceIds.permissionDocForms).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean granted) {
                if (granted) {
                    String name = SailUtils.toFileName(groupTitle, new StringBuilder());

                    File file = SailUtils.uniqueFileIn("garvalio/reports", name, "txt");
                    if (file == null) {
                        ScannerView mainApp = (ScannerView) getApplication();
                        mainApp.showMessage(ResourceIds.ErrorSDCard, 0);
                        return;
                    }
                    ReportExportTask task = new ReportExportTask(file, name);
                    task.execute();
                }
            }
        });
    }

    /**
     * Writes the group's documentation on a background thread. doInBackground returns a string
     * resource id for an error or null for success, and onPostExecute turns that into either
     * opening the report viewer or showing the message.
     */
    private class ReportExportTask extends AsyncTask<Object, Void, Integer> {
        final File file;

        ReportExportTask(File file, String name) {
            this.file = file;
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            FileOutputStream fos;
            try {
                // Failing to open the stream returns before the store or a cursor is created, so
                // nothing is left to close.
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                return ResourceIds.unableToCreateFileStream;
            }
            // Header write failures are only logged; the form sections are still attempted.
            try {
                SailUtils.writeIndentedLine(fos, 0, "Documentation for Group " + groupTitle);
                SailUtils.writeIndentedLine(fos, 0, "");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            FormStore store = new FormStore(runInfo.groupAccess);
            Cursor cursor = null;
            try {
                // Forms come in stored sort order, and column 1 is the form guid, the same column
                // refreshList uses as each item's subtitle.
                cursor = store.queryByGroupSorted(runInfo.getGroupName());
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String formGuid = cursor.getString(1);
                        writeFormDocumentation(fos, formGuid);
                    }
                }
                // The report is registered under the group guid after all forms are written, and
                // this runs even when the query returned no cursor.
                LocalReportsDao.insertReport(runInfo.groupAccess.guid, file);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                store.release();
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Null tells onPostExecute that the export succeeded.
            return null;
        }

        @Override
        protected void onPostExecute(Integer errorRes) {
            // On success the report viewer opens with the file name, the group guid and the group
            // title.
            if (errorRes == null) {
                String name = file.getName();
                Intent readIntent = PickReportFileAct.createIntent(runInfo, name, runInfo.groupAccess.guid, groupTitle);
                startActivity(readIntent);
            } else {
                ScannerView mainApp = (ScannerView) getApplication();
                mainApp.showMessage(errorRes, 0);
            }
        }
    }

    /**
     * Loads the form with load errors collected into a local list, then writes its summary, those
     * errors, and the processes tied to its table name and form id. A form that fails to load gets
     * one line naming its guid. IOExceptions are logged and swallowed, so the caller moves on to
     * the next form.
     */
    private void writeFormDocumentation(FileOutputStream fos, String formGuid) {
        try {
            ArrayList<String> errors = new ArrayList<>();
            FormDb form = FormManager.getInstance().loadAndCache(runInfo, formGuid, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                    FormDb.ErrorMode.APPEND_ERRORS, errors);
            if (form == null) {
                SailUtils.writeIndentedLine(fos, 0, "Unable to load form # " + formGuid);
                return;
            }
            form.exportSummary(this, runInfo.groupAccess, fos, errors);
            SailUtils.writeErrors(fos, 0, errors);
            ProcessTable.exportProcesses(this, runInfo.groupAccess, form.getTableName(), form.getFormId(), fos);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs in two passes: first it copies column 0, the local form ids, out of the group's sorted
     * cursor and closes it, then it loads each form by id, opens it for restore and filters its
     * records against the search words. Returns null, not an empty list, when there is no cursor
     * or no form yields a section; the searcher treats null as no results.
     */
    private ArrayList<SectionGroup> collectSections(FormStore store, List<String> words) {
        long[] formIds = null;
        Cursor cursor = null;
        try {
            cursor = store.queryByGroupSorted(runInfo.getGroupName());
            if (cursor != null) {
                // The array is sized from getCount, so each row fills exactly one slot.
                formIds = new long[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    formIds[index++] = cursor.getLong(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ArrayList<SectionGroup> sections = null;
        if (formIds != null) {
            for (long formId : formIds) {
                FormManager formMan = FormManager.getInstance();

                FormDb formDb = formMan.loadByLocalId(runInfo, formId, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                        FormDb.ErrorMode.IGNORE_ERRORS, FormManager.defaultList);
                // A fresh QueryBuilder per form keeps one form's filter conditions out of the
                // next.
                QueryBuilder builder = new QueryBuilder(false);
                SectionGroup section = formDb.openRecord(runInfo, OpenMode.OPEN_FOR_RESTORE, new ArrayList<String>(),
                        "MainRunAct2").filterRecords(store, words, builder);
                if (section != null) {
                    if (sections == null) {
                        sections = new ArrayList<>();
                    }
                    sections.add(section);
                }
            }
        }
        return sections;
    }

    /**
     * Rebuilds the list adapter from the group's forms in sort order. The columns as read are 0
     * for the local id, 1 for the sync guid (the item subtitle), 3 for the name, 6 for the flag,
     * and 9 for the state that holds the front-page bit. A null cursor still installs an adapter
     * with no items, so the add button and the listeners stay in place.
     */
    private void refreshList() {
        FormStore store = new FormStore(runInfo.groupAccess);
        Cursor formsList = null;
        try {
            formsList = store.queryByGroupSorted(runInfo.getGroupName());
            if (formsList != null) {
                ListItem[] forms = new ListItem[formsList.getCount()];
                int index = 0;
                while (formsList.moveToNext()) {
                    // A NULL flag column is treated as 0.
                    int flag = formsList.isNull(6) ? 0 : formsList.getInt(6);
                    String formName = formsList.getString(3);
                    int state = formsList.getInt(9);
                    boolean frontFlag = FormStore.hasFrontPageFlag(state);
                    int icon = FormStore.getIconResFromCursor(formsList);
                    forms[index] = new ListItem(formName, flag, formsList.getString(1), formsList.getLong(0), icon, frontFlag);
                    ++index;
                }
                listView.setAdapter(new ItemListAdapter(this, forms, DrawableIds.add_btn, renameFormListener, openFormListener, sortListener));
            } else {
                listView.setAdapter(new ItemListAdapter(this, new ListItem[0], DrawableIds.add_btn, renameFormListener, openFormListener, sortListener));
            }
        } finally {
            if (formsList != null) {
                formsList.close();
            }
            // The store is released even if the query or building the items throws.
            store.release();
        }
    }

    /**
     * Creates the launching intent through a GroupContext for the given access; the group name
     * goes under "group_title", which onCreate reads back as the screen's title text.
     */
    public static Intent createIntent(Activity act, GroupAccess groupAccess, String groupName) {
        GroupContext ctx = new GroupContext(act, groupAccess);
        Intent intent = ctx.newIntent(MainRunAct.class);
        intent.putExtra("group_title", groupName);
        return intent;
    }

    public MainRunAct() {
        new SpannedString("Now is the time.");
    }

    /**
     * Only refreshes the search field's suggestions, and only while the field is visible; it
     * changes no visibility.
     */
    private void hideSearch() {
        ScrollingEditText searchEdit = (ScrollingEditText) findViewById(ViewIds.searchText);
        if (searchEdit.getVisibility() == View.VISIBLE) {
            searchEdit.refreshSuggestions();
        }
    }

    /**
     * Returns what PopupViewLayout.dismissAll returns; callers read true as meaning the back press
     * was used to close popups.
     */
    private boolean dismissPopupIfShowing() {
        final PopupViewLayout popLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        return popLayout.dismissAll();
    }

    /**
     * The application calls this only while the activity is registered as its status listener,
     * between onResume and onPause; each change re-queries the list.
     */
    @Override
    public void onStatusChanged() {
        refreshList();
    }

    /**
     * Shows at most one tip per layout pass, each through showOnce. An empty list tries NEW_FORM
     * below the title-bar button. A non-empty list tries FORMS_LIST, then SHOW_FAVORITES, at
     * mid-width and a third of the height. The FORM_MOVE check is reached only when no earlier
     * branch returned and needs more than five rows, so six rows qualify and five do not.
     */
    @Override
    public void onLaidOut(PopupViewLayout popupViewLayout) {
        if (listView.isAdapterEmpty()) {
            if (Tip.NEW_FORM.showOnce(this)) {
                Rect rect = SailUtils.getScreenRect(findViewById(ViewIds.titlebar_button));
                popupViewLayout.showTip(Tip.NEW_FORM, rect.centerX(), rect.bottom, ArrowPosition.TOP, this);
                return;
            }
        } else if (Tip.FORMS_LIST.showOnce(this)) {
            popupViewLayout.showTip(Tip.FORMS_LIST, popupViewLayout.getWidth() / 2, popupViewLayout.getHeight() / 3, ArrowPosition.TOP, this);
            return;
        } else if (Tip.SHOW_FAVORITES.showOnce(this)) {
            popupViewLayout.showTip(Tip.SHOW_FAVORITES, popupViewLayout.getWidth() / 2, popupViewLayout.getHeight() / 3, ArrowPosition.TOP, this);
            return;
        }
        if (listView.getCount() > 5 && Tip.FORM_MOVE.showOnce(this)) {
            popupViewLayout.showTip(Tip.FORM_MOVE, popupViewLayout.getWidth() / 2, popupViewLayout.getHeight() / 3, ArrowPosition.TOP, this);
        }
    }

    /**
     * Acts only on RESULT_OK, and super receives every result. Code 1 forwards the new-form result
     * to FormEditorAct, 2 passes the chosen file and its format extras to ImportAct, 4 starts the
     * export, 11 refreshes, and 12 stores a guid. Android delivers results before onResume, so a
     * guid stored here is picked up by the onResume that follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                // The returned intent is reused, keeping whatever extras it came back with; only
                // its target class changes and the group context is added.
                data.setClass(this, FormEditorAct.class);
                runInfo.putInIntent(data, false, "MENU_NEW");
                startActivity(data);
                break;
            case 2:
                Intent impIntent = ImportAct.createIntent(runInfo, data.getStringExtra("file"),
                        data.getStringExtra("fileTitle"), data.getStringExtra("numberFmt"), data.getStringExtra("separator"));
                startActivity(impIntent);
                break;
            case 4:
                exportDocumentation();
                break;
            case 11:
                refreshList();
                break;
            case 12:
                String formGuid = data.getStringExtra("formGuid");
                // A missing or empty guid leaves any earlier pending guid as it was.
                if (!TextUtils.isEmpty(formGuid)) {
                    pendingFormGuid = formGuid;
                }
                break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The first back press only closes open popups; the activity finishes only when none were
     * showing.
     */
    @Override
    public void onBackPressed() {
        if (dismissPopupIfShowing()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * runInfo is created before the listeners and the AsyncSearch that capture it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.search_dragging_list_view);

        Intent intent = getIntent();
        runInfo = new GroupContext(this, intent);
        groupTitle = intent.getStringExtra("group_title");

        listView = (MaterialListView) findViewById(ViewIds.materialListview);
        listView.setItemsCanFocus(true);

        // Behaves like the back key, but also resets the list's scroll state before finishing.
        findViewById(ViewIds.actionBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dismissPopupIfShowing()) {
                    return;
                }
                listView.resetScrollState();
                finish();
            }
        });

        final ScrollingEditText searchEdit = (ScrollingEditText) findViewById(ViewIds.searchText);
        SailUtils.applyEntryStyle(this, searchEdit);
        searchEdit.setYOverlap(0);
        // The searcher splits the query into words and collects matching sections from every form.
        // If there are no words or no sections, it releases its store and reports null. Otherwise
        // the store goes to SearchResultsAdapter and the method returns without releasing it here.
        AsyncSearch asyncSearch = new AsyncSearch(runInfo, 1, new Searcher() {
            @Override
            public void search(GroupContext info, CharSequence text, ResultCallback resultCallback) {
                FormStore store = new FormStore(runInfo.groupAccess);
                List<String> words = SailUtils.splitWords(text);
                if (words != null) {
                    ArrayList<SectionGroup> sections = collectSections(store, words);
                    if (sections != null) {
                        SearchResultsAdapter adapter = new SearchResultsAdapter(MainRunAct.this, store, sections);
                        resultCallback.onResult(adapter);
                        return;
                    }
                }
                store.release();
                resultCallback.onResult(null);
            }
        }, new Validator() {
            // Picking a result treats the section's title as the form guid and its item id at the
            // position as the record id. The form loads asynchronously, its record opens fully
            // during loading, then the collected errors are shown and FormRunAct opens on that
            // record. It returns true at once, before the load finishes.
            @Override
            public boolean validate(int position, Object obj, UpdateMode updateMode) {
                final SectionGroup section = (SectionGroup) obj;
                final String formGuid = section.getTitle();
                final long itemId = section.getItemId(position);
                // A single errors list is filled by both the load and the record open, so onLoaded
                // shows errors from both steps.
                final ArrayList<String> errors = new ArrayList<>();
                FormManager formMan = FormManager.getInstance();
                formMan.startLoadTask(runInfo, formGuid, FormManager.ShowMode.SHOW,
                        FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.APPEND_ERRORS, errors,
                        new FormManager.LoadCallback() {

                    @Override
                    public Object onLoading(FormDb newForm) {
                        return newForm.openRecord(runInfo, OpenMode.OPEN_FULLY_APPEND_ERRORS, errors, "MainRunAct1");
                    }

                    @Override
                    public void onLoaded(FormDb form, Object formData) {
                        AlertAct.showList(MainRunAct.this, ResourceIds.formErrors, errors);
                        Intent intent = FormRunAct.createRecordIntent(runInfo, form, true,
                                itemId, true, FormRunAct.NO_GUID);
                        startActivity(intent);
                    }
                });
                return true;
            }

        });
        searchEdit.attachFilter(asyncSearch, false);
    }

    /**
     * Undoes the registrations made in onResume, so no bus events or status changes reach the
     * paused activity.
     */
    @Override
    protected void onPause() {
        EventBus.getInstance().unregister(this);
        ((ScannerView) getApplication()).setStatusListener(null);
        super.onPause();
    }

    /**
     * The form cache is cleared before the list is rebuilt. The title is read again from
     * GroupStore rather than from the intent extra.
     */
    @Override
    protected void onResume() {
        EventBus.getInstance().register(this);
        FormManager.getInstance().clearCache();
        ((ScannerView) getApplication()).setStatusListener(this);
        refreshList();
        TextView title = (TextView) findViewById(ViewIds.title);
        title.setText(GroupStore.getTitle(runInfo.groupAccess));
        hideSearch();

        // Loads the form the editor reported. onLoading returns null because no record is opened;
        // the guid is cleared only in onLoaded, so a resume before the load calls back starts
        // another load for the same guid.
        if (!TextUtils.isEmpty(pendingFormGuid)) {
            FormManager formMan = FormManager.getInstance();

            formMan.startLoadTask(runInfo, pendingFormGuid, FormManager.ShowMode.SHOW,
                    FormDb.GuidMode.CONVERT_GUID_NO_REMOTES, FormDb.ErrorMode.MAIN_SHOW_ERRORS,
                    FormManager.defaultList, new FormManager.LoadCallback() {

                        @Override
                        public Object onLoading(FormDb newForm) {
                            return null;
                        }

                        @Override
                        public void onLoaded(FormDb form, Object result) {
                            pendingFormGuid = null;
                            refreshList();
                        }

                    });

        }
        super.onResume();
    }

    /**
     * Toggles the search field. The first click stores its width and brings it to the front.
     * Opening slides it in, then focuses it and shows the keyboard; the button is selected and the
     * title hidden only if slideIn reports it started. Closing slides it out, then hides the
     * keyboard, shows the title and makes the field invisible; the button is deselected only if
     * slideOut reports it started.
     */
    public void onSearchClick(View v) {
        final ScrollingEditText searchEdit = (ScrollingEditText) findViewById(ViewIds.searchText);
        final View titleView = findViewById(ViewIds.title);
        if (searchWidth == 0) {
            searchWidth = searchEdit.getWidth();
            searchEdit.bringToFront();
        }
        // Visibility decides the direction, and the field becomes invisible only in the slide-out
        // callback.
        if (searchEdit.getVisibility() != View.VISIBLE) {
            boolean opening = searchEdit.slideIn(searchWidth, new Runnable() {
                @Override
                public void run() {
                    SailUtils.focusAndShowKeyboard(searchEdit);
                }
            });
            if (opening) {
                v.setSelected(true);
                titleView.setVisibility(View.INVISIBLE);
            }
        } else {
            boolean closing = searchEdit.slideOut(new Runnable() {
                @Override
                public void run() {
                    SailUtils.hideKeyboard(searchEdit);
                    titleView.setVisibility(View.VISIBLE);
                    searchEdit.setVisibility(View.INVISIBLE);
                }
            });
            if (closing) {
                v.setSelected(false);
            }
        }
    }

    /**
     * Builds the group-level menu anchored below the center of the clicked title-bar view. Item
     * ids do not follow display order; the switch routes by id. Some items finish their work later
     * in onActivityResult: 1 for the new form name, 2 for the CSV pick, and 4 for the
     * documentation confirmation.
     */
    public void onTitlebarMenuClick(final View v) {
        final PopupViewLayout popupView = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);

        MenuPopup menuPopup = new MenuPopup(this, "Menu", ArrowPosition.TOP, new PopupCallback() {
            @Override
            public void onSelected(Popup popup, int id, boolean longPress) {
                switch (id) {
                case 1: {
                    Intent intent = FormNameAct.createIntent(runInfo, null);
                    startActivityForResult(intent, 1);
                    popupView.dismissPopup(popup.getPopupId());
                    break;
                }
                // The directory picker starts at "/mnt" filtered to ".csv" only if read permission
                // is granted; its request-2 result carries the file and format extras on to
                // ImportAct.
                case 2:
                    popupView.dismissPopup(popup.getPopupId());
                    requestPermissionWithMessage(
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            "Read External Storage is required to import files.").observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new LoggingSubscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean granted) {
                            if (granted) {
                                Intent intent = new Intent(MainRunAct.this, DirectoryActivity.class);
                                intent.putExtra("dir", "/mnt");
                                intent.putExtra("ext", ".csv");
                                intent.putExtra("import", true);
                                startActivityForResult(intent, 2);
                            }
                        }
                    });
                    break;
                case 3: {
                    GroupVariableDialog groupDlg = new GroupVariableDialog(runInfo, null);
                    groupDlg.show();
                    popupView.dismissPopup(popup.getPopupId());
                    break;
                }
                // Only asks for confirmation here; the export itself starts from onActivityResult
                // when AlertAct returns OK under request 4.
                case 4: {
                    Intent docintent = new Intent(MainRunAct.this, AlertAct.class);
                    docintent.putExtra("title", "Document Forms");
                    docintent.putExtra("message", "Create a text file with all of the forms connections and errors.");
                    startActivityForResult(docintent, 4);
                    popupView.dismissPopup(popup.getPopupId());
                    break;
                }
                case 5: {
                    Intent loadIntent = PickFileAct.createFormBackupIntent(MainRunAct.this, runInfo.groupAccess);
                    startActivity(loadIntent);
                    popupView.dismissPopup(popup.getPopupId());
                    break;
                }
                case 6: {
                    Intent loadIntent = PickSampleAct.createGroupIntent(MainRunAct.this, runInfo.groupAccess);
                    startActivity(loadIntent);
                    popupView.dismissPopup(popup.getPopupId());
                    break;
                }
                case 7: {
                    Intent intent = FormGroupAct.createIntent(MainRunAct.this, runInfo.groupAccess.sysAccess, runInfo.getGroupName());
                    startActivity(intent);
                    popupView.dismissPopup(popup.getPopupId());
                    break;
                }
                case 8:
                    popupView.dismissPopup(popup.getPopupId());
                    YesNoDialog dialog = new YesNoDialog(MainRunAct.this);
                    dialog.setTitleRes(ResourceIds.deleteGroup);
                    dialog.setMessage(getString(ResourceIds.deleteGroupMsg, groupTitle));
                    dialog.setIcon(DrawableIds.uic_c_icon_ar_errorb);
                    dialog.show();
                    // On OK the group's forms are deleted first, then the group row by its sync
                    // id; the group store is released before the activity finishes.
                    dialog.setOkCallback(new Runnable() {
                        @Override
                        public void run() {
                            GroupStore gs = GroupStore.create(runInfo.groupAccess.sysAccess);
                            FormStore.deleteGroupForms(runInfo.groupAccess);
                            gs.deleteBySyncId(runInfo.getGroupName());
                            gs.release();
                            finish();
                        }
                    });
                    break;
                case 9:
                    finish();
                    break;
                case 10: {
                    Intent loadIntent = GroupBackupAct.createIntent(runInfo);
                    startActivity(loadIntent);
                    popupView.dismissPopup(popup.getPopupId());
                    break;
                }
                default:
                    break;
                }
            }
        });
        menuPopup.addMenuItem(this, 1, DrawableIds.add_sm, ResourceIds.newForm, true);
        menuPopup.addMenuItem(this, 7, DrawableIds.ic_edit_sm, ResourceIds.editGroup, true);
        menuPopup.addMenuItem(this, 3, DrawableIds.ic_varaiable_sm, ResourceIds.groupVariables, true);
        menuPopup.addMenuItem(this, 10, DrawableIds.ic_backup_sm, ResourceIds.backupGroup, true);
        menuPopup.addMenuItem(this, 8, DrawableIds.delete_sm, ResourceIds.deleteGroup, true);
        menuPopup.addMenuItem(this, 2, -1, ResourceIds.importFile, true);
        menuPopup.addMenuItem(this, 4, DrawableIds.ic_report_sm, ResourceIds.documentSystem, true);
        menuPopup.addMenuItem(this, 5, DrawableIds.ic_restore_sm, ResourceIds.loadBackup, true);
        menuPopup.addMenuItem(this, 6, -1, ResourceIds.sampleForms, true);
        menuPopup.addMenuItem(this, 9, DrawableIds.back_sm, ResourceIds.back, true);

        Rect rect = SailUtils.getScreenRect(v);
        popupView.showPopupAt(menuPopup, rect.centerX(), rect.bottom, true);
    }

    /**
     * The bus can deliver ExpandEvents from any list, so only those from this activity's listView
     * are handled. Each one first runs dismissPopup to fade the row of any earlier menu. A single
     * tap fires the MAIN_PICK tip trigger; if the row does not handle the tap itself and its tag
     * is a ListItem, FormListChartAct opens for that form's guid. Dragging closes open popups.
     */
    @Subscribe
    public void onViewEvent(ExpandEvent event) {
        if (event.getView() == listView) {
            dismissPopup.run();
            switch (event.getAction()) {
            case SINGLE_TAP_FINISH:
                showPopup(TipTrigger.MAIN_PICK);
                if (!event.getGroup().handleTap(event)) {
                    Object obj = event.getGroup().getTag();
                    if (obj != null && (obj instanceof ListItem)) {
                        ListItem li = (ListItem) obj;
                        Intent intent = FormListChartAct.makeIntent(runInfo, li.getSubtitle(), false);
                        startActivity(intent);
                    }
                }
                break;
            case DRAGGING:
                dismissPopupIfShowing();
                break;
            case LONG_PRESS:
                listView.startDrag(event);
                // fall through: a long press also opens the form menu
            case DOUBLE_TAP_FINISH:
                // The event is stored before the menu opens, so dismissPopup, passed in as the
                // menu's removal callback, fades this row when the menu goes away.
                pendingEvent = event;
                showPopup(TipTrigger.MAIN_RUN_LONGPRESS);
                showFormMenu(event.getGroup(), event.getX(), event.getY(), dismissPopup);
                break;
            default:
                // Nothing to do.
                break;
            }
        }
    }

}
