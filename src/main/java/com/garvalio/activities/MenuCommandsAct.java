/*
 * Edits the list of commands attached to each menu action that is available in one menu group,
 * showing one command panel per action in a scrolling list. Saved commands arrive as a JSON array
 * in the "garvalio.link" extra, and each entry is matched to its action through its "menuItem"
 * string. Editing a command records it in pendingCommand and opens a dialog through
 * CommandFactory. Dialog results on request codes 2 to 7 are applied back to that command, and its
 * panel is then redrawn. Saving collects the JSON of every panel into a new array, tags each entry
 * with its action and returns it under the same extra with a "changed" flag; clearing returns null
 * instead.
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
import com.garvalio.adapters.MenuListAdapter;
import com.garvalio.adapters.ActionListAdapter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuAction;
import com.garvalio.commands.MenuType;
import com.garvalio.common.ParcelableStringMap;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupContext;
import com.garvalio.views.ScrollingCommandsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for the commands attached to each menu action of one form. It reads the saved commands as
 * a JSON array from "garvalio.link" and returns the edited array under the same extra.
 */
public class MenuCommandsAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener, ActionListAdapter.ChangeListener
{
    private ScrollingCommandsView commandsView;
    private MenuListAdapter adapter;
    private GroupContext dataHelper;
    private String link;
    private String formName, formDbName;
    private MenuType menuGroup;
    /**
     * Command whose dialog is open, set by startCommandDialog and read by refreshRunnable and
     * onActivityResult; only one pending command is tracked at a time.
     */
    private CommandGroup pendingCommand;
    /**
     * Unpacked from the "local_remote" extra and left null when that extra is absent; it is only
     * passed on to MenuAction.buildCommands when default commands are seeded.
     */
    private HashMap<String, String> localRemote;

    /**
     * Given to CommandFactory as its callback and also run directly after a dialog result is
     * applied; it redraws whichever panel currently holds pendingCommand and does nothing if that
     * command has since been removed.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ActionListAdapter panel = findCommandPanel(pendingCommand);
            if (panel != null)
                panel.notifyChanged();
        }
    };

    /**
     * Chooses between three ways to fill the panel: load the saved entry, seed default commands
     * when there was no saved array at all, or add one blank menu command when an array exists but
     * has no entry for this action. For example, an empty link seeds defaults, while a link of
     * "[]" gives every action one blank command.
     */
    private ActionListAdapter buildCommandPanel(JSONObject json, boolean emptyFragmentMode, MenuAction menuAction, HashMap<String, String> localRemoteMap)
    {
        ActionListAdapter panel = new ActionListAdapter(this);
        if (json != null)
            panel.addNewItem(dataHelper, panel, json, formDbName, formName, menuGroup);
        else if (emptyFragmentMode)
        {
            for (CommandGroup command : menuAction.buildCommands(dataHelper, formDbName, formName, CommandGroup.NAMES, localRemoteMap, panel, menuGroup))
                panel.addItem(command);
        }
        else
            panel.addItem(MenuAction.createMenuCommand(dataHelper, formDbName, formName, CommandGroup.NAMES, panel, menuGroup));
        return panel;
    }

    private void finishCancelled()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void startCommandDialog(CommandGroup command, int fieldNameRequestType)
    {
        pendingCommand = command;
        // fieldNameRequestType is the elementNameKey passed in by onItemUpdated.
        CommandFactory.dispatchCommand(dataHelper, command, fieldNameRequestType, 2, formName, formDbName, refreshRunnable, null);
    }

    /**
     * Linear scan that returns the first entry whose "menuItem" resolves to the action, so a
     * duplicate later entry is ignored. Entries that are not objects or that lack "menuItem" throw
     * and are skipped. A null array or no match returns null.
     */
    private JSONObject findSavedCommand(JSONArray actions, MenuAction action)
    {
        if (actions != null)
        {
            int i, l = actions.length();
            for (i = 0; i < l; i++)
            {
                try
                {
                    JSONObject json = actions.getJSONObject(i);
                    if (MenuAction.fromString(json.getString("menuItem"), null) == action)
                        return json;
                }
                catch (JSONException ignored)
                {
                }
            }
        }
        return null;
    }

