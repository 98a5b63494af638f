/*
 * Lets the user build and reorder the list of command groups run by a form item, then hands the
 * list back to the caller. onCreate rebuilds existing groups from the incoming link JSON into an
 * ActionListAdapter and appends one more group, which onLVItemButton treats as the add row because
 * it is the adapter's last item. Each command step, reached through onStep or onItemUpdated, is
 * opened by CommandFactory.dispatchCommand with base request code 3 after the group is stored in
 * pendingItem, and onActivityResult later applies the returned data to that same group. Saving
 * first runs a completeness check chosen by ifTest, back navigation asks to save when the adapter
 * reports unfinished edits, and clearing can be confirmed through a separate alert.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.ActionListAdapter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuAction;
import com.garvalio.commands.MenuType;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.views.DraggingListView;

import java.util.ArrayList;

/**
 * Edits the list of commands attached to one form item. The result goes back under
 * "garvalio.link" as the adapter's JSON with the "command" key, a null link on clear, or
 * RESULT_CANCELED on cancel.
 */
public class ButtonCommandsAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener,
        CommandGroup.CommandListener, ActionListAdapter.ChangeListener {

    private String link;
    /**
     * Group whose command editor was opened most recently; onActivityResult applies results for
     * request codes 3 to 8 to it, so it must be set before each dispatch.
     */
    private CommandGroup pendingItem;
    private String formName;
    private String itemName;
    private String formDbName;
    private ArrayList<String> linkedForms;
    /**
     * True only when runMode is LIST_PROCESS; it is passed to every CommandGroup this activity
     * creates.
     */
    private boolean listProcessMode;
    private MenuType runMode;
    /**
     * When true, clearing first asks for confirmation through AlertAct with request code 2 instead
     * of returning the null link at once.
     */
    private boolean askDelete;
    private DraggingListView listView;
    private ActionListAdapter adapter;
    private GroupContext intentHelper;
    /**
     * Selects which check runs on save: the stop/continue check when true, otherwise the
     * save-command check.
     */
    private boolean ifTest;

    /**
     * Handed to dispatchCommand and also run after a successful applyResult, so the rows redraw
     * with the updated command.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.button_commands);
        Intent intent = getIntent();
        intentHelper = new GroupContext(this, intent);
        formName = intent.getStringExtra("formname");
        formDbName = intent.getStringExtra("formDbName");
        String fieldLabel = intent.getStringExtra("fieldLabel");
        itemName = intent.getStringExtra("item.name");
        askDelete = intent.getBooleanExtra("askDelete", false);
        linkedForms = intent.getStringArrayListExtra("garvalio.linked.forms");
        link = intent.getStringExtra("garvalio.link");

        // FORM_RUNTIME is passed as the fallback value when parsing the "menuGroup" name.
        runMode = MenuType.fromName(intent.getStringExtra("menuGroup"), MenuType.FORM_RUNTIME);
        listProcessMode = runMode == MenuType.LIST_PROCESS;
        ifTest = intent.getBooleanExtra("ifTest", false);

        listView = (DraggingListView) findViewById(ViewIds.listview);
        adapter = new ActionListAdapter(null);
        // Stored groups are loaded before the extra group is appended, so that extra group stays
        // the adapter's last item.
        adapter.loadFromJson(intentHelper, formDbName, formName, this, runMode, link);

        // Its boolean flag is true only when a non-empty link came in; groups appended later from
        // onLVItemButton always pass true.
        adapter.addItem(new CommandGroup(intentHelper, formDbName, formName, CommandGroup.NAME_KEY, listProcessMode,
                linkedForms, !TextUtils.isEmpty(link), CommandType.menuOptions(this, runMode), this));

        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);

        TextView ft = (TextView) findViewById(ViewIds.form_name_title);
        ft.setText(formName);
        // Without an item name, both the field title and its label are hidden, so fieldLabel is
        // ignored.
        if (TextUtils.isEmpty(itemName)) {
            findViewById(ViewIds.field_name_title).setVisibility(View.GONE);
            findViewById(ViewIds.fieldNameLabel).setVisibility(View.GONE);
        } else {
            ft = (TextView) findViewById(ViewIds.field_name_title);
            ft.setText(itemName);
            if (!TextUtils.isEmpty(fieldLabel)) {
                ((TextView) findViewById(ViewIds.fieldNameLabel)).setText(fieldLabel);
            }
        }
    }

    /**
     * Back closes any open popup first; only when none was closed and no save prompt was started
     * does the activity cancel.
     */
    @Override
    public void onBackPressed() {
        PopupViewLayout pvLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        if (pvLayout.dismissAll()) {
            return;
        }
        if (confirmDiscard()) {
            return;
        }
        cancel();
    }

    public void onTitlebarOnBack(View v) {
        if (confirmDiscard()) {
            return;
        }
        cancel();
    }

    /**
     * Each check returns false when it has shown a dialog, and that dialog's buttons then decide
     * whether the activity finishes.
     */
    public void onTitlebarActionClick(View v) {
        if (ifTest) {
            if (checkStopContinueCommands()) {
                finishWithLink();
            }
        } else {
            if (checkSaveCommands()) {
                finishWithLink();
            }
        }
    }

    /**
     * The result clears the link by putting a null "garvalio.link" on the launching intent, either
     * now or after the code-2 confirmation.
     */
    public void onTitlebarOnClear(View v) {
        if (askDelete) {
            Intent intent = new Intent(this, AlertAct.class);
            intent.putExtra("title", getString(ResourceIds.deleteProcess));
            intent.putExtra("message", getString(ResourceIds.deleteProcessMsg, itemName));
            startActivityForResult(intent, 2);
        } else {
            setResult(Activity.RESULT_OK, getIntent().putExtra("garvalio.link", (String) null));
            finish();
        }
    }

    /**
     * Codes 3 to 8 come from dispatchCommand's base code 3, so subtracting 3 gives the offset 0 to
     * 5 for applyResult; for example, code 5 gives offset 2. Code 1 is the answer to the
     * save/ignore prompt and code 2 is the answer to the delete confirmation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (resultCode == Activity.RESULT_OK
                        && CommandFactory.applyResult(intentHelper, pendingItem, requestCode - 3, data)) {
                    refreshRunnable.run();
                }
                break;
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        finishWithLink();
                        break;
                    case Activity.RESULT_CANCELED:
                        cancel();
                        break;
                }
                break;
            case 2:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setResult(Activity.RESULT_OK, getIntent().putExtra("garvalio.link", (String) null));
                        finish();
                        break;
                    // A cancelled delete confirmation leaves the editor open with the list
                    // unchanged.
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    /**
     * Redraws the list for every step; the command editor opens only when the step is not skipped.
     */
    @Override
    public void onStep(CommandGroup item, int commandIndex, boolean skipIt) {
        ButtonCommandsAct.this.adapter.notifyChanged();
        listView.invalidate();
        if (!skipIt)
            showItemPopup(item, commandIndex, refreshRunnable);
    }

    private void showItemPopup(CommandGroup item, int commandIndex, Runnable refreshRunnable) {
        pendingItem = item;
        CommandFactory.dispatchCommand(intentHelper, item, commandIndex, 3, formName,
                formDbName, refreshRunnable, null);
    }

    /**
     * A drag move only needs a relayout; any other update opens the editor, with the row position
     * passed as the command index.
     */
    @Override
    public void onItemUpdated(ActionListAdapter adapter, CommandGroup k, int pos, boolean isMove) {
        listView.requestLayout();
        if (!isMove) {
            showItemPopup(k, pos, refreshRunnable);
        }
    }

    @Override
    public boolean onItemSelected(ActionListAdapter adapter, CommandGroup k, boolean moving, Object v) {
        return true;
    }

    // Only one goto (kind 1) and one return (kind 2) command are allowed
    @Override
    public boolean onConfirm(CommandGroup k, boolean moving, Object v) {
        // Only the kind of a CommandType choice is checked; a repeated kind 1 or 2 is rejected
        // with an alert, and repeats of other kinds are accepted.
        if (v instanceof CommandType) {
            int type = ((CommandType) v).uniqueKind();
            if (adapter.hasLinkOfType(k, type)) {
                if (type == 1) {
                    Intent intent = AlertAct.createIntent(ButtonCommandsAct.this, "Not Allowed",
                            "You can only have 1 goto value", AlertAct.CancelType.NONE);
                    startActivity(intent);
                    return false;
                } else if (type == 2) {
                    Intent intent = AlertAct.createIntent(ButtonCommandsAct.this, "Not Allowed",
                            "You can only have 1 return value", AlertAct.CancelType.NONE);
                    startActivity(intent);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onLaidOut(PopupViewLayout pvLayout) {
    }

    /**
     * The row's tag holds its CommandGroup, and only the adapter's last group acts as the add row.
     * The two checks on it are separate, so a single tap can both append a new trailing group and
     * unlock a read-only one. Tapping any other row removes it.
     */
    public void onLVItemButton(View v) {
        CommandGroup k = (CommandGroup) v.getTag();
        if (adapter.getLast() == k) {
            // Adding
            if (k.isRootActive()) {
                adapter.addItem(new CommandGroup(intentHelper, formDbName, formName, CommandGroup.NAME_KEY,
                        listProcessMode, linkedForms, true, CommandType.menuOptions(this, runMode), this));
                listView.flingUp();
            }
            if (k.isReadOnly()) {
                k.setReadOnly(false);
                listView.flingUp();
                adapter.notifyChanged();
            }
        } else {
            // Removing
            adapter.removeItem(k);
        }
    }

    /**
     * listItemUuid is stored as "item.name" and shown as the field title; tag becomes the field
     * label; runMode is a name string that onCreate parses back into a MenuType.
     */
    public static Intent buildIntent(GroupContext context, String link, String formDbName, String formName,
            String listItemUuid, String runMode, boolean ifTest, String tag, boolean askDelete) {
        Intent intent = context.newIntent(ButtonCommandsAct.class);
        intent.putExtra("garvalio.link", link);
        intent.putExtra("formname", formName);
        intent.putExtra("item.name", listItemUuid);
        intent.putExtra("formDbName", formDbName);
        intent.putExtra("fieldLabel", tag);
        intent.putExtra("menuGroup", runMode);
        intent.putExtra("askDelete", askDelete);
        intent.putExtra("ifTest", ifTest);
        return intent;
    }

    /**
     * The JSON is written onto the launching intent itself, and that intent is returned as the
     * result.
     */
    private void finishWithLink() {
        setResult(Activity.RESULT_OK, this.getIntent().putExtra("garvalio.link", getLinkValue()));
        finish();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private String getLinkValue() {
        return adapter.toJsonString("command");
    }

    /**
     * Returns true when it has started the save/ignore prompt (request code 1), so callers must
     * stop; the answer then finishes or cancels in onActivityResult.
     */
    private boolean confirmDiscard() {
        if (!adapter.isComplete()) {
            AlertAct.showSaveIgnore(ButtonCommandsAct.this, ResourceIds.saveChanges, ResourceIds.yourDataChanged,
                    1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enforced only in LIST_PROCESS mode with at least one row; every other case passes. Rows are
     * scanned from last to first, and the first root command that is one of the listed save,
     * delete, email or run-list-process kinds passes at once. For example, with three rows whose
     * last is REPLACE_RECORD, the loop stops at i = 2. If no row matches, the dialog is shown and
     * false is returned.
     */
    private boolean checkSaveCommands() {
        if (runMode == MenuType.LIST_PROCESS) {
            int size = adapter.getCount();
            if (size > 0) {
                CommandType type;
                CommandGroup k;
                for (int i = (size - 1); i >= 0; --i) {
                    k = (CommandGroup) adapter.getItem(i);
                    type = k.getRootCmd();
                    if (type == CommandType.SAVE_AS_NEW || type == CommandType.SAVE_RECORD
                            || type == CommandType.REPLACE_RECORD || type == CommandType.DELETE_RECORD
                            || type == CommandType.DELETE_NO_UPDATES
                            || type == CommandType.SEND_EMAIL_STARTING_GARVALIO_ACTIVITY
                            || type == CommandType.SEND_EMAIL_DIRECT
                            || type == CommandType.RUN_LIST_PROCESS) {
                        return true;
                    }
                }
                YesNoDialog dialog = new YesNoDialog(this);
                dialog.setTitleRes(ResourceIds.noSaveError);
                dialog.setMessageRes(ResourceIds.noSaveMessage);
                dialog.setCancelTextRes(ResourceIds.Ignore);
                dialog.setOkTextRes(ResourceIds.addSave);
                dialog.setResultListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int which) {
                        // -1 appends a REPLACE_RECORD group and leaves the editor open so the user
                        // can save again; 0 returns the list as it is.
                        switch (which) {
                            case -1:
                                replaceRecord();
                                break;
                            case 0:
                                finishWithLink();
                                break;
                        }
                    }
                });
                dialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * The new group's key map holds only formDbName; it is added after the current last group,
     * then the list scrolls and redraws.
     */
    private void replaceRecord() {
        CommandGroup item = CommandType.REPLACE_RECORD.createGroup(intentHelper, formDbName, formName, linkedForms,
                MenuAction.singleKeyMap(formDbName), listProcessMode, this, runMode);
        adapter.addItem(item);
        listView.flingUp();
        adapter.notifyChanged();
    }

    /**
     * Runs in every mode. It passes when any row's root command is STOP or CONTINUE, or when the
     * list is empty; otherwise the dialog adds one of the two, and neither choice finishes the
     * activity.
     */
    private boolean checkStopContinueCommands() {
        int size = adapter.getCount();
        if (size > 0) {
            CommandGroup k;
            for (int i = (size - 1); i >= 0; --i) {
                k = (CommandGroup) adapter.getItem(i);
                CommandType type = k.getRootCmd();
                if (type == CommandType.STOP || type == CommandType.CONTINUE) {
                    return true;
                }
            }
            YesNoDialog dialog = new YesNoDialog(this);
            dialog.setTitleRes(ResourceIds.noStopContinueError);
            dialog.setMessageRes(ResourceIds.noStopContinueMessage);
            dialog.setOkTextRes(ResourceIds.addStop);
            dialog.setCancelTextRes(ResourceIds.addContinue);
            dialog.setResultListener(new YesNoDialog.ResultListener() {
                @Override
                public void onResult(int which) {
                    switch (which) {
                        case -1:
                            addStop();
                            break;
                        case 0:
                            addContinue();
                            break;
                    }
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    private void addContinue() {
        CommandGroup item = CommandType.CONTINUE.createGroup(intentHelper, formDbName, formName, linkedForms,
                MenuAction.singleKeyMap(formDbName), listProcessMode, this, runMode);
        adapter.addItem(item);
        listView.flingUp();
        adapter.notifyChanged();
    }

    private void addStop() {
        CommandGroup item = CommandType.STOP.createGroup(intentHelper, formDbName, formName, linkedForms,
                MenuAction.singleKeyMap(formDbName), listProcessMode, this, runMode);
        adapter.addItem(item);
        listView.flingUp();
        adapter.notifyChanged();
    }
}
