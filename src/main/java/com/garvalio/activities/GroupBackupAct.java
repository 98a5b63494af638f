/*
 * Lets the user tick forms of a group and write them, with the group's metadata, into one backup
 * zip file. onCreate loads the group's forms into a SelectAdapter and reads the group's form name,
 * and row clicks toggle the ticks. The title bar back action validates the ticked set and opens a
 * confirmation alert: request 2 asks for write permission, then creates the file and zip stream,
 * while request 1 asks for permission and starts the zip job directly. zipRunnable runs on a
 * ThreadManager worker, and zipItems streams per-form progress into the rows and reports 0 or an
 * error code, which opens a final alert.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.grouplist.GroupListItem;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.grouplist.SelectAdapter;
import com.garvalio.grouplist.SelectState;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class GroupBackupAct extends BasePermissionActivity implements AdapterView.OnItemClickListener {
    private GroupContext groupAccessContext;
    private SelectAdapter adapter;
    /**
     * Opened by createBackupFile and closed by zipItems. On a form error it is also set to null.
     * It is shared between the main thread and the zip worker.
     */
    private ZipOutputStream zipStream;
    /**
     * Taken from column 2 of the group store row in onCreate. It names the backup file and travels
     * with the success alert so the send screen gets it.
     */
    private String formName;
    /**
     * Holds the file name only, from File.getName, without its directory. It is set before the zip
     * job starts and is shown in the success message.
     */
    private String backupFileName;
    private ListView listView;

    /**
     * Result of validateBackup. VALID_PRO_FORMS means a ticked form carries the pro flag.
     * NOT_VALID means no ticked row maps to a form with a sync id.
     */
    private enum ValidationResult {
        VALID,
        VALID_PRO_FORMS,
        NOT_VALID
    }

    /**
     * Runs on a ThreadManager worker, so zipItems and the result listener below also run on that
     * worker thread.
     */
    private Runnable zipRunnable = new Runnable() {
        @Override
        public void run() {
            int count = adapter.getCount();
            // Collects the keys of rows in state ON, in adapter order and skipping empty keys, so
            // forms are written to the zip in list order.
            ArrayList<String> formGuids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                GroupListItem item = adapter.getItem(i);
                if (item.getCheckState() == SelectState.ON) {
                    String guid = item.getKey();
                    if (!TextUtils.isEmpty(guid)) {
                        formGuids.add(guid);
                    }
                }
            }
            zipItems(formGuids, result -> {
                // A positive result is an error code from GroupBackupHelper. Request 5 has no case
                // in onActivityResult, so closing this alert only returns here.
                if (result > 0) {
                    Intent intent = new Intent(GroupBackupAct.this, AlertAct.class);
                    intent.putExtra("title", getString(ResourceIds.zipFailed));
                    intent.putExtra("message", GroupBackupHelper.errorMessage(GroupBackupAct.this, result));
                    intent.putExtra("cancel", -2);
                    intent.putExtra("cancelResult", 4);
                    startActivityForResult(intent, 5);
                } else {
                    // The success alert labels its cancel button with the send text and returns
                    // result 4. The file and form names are put as extras so onActivityResult can
                    // read them back from the result.
                    Intent intent = new Intent(GroupBackupAct.this, AlertAct.class);
                    intent.putExtra("title", getString(ResourceIds.zipCompleted));
                    intent.putExtra("message", getString(ResourceIds.backupSavedAs, backupFileName));
                    intent.putExtra("cancel", ResourceIds.send);
                    intent.putExtra("cancelResult", 4);
                    intent.putExtra("backupFile", backupFileName);
                    intent.putExtra("backupForm", formName);
                    startActivityForResult(intent, 3);
                }
            });
        }
    };

    /**
     * Receives 0 after every form is written and the stream closes, or the positive error code of
     * the first form that failed.
     */
    public interface ZipResultListener {
        void onZipResult(int result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
        // Request 3 is the success alert, 2 the zipped confirmation and 1 the unzipped
        // confirmation. Any other code, including 5, only reaches the super call.
        switch (requestCode) {
        case 3:
            if (resultCode == 4) {
                // Read from the alert's result intent, not from this activity's fields. Request 3
                // finishes this screen whether or not send was chosen.
                String formName = results.getStringExtra("backupForm");
                String backupFileName = results.getStringExtra("backupFile");

                SendDelReportAct.start(this, backupFileName, formName);
            }
            finish();
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                // A denied permission or an error leaves the screen open and does nothing, because
                // the error handler is empty.
                requestWriteStoragePermission(ResourceIds.backupFormPermission)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(isGranted -> {
                            if (isGranted) {
                                createBackupFile();
                            }
                        }, error -> {
                        });
            }
            break;
        case 1:
            if (resultCode == RESULT_OK) {
                requestWriteStoragePermission(ResourceIds.backupFormPermission)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(isGranted -> {
                            if (isGranted) {
                                // Unlike request 2, no backup file is created here before the zip
                                // job starts.
                                ThreadManager.getInstance().execute(zipRunnable);
                            }
                        }, error -> {
                        });
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, results);
    }

    /**
     * Looks up the sync id of each ticked key in a FormStore opened on access and counts the forms
     * that have one. The scan stops at the first pro-flagged form. Example: of three ticked rows,
     * the first has no sync id and the second is flagged, so the result is VALID_PRO_FORMS with a
     * count of 1. A null adapter counts as zero rows and gives NOT_VALID.
     */
    private ValidationResult validateBackup(GroupAccess access) {

        int count = adapter == null ? 0 : adapter.getCount();

        int formCount = 0;
        ValidationResult result = ValidationResult.VALID;
        FormStore forms = new FormStore(access);

        try {
            for (int i = 0; i < count; i++) {
                GroupListItem item = adapter.getItem(i);
                if (item.getCheckState() == SelectState.ON) {
                    String guid = item.getKey();
                    if (!TextUtils.isEmpty(guid)) {

                        String syncId = forms.getSyncIdByDbName(guid);
                        if (!TextUtils.isEmpty(syncId)) {
                            formCount++;
                            if (FormStore.hasProFormFlag(forms.getFlagsBySyncId(syncId))) {
                                result = ValidationResult.VALID_PRO_FORMS;
                                // The early break leaves formCount at least 1, so the NOT_VALID
                                // check below cannot override this result.
                                break;
                            }
                        }
                    }
                }
            }

            if (formCount == 0) {
                result = ValidationResult.NOT_VALID;
            }

            return result;

        } finally {
            // Closed in finally so the store is released even if a lookup throws.
            forms.close();
        }
    }

    /**
     * A null file from createSfgFile and a FileNotFoundException both lead to the same error
     * dialog, and then no zip job runs. The stream is buffered, and zipItems is responsible for
     * closing it.
     */
    private void createBackupFile() {
        File file = SailUtils.createSfgFile(formName, false);
        if (file != null) {
            try {
                backupFileName = file.getName();
                zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                ThreadManager.getInstance().execute(zipRunnable);

            } catch (FileNotFoundException e) {
                showBackupFileError();
            }
        } else {
            showBackupFileError();
        }
    }

    private void showBackupFileError() {
        YesNoDialog dlg = new YesNoDialog(this);
        dlg.setIcon(DrawableIds.uic_c_icon_ar_error);
        dlg.setTitleRes(ResourceIds.backup_file_error);
        dlg.setMessageRes(ResourceIds.backup_file_error_msg);
        // Only a single button is left, so the dialog just informs the user.
        dlg.hideCancelButton();
        dlg.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.group_backup_dialog);
        // A missing groupAccess extra throws from onCreate, so the screen never shows.
        GroupAccess groupAccess = getIntent().getParcelableExtra("groupAccess");
        if (groupAccess == null) {
            throw new IllegalArgumentException("GroupBackupAct requires groupAccess");
        }

        groupAccessContext = new GroupContext(this, groupAccess);

        TextView title = findViewById(ViewIds.title);
        title.setText(ResourceIds.groupBackup);

        ImageButton back2 = findViewById(ViewIds.back2);
        back2.setVisibility(View.VISIBLE);

        ImageButton back = findViewById(ViewIds.back);
        back.setImageResource(DrawableIds.ic_backup);

        CheckBox zipBackup = findViewById(ViewIds.cb_groupBackup);
        zipBackup.setChecked(true);

        GroupStore groupDb = GroupStore.create(groupAccess.sysAccess);

        Cursor c = null;
        try {
            // Looks up the group row by the context's group name. If no row exists, formName stays
            // null.
            c = groupDb.queryBySyncId(groupAccessContext.getGroupName());
            if (c != null && c.moveToFirst()) {
                formName = c.getString(2);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            // Cursor and store are both closed in finally, even if the query or read throws.
            groupDb.close();
        }

        this.listView = findViewById(ViewIds.listview);
        // The adapter arrives asynchronously and is null until this callback runs. validateBackup
        // treats that case as zero rows.
        ListLoaders.loadFormOptions(groupAccessContext, new SelectAdapter.ResultCallback() {
            @Override
            public void onResult(SelectAdapter adapter, int total) {
                GroupBackupAct.this.adapter = adapter;
                listView.setAdapter(GroupBackupAct.this.adapter);
            }
        });

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupListItem item = adapter.getItem(position);
        // Only OFF and ON are toggled. Any other state is left as it is, but the list is still
        // redrawn.
        switch (item.getCheckState()) {
        case OFF:
            item.setCheckState(SelectState.ON);
            break;
        case ON:
            item.setCheckState(SelectState.OFF);
            break;
        default:
            break;
        }
        adapter.notifyChanged();
    }

    /**
     * Shared handler for both title bar buttons. back, which shows the backup icon, validates and
     * confirms, and back2 closes the screen. With the zip checkbox checked the alert uses request
     * 2 so a file is created first; otherwise it uses request 1. finish=false keeps this screen
     * under the alert so it receives the result.
     */
    public void onTitlebarActionBack(View v) {
        if (v.getId() == ViewIds.back) {

            switch (validateBackup(groupAccessContext.groupAccess)) {
            case VALID_PRO_FORMS:
                CheckBox zipBackup = findViewById(ViewIds.cb_groupBackup);
                if (zipBackup.isChecked()) {
                    AlertAct.startAlert(this,//context
                            ResourceIds.groupZippedBackup,//title
                            ResourceIds.groupZippedBackupMessage,//message
                            ResourceIds.startBackup,//okButtonLabel
                            ResourceIds.Cancel,//cancelButtonLabel
                            2,//requestCode
                            false//finish
                    );
                } else {
                    AlertAct.startAlert(this,//context
                            ResourceIds.groupBackup,//title
                            ResourceIds.groupBackupMessageNotZipped,//message
                            ResourceIds.startBackup,//okButtonLabel
                            ResourceIds.Cancel,//cancelButtonLabel
                            1,//requestCode
                            false//finish
                    );
                }
                break;
            case VALID:
                CheckBox zipBackupLegacy = findViewById(ViewIds.cb_groupBackup);
                if (zipBackupLegacy.isChecked()) {
                    AlertAct.startAlert(this,//context
                            ResourceIds.groupZippedBackup,//title
                            ResourceIds.groupZippedBackupMessage,//message
                            ResourceIds.startBackup,//okButtonLabel
                            ResourceIds.Cancel,//cancelButtonLabel
                            2,//requestCode
                            false//finish
                    );
                } else {
                    AlertAct.startAlert(this,//context
                            ResourceIds.groupBackup,//title
                            ResourceIds.groupBackupMessage,//message
                            ResourceIds.startBackup,//okButtonLabel
                            ResourceIds.Cancel,//cancelButtonLabel
                            1,//requestCode
                            false//finish
                    );
                }
                break;
            case NOT_VALID:
                // Started without a result request, so dismissing it leads to no further step.
                startActivity(
                        AlertAct.createIntent(this,//context
                                getString(ResourceIds.groupBackup),//title
                                getString(ResourceIds.groupBackupErrorMessage),//message
                                AlertAct.CancelType.NONE//cancelType
                        ));
                break;
            }


        }

        if (v.getId() == ViewIds.back2) {
            finish();
        }

    }

    /**
     * Creates the subject that backupGroup fills with progress events from the worker. The
     * subscription handles them on the main thread, updates formListItem by event type, then
     * rebinds the visible row for position. The row is looked up once up front and is null when
     * off-screen; in that case only the item's state changes until the list rebinds it.
     */
    private BehaviorSubject<ProgressEvent> createProgressObservable(final GroupListItem formListItem, int position) {
        final View row = findRowByTag(position);
        BehaviorSubject<ProgressEvent> observable = BehaviorSubject.create();

        // Buffering keeps every event when the worker emits faster than the main thread drains
        // them.
        observable.onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ProgressEvent>() {
                    @Override
                    public void call(ProgressEvent progressEvent) {
                        switch (progressEvent.type) {
                        case 4:
                            formListItem.incrementProgress();
                            break;
                        case 6:
                            formListItem.setSubLabel(
                                    SpannedString.valueOf(Html.fromHtml(progressEvent.text)));
                            break;
                        case 7:
                            formListItem.setSubLabel(
                                    SpannedString.valueOf(Html.fromHtml(getString(progressEvent.value))));
                            break;

                        case 9:
                            formListItem.setDetailText(progressEvent.text);
                            break;
                        case 10:
                            formListItem.setDetailText(getString(progressEvent.value));
                            break;

                        case 11:
                            formListItem.setDetailTextHighlighted(progressEvent.text);
                            break;


                        case 5:
                            formListItem.setProgress(0);
                            break;

                        case 12:
                            formListItem.resetProgress();
                            formListItem.setDetailText(getString(ResourceIds.doneBackup, progressEvent.text));
                            break;

                        default:
                            break;
                        }

                        // The row may have been reused for another position, so look it up again
                        if (row != null) {
                            // Example: the row found for position 7 is later recycled with tag 12,
                            // so the list is searched again for 7. If 7 is now off-screen, nothing
                            // is rebound.
                            int rowPos = (int) row.getTag();
                            if (rowPos == position) {
                                formListItem.bindView(GroupBackupAct.this, row, null, null, null);
                                row.invalidate();
                            } else {
                                View moreSearch = findRowByTag(position);
                                if (moreSearch != null) {
                                    formListItem.bindView(GroupBackupAct.this, moreSearch, null, null, null);
                                    moreSearch.invalidate();
                                }
                            }
                        }
                    }
                });

        return observable;
    }

    /**
     * Scans only the currently visible children and returns the first whose tag equals tagValue,
     * or null if none matches. Each child's tag is unboxed as an int.
     */
    private View findRowByTag(int tagValue) {
        View row = null;
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = listView.getChildAt(i);
            Object tag = child.getTag();
            if ((int) tag == tagValue) {
                row = child;
                break;
            }
        }

        return row;
    }

    /**
     * onCreate requires a groupAccess extra, so the returned intent must carry it.
     */
    public static Intent createIntent(GroupContext groupContext) {
        return groupContext.newIntent(GroupBackupAct.class);
    }

    /**
     * Runs on the zip worker. Before the first form it increments the group's backup id and writes
     * the group metadata, so an empty list writes no metadata at all and reports 0 once the stream
     * closes. Each form gets its own progress subject. Example: for three keys where the second
     * returns code 2, the first form is written, the stream is closed and nulled, and the listener
     * gets 2 once.
     */
    private void zipItems(List<String> formGuids, ZipResultListener valueListener) {
        int count = formGuids.size();

        String password = GroupStore.getPassword(groupAccessContext.groupAccess);
        String groupName = GroupStore.getTitle(groupAccessContext.groupAccess);
        boolean first = true;
        boolean completed = false;
        try {
            for (int i = 0; i < count; i++) {
                String formGuid = formGuids.get(i);

                if (first) {
                    // Incremented once per run, before any form is written, so a run that fails
                    // later has still used up a backup id.
                    String backupId = GroupStore.incrementBackupId(groupAccessContext.groupAccess);
                    String groupVarsJson = GroupVarsManager.INSTANCE.encodeGroupVars(groupAccessContext.groupAccess, backupId);
                    GroupBackupHelper.writeGroupMetadata(zipStream, GroupBackupHelper.buildGroupMetadata(
                            groupName,
                            password,
                            groupAccessContext.groupAccess.guid,
                            groupVarsJson));
                    first = false;
                }

                GroupListItem formListItem = adapter.findItem(formGuid);
                // This adapter index is what rows are tagged with, and it lets progress find the
                // on-screen row.
                int position = adapter.indexOf(formListItem);
                BehaviorSubject<ProgressEvent> observable = createProgressObservable(formListItem, position);

                int errorCode = GroupBackupHelper.backupGroup(new GroupContext(groupAccessContext.getActivity(), groupAccessContext.groupAccess),
                        zipStream,
                        formGuid,
                        observable);

                // Completing the subject ends its main-thread subscription after the events
                // already buffered are delivered.
                observable.onCompleted();
                if (errorCode > 0) {
                    if (zipStream != null) {
                        try {
                            zipStream.close();
                            zipStream = null;
                        } catch (IOException e) {
                            // do nothing
                        }
                    }
                    // The early return skips setting completed, and because zipStream is now null
                    // the finally block does nothing.
                    valueListener.onZipResult(errorCode);
                    return;
                }
            }
            // Reached only when the loop ends without an error return or an exception. An
            // exception from a helper leaves completed false, so the listener is not called.
            completed = true;
        } finally {
            // Success is reported only if every form was written and the stream closes. If close
            // throws, the listener is never called.
            if (zipStream != null) {
                try {
                    zipStream.close();
                    if (completed) {
                        valueListener.onZipResult(0);
                    }
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }
}