    /**
     * Asks each row's panel whether it holds the command and returns the first that does, or null.
     */
    private ActionListAdapter findCommandPanel(CommandGroup commandGroup)
    {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            MenuListAdapter.MenuItem item = adapter.getItem(i);
            if (item.getContent().contains(commandGroup))
                return item.getContent();
        }
        return null;
    }

    /**
     * Rows are written in adapter order, and a panel whose toJson returns null is left out. The
     * added "menuItem" uses the action's toString, which is the form that findSavedCommand reads
     * back through MenuAction.fromString.
     */
    private String serializeCommands()
    {
        int i, count = adapter.getCount();
        JSONArray items = new JSONArray();
        for (i = 0; i < count; i++)
        {
            MenuListAdapter.MenuItem menuItem = adapter.getItem(i);
            JSONObject item = menuItem.getContent().toJson("command");
            if (item != null)
            {
                try
                {
                    item.put("menuItem", menuItem.getInfo().toString());
                }
                catch (JSONException ignored)
                {
                }
                items.put(item);
            }
        }
        return items.toString();
    }

    /**
     * Returns true when the save/ignore prompt was shown, so the caller must not finish. The
     * prompt's answer arrives in onActivityResult as request code 1.
     */
    private boolean confirmDiscardChanges()
    {
        if (!adapter.areAllReady())
        {
            AlertAct.showSaveIgnore(this, ResourceIds.saveChanges, ResourceIds.yourDataChanged, 1, true);
            return true;
        }
        return false;
    }

    private void finishWithResult()
    {
        // Reuses the incoming intent, so extras such as "formname" go back to the caller
        // unchanged.
        Intent data = getIntent();
        data.putExtra("garvalio.link", serializeCommands());

        // "changed" is simply the inverse of areAllReady, the same test that decides whether the
        // discard prompt appears.
        data.putExtra("changed", !adapter.areAllReady());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onItemUpdated(ActionListAdapter panel, CommandGroup command, int elementNameKey, boolean isRootLoading)
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // When isRootLoading is true the list is refreshed without opening a dialog.
        if (!isRootLoading)
            startCommandDialog(command, elementNameKey);
        // Asks the scrolling view to re-measure after its content changed.
        commandsView.requestLayout();
    }

    @Override
    public boolean onItemSelected(ActionListAdapter panel, CommandGroup root, boolean isMultiSelect, Object selection)
    {
        // Returning false rejects the selection. Only link types 1 and 2 are limited; any other
        // type, or a selection that is not a CommandType, is accepted.
        if (selection instanceof CommandType)
        {
            int linkID = ((CommandType) selection).getLinkType();
            if (panel.hasLinkOfType(root, linkID))
            {
                if (linkID == 1)
                {
                    startActivity(AlertAct.createIntent(MenuCommandsAct.this, "Not Allowed", "You can only have 1 goto value", AlertAct.CancelType.NONE));
                    return false;
                }
                if (linkID == 2)
                {
                    startActivity(AlertAct.createIntent(MenuCommandsAct.this, "Not Allowed", "You can only have 1 return value", AlertAct.CancelType.NONE));
                    return false;
                }
            }
            // only 1 goto, 1 returned per panel
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Answer to the save/ignore prompt: OK saves and returns, canceled discards, and any
            // other code leaves the editor open.
            case 1:
            {
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        finishWithResult();
                        break;

                    case Activity.RESULT_CANCELED:
                        finishCancelled();
                        break;
                }
            }
            break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Maps request codes 2 to 7 onto indexes 0 to 5, so code 5 becomes 3. The
                    // panel is only redrawn when applyResult reports that something was applied.
                    if (CommandFactory.applyResult(dataHelper, pendingCommand, requestCode - 2, data))
                        refreshRunnable.run();
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        PopupViewLayout popupViewLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        // The first back press only closes open popups. The unsaved-changes check runs only when
        // none were open.
        if (!popupViewLayout.dismissAll())
            if (!confirmDiscardChanges())
                finishCancelled();
    }

    @SuppressWarnings({"MagicConstant", "unchecked"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.menu_commands);

        Intent intent = getIntent();
        // GroupContext is built from the intent, so it can see whatever extras the caller
        // supplied.
        dataHelper= new GroupContext(this, intent);

        formName = intent.getStringExtra("formname");
        formDbName = intent.getStringExtra("formDbName");

        ParcelableStringMap pareable = intent.getParcelableExtra("local_remote");
        if (pareable != null)
            localRemote = pareable.getMap();

        String groupName = intent.getStringExtra("menuGroup");
        // A missing or unknown group name falls back to FORM_RUNTIME, and the prompt is then
        // prefixed with "DEFAULT".
        menuGroup = MenuType.fromName(groupName, null);
        if (menuGroup == null)
        {
            menuGroup = MenuType.FORM_RUNTIME;
            ((TextView) findViewById(ViewIds.form_name_prompt)).setText("DEFAULT " + menuGroup.getTitle(this) + " for:");
        }
        else
            ((TextView) findViewById(ViewIds.form_name_prompt)).setText(menuGroup.getTitle(this) + " for:");
        if (!TextUtils.isEmpty(formName))
            ((TextView) findViewById(ViewIds.form_name_title)).setText(formName);

        link = intent.getStringExtra("garvalio.link");

        commandsView = (ScrollingCommandsView) findViewById(ViewIds.commandsView);

        JSONArray actionsJson = null;
        List<MenuListAdapter.MenuItem> items = new ArrayList<>();
        // A link that fails to parse leaves actionsJson null, which is then treated like no saved
        // commands, so default commands are seeded.
        if (!TextUtils.isEmpty(link))
        {
            try
            {
                actionsJson = new JSONArray(link);
            }
            catch (JSONException ignored)
            {
            }
        }
        // Rows follow the declaration order of MenuAction, and actions not available in menuGroup
        // get no row.
        for (MenuAction action : MenuAction.values())
        {
            if (action.isAvailableIn(menuGroup))
            {
                JSONObject json = findSavedCommand(actionsJson, action);
                items.add(new MenuListAdapter.MenuItem(action, buildCommandPanel(json, actionsJson == null, action, localRemote)));
            }
        }

        adapter = new MenuListAdapter(items);
        commandsView.setAdapter(adapter);
    }

    @Override
    public void onLaidOut(PopupViewLayout popupViewLayout)
    {
    }

    public void onLVItemButton(View view)
    {
        // The button's tag holds its CommandGroup.
        CommandGroup commandGroup = (CommandGroup) view.getTag();
        ActionListAdapter panel = findCommandPanel(commandGroup);
        if (panel != null)
        {
            // On a panel's last command the button adds or unlocks: it appends a new default
            // command when the root is active and clears read-only when it is set, and both can
            // happen on one press. On any other command it removes that command.
            if (panel.getLast() == commandGroup)
            {
                if (commandGroup.isRootActive())
                {
                    // The boolean argument passed to the new command is true only for the
                    // LIST_PROCESS group.
                    panel.addItem(new CommandGroup(dataHelper, formDbName, formName, CommandGroup.NAME_KEY, menuGroup == MenuType.LIST_PROCESS, CommandGroup.NAMES, true, CommandType.getDefaultType(this, menuGroup), panel));
                    adapter.notifyDataSetChanged();
                }
                if (commandGroup.isReadOnly())
                {
                    commandGroup.setReadOnly(false);
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                panel.removeItem(commandGroup);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void onTitlebarActionClick(View view)
    {
        // Saves without any confirmation.
        finishWithResult();
    }

    public void onTitlebarOnBack(View view)
    {
        if (!confirmDiscardChanges())
            finishCancelled();
    }

    /**
     * Returns a null link with "changed" set to true and asks for no confirmation.
     */
    public void onTitlebarOnClear(View view)
    {
        Intent data = getIntent();
        data.putExtra("garvalio.link", (String) null);
        data.putExtra("changed", true);

        setResult(RESULT_OK, data);
        finish();
    }
}
