/*
 * Edits the connection commands of a form field in one of two modes, chosen by the
 * "com.garvalio.getRemote" extra. Remote mode hides the list and edits one command in a
 * CommandView, starting from the first element of the link's "connection" array and applying
 * results to remoteItem. List mode loads connections into an ActionListAdapter plus a trailing add
 * row whose offered command types come from a requirement mask derived from the entry format;
 * there, pendingItem receives results for base request code 3. Both modes return a JSON object
 * with a "connection" array, and clearing returns a null link.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.ActionListAdapter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuType;
import com.garvalio.o.param.FormParam;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.views.CommandView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionValuesAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener,
        CommandGroup.CommandListener, ActionListAdapter.ChangeListener {

    /**
     * Forms that a FormParam choice must name; it is taken from the extra, or from listRemotes
     * when that extra is missing or empty, and it is reloaded each time a list row is added.
     */
    private List<String> linkedForms;
    private String link;
    private EntryFormat entryType;
    private String formName;
    private String formDbName;
    private boolean remoteMode;
    /**
     * Set only in remote mode; buildLinkValue and confirmDiscard read it only in that mode.
     */
    private CommandGroup remoteItem;
    private ListView listView;
    /**
     * Set only in list mode, so the list callbacks depend on remoteMode being false.
     */
    private ActionListAdapter adapter;
    private GroupContext context;
    private CommandGroup pendingItem;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.connection_values);
        final Intent intent = getIntent();
        context = new GroupContext(this, intent);
        // The extra must name an EntryFormat constant; Enum.valueOf throws otherwise, including
        // for null.
        entryType = EntryFormat.valueOf(intent.getStringExtra("com.garvalio.entryType"));
        formName = intent.getStringExtra("formname");
        formDbName = intent.getStringExtra("formDbName");
        remoteMode = intent.getBooleanExtra("com.garvalio.getRemote", false);
        ArrayList<String> rforms = intent.getStringArrayListExtra("garvalio.linked.forms");
        linkedForms = rforms;
        if (rforms == null || rforms.size() == 0) {
            linkedForms = FormManager.getInstance().listRemotes(context, formDbName);
        }

        TextView ft = (TextView) findViewById(ViewIds.field_name_title);
        ft.setText(intent.getStringExtra("item.name"));

        link = intent.getStringExtra("garvalio.link");

        final CommandView commandView = (CommandView) findViewById(ViewIds.commandView_getRemote);
        listView = (ListView) findViewById(ViewIds.listview);
        final HelpTextView connectionHelp = (HelpTextView) findViewById(ViewIds.connectionHelp);
        if (remoteMode) {
            connectionHelp.setText(ResourceIds.remoteFormField);
            connectionHelp.setHelpRes(ResourceIds.helpRemoteField);
        } else {
            connectionHelp.setText(ResourceIds.activeConnection);
            connectionHelp.setHelpRes(ResourceIds.helpConnection);
        }
        if (remoteMode) {
            listView.setVisibility(View.GONE);
            JSONObject command = null;
            // An empty link, unparseable JSON or a missing array leaves command null, because the
            // exception is swallowed before the assignment, so the remote item starts without
            // saved state.
            if (!TextUtils.isEmpty(link)) {
                try {
                    command = new JSONObject(link).getJSONArray("connection")
                            .getJSONObject(0);
                } catch (JSONException e) {
                }
            }
            CommandGroup.CommandListener listener = new CommandGroup.CommandListener() {

                @Override
                public void onStep(CommandGroup k, int commandIndex, boolean skipped) {
                    commandView.bindData(k);
                    if (!skipped) {
                        // Remote-mode commands use base request code 9. Codes 9, 10, 11 and 13 are
                        // applied to remoteItem at offset requestCode minus 9.
                        CommandFactory.dispatchCommand(context, k, commandIndex,
                                9, formName, formDbName,
                                null, null);
                    }
                }

                @Override
                public boolean onConfirm(CommandGroup k, boolean moving, Object v) {
                    return validateItem(k, v);
                }

            };
            remoteItem = CommandFactory.createFormCommand(context, CommandGroup.TAG_NAME, CommandGroup.TAG_NAME,
                    linkedForms, commandView, listener, command);
        } else {
            commandView.setVisibility(View.GONE);
            // All five flags are true while stored connections are loaded; the mask is then
            // recomputed from the loaded rows and the entry format to choose what the add row
            // offers.
            int requirements = CommandType.requirementMask(true, true, true, true, true);
            adapter = new ActionListAdapter(this);
            adapter.loadConnectionsFromJson(context, formDbName, formName, linkedForms, this, MenuType.FORM_RUNTIME,
                    requirements, link);

            // Uses the loaded rows plus whether the entry format is selectable and indexed; the
            // result feeds requirementOptions for the trailing group.
            requirements = adapter.computeRequirements(entryType.isSelectable(), entryType.isIndexed());
            adapter.addItem(new CommandGroup(context, formDbName, formName, CommandGroup.NAME_KEY,
                    false, linkedForms, !TextUtils.isEmpty(link),
                    CommandType.requirementOptions(this, requirements), this));
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
        }
    }

    @Override
    public void onBackPressed() {
        PopupViewLayout pvLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        if (pvLayout.dismissAll()) {
            return;
        }
        if (confirmDiscard()) {
            return;
        }
        finishCancel();
    }

    public void onTitlebarOnBack(View v) {
        if (confirmDiscard()) {
            return;
        }
        finishCancel();
    }

    public void onTitlebarActionClick(View v) {
        finishWithLink();
    }

    public void onTitlebarOnClear(View v) {
        setResult(Activity.RESULT_OK, this.getIntent().putExtra("garvalio.link", (String) null));
        finish();
    }

    /**
     * List-mode codes 3, 4, 5 and 7 map to offsets 0, 1, 2 and 4 on pendingItem and refresh the
     * list. Remote codes 9, 10, 11 and 13 map to the same offsets on remoteItem with no refresh;
     * for example, 13 minus 9 gives 4. Other codes, such as 6, 8 or 12, are ignored. Code 1
     * answers the save/ignore prompt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
            case 4:
            case 5:
            case 7:
                if (resultCode == Activity.RESULT_OK
                        && CommandFactory.applyResult(context, pendingItem, requestCode - 3, data)) {
                    refreshRunnable.run();
                }
                break;
            case 9:
            case 10:
            case 11:
            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    CommandFactory.applyResult(context, remoteItem, requestCode - 9, data);
                }
                break;
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        finishWithLink();
                        break;
                    case Activity.RESULT_CANCELED:
                        finishCancel();
                        break;
                }
                break;
        }
    }

    /**
     * Used only by list-mode groups; remote mode has its own listener built in onCreate.
     */
    @Override
    public void onStep(CommandGroup item, int commandIndex, boolean skipIt) {
        adapter.notifyChanged();
        listView.invalidate();
        if (!skipIt)
            showItemPopup(item, commandIndex);
    }

    /**
     * pendingItem must be set before dispatch so the matching onActivityResult applies results to
     * this group.
     */
    private void showItemPopup(CommandGroup item, int commandIndex) {
        pendingItem = item;
        CommandFactory.dispatchCommand(context, item, commandIndex, 3, formName,
                formDbName, refreshRunnable, null);
    }

    @Override
    public void onItemUpdated(ActionListAdapter adapter, CommandGroup k, int pos, boolean isMove) {
    }

    @Override
    public boolean onItemSelected(ActionListAdapter adapter, CommandGroup k, boolean moving, Object v) {
        return true;
    }

    @Override
    public boolean onConfirm(CommandGroup k, boolean moving, Object v) {
        return validateItem(k, v);
    }

    /**
     * On the last row, an active root appends a new group whose options are recomputed from the
     * current rows, with linkedForms reloaded first; a read-only last row is unlocked. Both checks
     * can apply in one tap, and each selects the last row. Any other row is removed.
     */
    public void onLVItemButton(View v) {
        CommandGroup k = (CommandGroup) v.getTag();
        if (adapter.getLast() == k) {
            // Adding
            if (k.isRootActive()) {
                int requirements = adapter.computeRequirements(entryType.isSelectable(), entryType.isIndexed());
                linkedForms = FormManager.getInstance().listRemotes(context, formDbName);
                adapter.addItem(new CommandGroup(context, formDbName, formName, CommandGroup.NAME_KEY, false, linkedForms, true,
                        CommandType.requirementOptions(this, requirements), this));
                listView.setSelection(adapter.getCount() - 1);
                adapter.notifyChanged();
            }
            if (k.isReadOnly()) {
                k.setReadOnly(false);
                listView.setSelection(adapter.getCount() - 1);
                adapter.notifyChanged();
            }
        } else {
            // Removing
            adapter.removeItem(k);
            adapter.notifyChanged();
        }
    }

    private void finishWithLink() {
        setResult(Activity.RESULT_OK, this.getIntent().putExtra("garvalio.link",
                buildLinkValue()));
        finish();
    }

    private void finishCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onLaidOut(PopupViewLayout pvLayout) {
    }

    /**
     * Remote mode wraps the single command state as {"connection":[state]} and returns null when
     * the state is null or JSON building fails; list mode serialises all rows under the
     * "connection" key.
     */
    private String buildLinkValue() {
        if (remoteMode) {
            try {
                JSONObject cmd = remoteItem.toJsonState();
                if (cmd != null) {
                    JSONArray arr = new JSONArray();
                    arr.put(cmd);
                    JSONObject link = new JSONObject();
                    link.put("connection", arr);
                    return link.toString();
                }
                return null;
            } catch (JSONException e) {
            }
            return null;
        } else {
            return adapter.toJsonString("connection");
        }
    }

    /**
     * Checks only FormParam values on an active root: the chosen db name must exactly equal one of
     * linkedForms. When linkedForms is null, every such choice fails with an alert. Any other
     * value passes.
     */
    private boolean validateItem(CommandGroup k, Object v) {
        if (v instanceof FormParam && k.isRootActive()) {
            String value = ((FormParam) v).getDbName();
            if (linkedForms != null) {
                for (String s : linkedForms) {
                    if (s.equals(value)) {
                        return true;
                    }
                }
            }
            Intent i = AlertAct.createIntent(this, getString(ResourceIds.invalidForm),
                    getString(ResourceIds.searchedFormsOnly),
                    AlertAct.CancelType.NONE);
            startActivity(i);
            return false;
        }
        return true;
    }

    /**
     * Remote mode tests remoteItem.isUnchanged and list mode tests adapter.isComplete; true means
     * the code-1 prompt was started and the caller must stop.
     */
    private boolean confirmDiscard() {
        boolean isComplete = remoteMode ? remoteItem.isUnchanged() : adapter.isComplete();
        if (!isComplete) {
            AlertAct.showSaveIgnore(
                    ConnectionValuesAct.this, ResourceIds.saveChanges, ResourceIds.yourDataChanged,
                    1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * remoteFormUuid becomes the starting link JSON, and getRemote selects remote mode.
     */
    public static Intent buildIntent(GroupContext context, String remoteFormUuid, String currentFormName,
                                     String formGuid, String formDbName, String itemName, String entryTypeValue,
                                     ArrayList<String> linkedForms, boolean getRemote) {
        Intent intent = context.newIntent(ConnectionValuesAct.class);
        intent.putExtra("garvalio.link", remoteFormUuid);
        intent.putExtra("formname", currentFormName);
        intent.putExtra("formguid", formGuid);
        intent.putExtra("formDbName", formDbName);
        intent.putExtra("item.name", itemName);
        intent.putExtra("com.garvalio.entryType", entryTypeValue);
        intent.putStringArrayListExtra("garvalio.linked.forms", linkedForms);
        intent.putExtra("com.garvalio.getRemote", getRemote);
        return intent;
    }

}
