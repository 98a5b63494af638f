/*
 * Lists the processes of one form and returns the chosen one's key in "layoutGuid", with
 * "executeProcess" saying whether to run it or open it for editing. onCreate adds a name entry
 * unless pickOnly is set, then loadProcesses fetches the list in the background. When the list is
 * empty, a screen that is not pickOnly seeds the form's processes and fetches again, while a
 * pickOnly screen shows a message and closes. Rows are added on the UI thread, each reaching its
 * ProcessingRecord through its ListRow tag. Entering a new name creates a process and returns its
 * guid for editing.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.ListItem;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.records.ProcessingRecord;
import com.garvalio.views.HelpEntryLayout;
import com.garvalio.views.ListItemView;
import com.garvalio.views.ListRow;
import com.garvalio.views.TitleBarView;

import java.util.List;

public class SaveLoadProcessAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener {

    private boolean pickOnly;

    private String formGuid;

    private GroupContext helper;

    private LinearLayout processListLayout;

    private HelpEntryLayout processNameField;
    
    /**
     * Field initializers run at construction, before onCreate; both listeners recover the record
     * through the view's ListRow tag and that row's own tag.
     */
    private ListItem editButton = new ListItem(DrawableIds.ic_edit, ListItem.Anchor.CENTER, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ProcessingRecord record = (ProcessingRecord)((ListRow)view.getTag()).getTag();
            // The edit icon returns the process without running it.
            finishWithLayout(record.getName(), false);
        }});
    
    private View.OnClickListener runClickListener  = new View.OnClickListener() { 
        @Override
        public void onClick(View view) {
            ProcessingRecord record = (ProcessingRecord)((ListRow)view.getTag()).getTag();
            // Tapping the row returns the process and asks for it to be run.
            finishWithLayout(record.getName(), true);
        }};

    private void loadFormLayout() {
        // Seeds the form's processes, passing the form title looked up from formGuid.
        ProcessTable.addFormProcesses(helper, FormStore.getTitleBySyncId(helper.groupAccess, formGuid), formGuid);
    }

    private void addProcessItem(ProcessingRecord process) {
        // The row's visible text is the process guid, while the listeners return record.getName()
        // as layoutGuid.
        ListRow row = new ListRow(ListRow.RowStyle.STANDARD, null, 0,
                new SpannableString(process.getGuid()), null, ListRow.NO_PRIMARY_ICON, ListRow.NO_EXTRA_ICON,
                editButton,
                runClickListener, false, process,null);
        
        ListItemView view = new ListItemView(this, row.getLayoutRes());
        view.bindRow(row, runClickListener, null, null, null);
        row.setView(view);
        view.setOnClickListener(runClickListener);
        // Set as the tag so the click listeners can reach the row and, from it, the
        // ProcessingRecord.
        view.setTag(row);
        processListLayout.addView(view);
    }

    private void showProcesses(final List<ProcessingRecord> processList) {
        // Rows are added through runOnUiThread, whichever thread delivers the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ProcessingRecord process : processList) {
                    addProcessItem(process);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_CANCELED with no extras.
        cancelAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.pick_add_layout);
        Intent intent = getIntent();
        helper = new GroupContext(this, intent);

        formGuid = intent.getStringExtra("formGuid");
        pickOnly = intent.getBooleanExtra("pickOnly", false);
        
        processListLayout = (LinearLayout) findViewById(ViewIds.linearLayout);

        TextView text = (TextView) findViewById(ViewIds.name);
        text.setText(FormStore.getTitleBySyncId(helper.groupAccess, formGuid));
        
        text = (TextView)findViewById(ViewIds.label);
        text.setText(ResourceIds.form_name);
        
        setupTitleBar();

        // In pickOnly mode there is no name field, so processNameField stays null and
        // saveNewProcess does nothing.
        if (! pickOnly) {
            processNameField = new HelpEntryLayout(this, 
                    null, 
                    ResourceIds.saveProcessesTextHint, 
                    ResourceIds.saveProcessesText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveNewProcess();
                        }
                    });
            processListLayout.addView(processNameField);
        }
        loadProcesses();
    }
    
    private void finishWithLayout(String layoutGuid, boolean execute) {
        Intent intent = getIntent();
        // Extras go on the launching intent, so any other extras it carried come back too.
        intent.putExtra("layoutGuid", layoutGuid);
        intent.putExtra("executeProcess", execute);
        setResult(RESULT_OK, intent);
        finish();
    }
    

    
    private void loadProcesses() {
        ProcessTable.getProcessesInBackground(helper.groupAccess, formGuid, pickOnly, new ProcessTable.ProcessListListener() {
            @Override
            public void onLoaded(List<ProcessingRecord> list) {
                // Example: an empty list with pickOnly false seeds and reloads; with pickOnly true
                // the message is shown and the activity finishes without setting a result here.
                if (list.isEmpty()) {
                    if (! pickOnly) {
                        loadFormLayout();
                        // The second fetch uses getProcesses rather than the background variant,
                        // and its list is shown as it is, even if still empty.
                        ProcessTable.getProcesses(helper.groupAccess, formGuid, pickOnly, new ProcessTable.ProcessListListener() {
                            @Override
                            public void onLoaded(List<ProcessingRecord> list) {
                                showProcesses(list);
                            }
                        });
                    } else {
                        AlertAct.showMessage(SaveLoadProcessAct.this, 
                                ResourceIds.noListProcessesTitle, 
                                ResourceIds.noListProcessesMsg);
                        finish();
                    }
                } else {
                    showProcesses(list);
                }
            }
        });
    }

    /**
     * Makes the Intent that starts this activity.
     */
    public static Intent createIntent(GroupContext helper, String formGuid, boolean pickOnly) {
        Intent intent = helper.newIntent(SaveLoadProcessAct.class);
        intent.putExtra("formGuid", formGuid);
        intent.putExtra("pickOnly", pickOnly);
        return intent;
    }
    
    private void saveNewProcess() {
        if (processNameField != null) {
            String processName = processNameField.getEditTextValue();
            // An empty name shows a toast and leaves the screen open.
            if (!TextUtils.isEmpty(processName)) {
                // Editing is turned off before the background create so the same name cannot be
                // submitted twice; it is not turned back on, since success finishes the activity.
                processNameField.setEditEnabled(false);
                ProcessTable.createProcessInBackground(helper.groupAccess, formGuid, processName, false, new ProcessTable.ProcessCreatedListener() {
                    @Override
                    public void onCreated(long processId, final String guid) {
                        // The new process is returned for editing, not for running.
                        finishWithLayout(guid, false);
                    }
                });
            } else {
                ((ScannerView)getApplication()).showToast(ResourceIds.enterProcessName, Toast.LENGTH_SHORT);
            }
        }
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    private void setupTitleBar () {
        TitleBarView tbv = (TitleBarView) findViewById(ViewIds.titleBarView);
        tbv.setTitleResource(ResourceIds.saveLoadProcessTitle);
        tbv.setTitleIconId(DrawableIds.ic_process);
        tbv.setIcon1(DrawableIds.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndFinish();
            }
        });
    }

    @Override
    public void onLaidOut(PopupViewLayout layout) {
        // Ignore
    }
}
