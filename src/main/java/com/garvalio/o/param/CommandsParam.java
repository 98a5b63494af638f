/*
 * Wraps a JSON object holding a group of commands as a Param, and supplies static helpers that act
 * on the "commands" sub-object of a saved param JSON. Each helper reads that sub-object and passes
 * it to LinkUtils for one job: running it locally, running it against a remote group and data
 * record, printing it into a text listing, or relinking connections while validating. The instance
 * side serializes the object under "commands", compares and hashes it by its JSON hash, and builds
 * the single row shown in the parameter picker. That row's title and label switch to an error
 * style while no commands are set.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.text.SpannedString;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandsParam extends Param {

    /**
     * Null means no commands are chosen yet; buildTitle, populateListItem and makeListBoxItem then
     * show the error title and the empty-state label resource.
     */
    JSONObject commands;

    /**
     * populateList passes this to fillItems as the items provider for the single commands row.
     */
    private static final CommandGroup.ItemsProvider<CommandsParam> itemsProvider = null;

    public CommandsParam(boolean enabled, JSONObject commands) {
        super(CommandParam.COMMANDS, enabled);
        this.commands = commands;
    }

    /**
     * Does nothing when json is null or has no "commands" object; parentKey is passed on unchanged
     * to LinkUtils.runCommands.
     */
    public static void runCommands(GroupAccess groupAccess, JSONObject json, String parentKey) {
        if (json != null) {
            JSONObject subCommandsJson = json.optJSONObject("commands");
            if (subCommandsJson != null) {
                LinkUtils.runCommands(groupAccess, subCommandsJson, parentKey);
            }
        }
    }

    /**
     * Uses the same lookup as runCommands, but the commands go through LinkUtils.runRemoteCommands
     * against the given target group and data GUIDs instead of a local GroupAccess.
     */
    public static void applyCommands(JSONObject json, String targetGroupGuid, String targetDataGuid) {
        if (json != null) {
            JSONObject subCommandsJson = json.optJSONObject("commands");
            if (subCommandsJson != null) {
                LinkUtils.runRemoteCommands(subCommandsJson, targetGroupGuid, targetDataGuid);
            }
        }
    }

    /**
     * lineBuilder carries the caller's partly built line, and the command type is appended to it.
     * It is written as its own line only when a "command" array follows, so nested commands print
     * below it, indented four more spaces. Without an array the text stays in lineBuilder for the
     * caller to write.
     */
    public static void writeCommands(Context context, GroupAccess groupAccess, FileOutputStream os, int indent, StringBuilder lineBuilder, List<String> problems, JSONObject json)
            throws IOException {
        if (json != null) {
            lineBuilder.append(" COMMAND ").append(json.optString("type"));
            JSONObject jsonCommands = json.optJSONObject("commands");
            if (jsonCommands != null) {
                JSONArray jsonArray = jsonCommands.optJSONArray("command");
                if (jsonArray != null) {
                    // Writing and clearing the header first keeps its text from being merged into
                    // the first nested command line.
                    if (lineBuilder.length() > 0) {
                        SailUtils.writeIndentedLine(os, indent, lineBuilder.toString());
                        lineBuilder.setLength(0);
                    }
                    LinkUtils.printMenuCommands(context, groupAccess, os, indent + 4, problems, jsonArray);
                }
            }
        }
    }

    /**
     * Shows exactly one row: the current selection when it is a CommandsParam, else a disabled
     * placeholder with null commands, which renders with the error title.
     */
    public static void populateList(final ParamContext context, final Param forSelection, CommandParam type,
                                    ParamListView listView) {
        // Commands custom
        List<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();

        CommandsParam commandsParam = forSelection instanceof CommandsParam ?
                (CommandsParam) forSelection : new CommandsParam(false, null);
        items.add(commandsParam.makeListBoxItem(context.getContext(), true));
        listView.fillItems(items, noParam, ListBoxContent.SelectionClearMode.CLEARS, itemsProvider);
    }

    /**
     * Returns false when there is no "commands" object to relink. Otherwise it returns the result
     * of LinkUtils.relinkConnections, which receives warnings and neededForms to work with.
     */
    public static boolean validateCommands(final GroupAccess groupAccess, JSONObject json, ArrayList<String> warnings,
                                           final LinkUtils.FormResolver neededForms, String parentKey) {
        if (json != null) {
            JSONObject jsonCommands = json.optJSONObject("commands");
            if (jsonCommands != null) {
                return LinkUtils.relinkConnections(groupAccess, parentKey, jsonCommands, warnings, neededForms);
            }
        }
        return false;
    }

    /**
     * The "type" must equal CommandParam.COMMANDS and a "commands" object must exist; getString
     * and getJSONObject throw JSONException when either key is missing.
     */
    public static CommandsParam fromJson(JSONObject json, boolean enabled)
            throws JSONException {
        final String typeName = json.getString("type");
        if (!typeName.equals(CommandParam.COMMANDS.toString())) {
            throw new JSONException("CommandsParam: Type not correct " + typeName);
        }
        return new CommandsParam(enabled,
                json.getJSONObject("commands"));
    }

    private SpannedString buildTitle(Context context) {
        // Commands present gives the plain "edit" text; none gives the "select" text in error
        // style.
        if (commands != null)
            return new SpannedString(context.getString(ResourceIds.selectEditCommandsTextValue));
        else
            return SpannableTextKt.errorSpanned(context.getString(ResourceIds.selectCommandsTextValue));
    }

    /**
     * Updates an existing row in place, using the same title and label choice that makeListBoxItem
     * uses for a new row.
     */
    public void populateListItem(Context context, ListBoxObjectItem<CommandsParam> i) {
        i.setLabel(buildTitle(context));
        i.setIndent(getLabelRes(commands == null));
    }

    /***************************************************************************
     *
     * Overrides of Base Class
     *
     ***************************************************************************/

    @Override
    public JSONObject toJson()
            throws JSONException {
        JSONObject json = toJsonBase();
        // With commands null, JSONObject.put removes the key, so the output has no "commands"
        // entry and fromJson throws when reading it back.
        json.put("commands", commands);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Commands are compared by the hash of their JSON content
        return (o instanceof CommandsParam) && (SailUtils.hashJsonObject(((CommandsParam) o).getCommands())
                == SailUtils.hashJsonObject(commands));
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the base hash with the hash of the JSON content using the usual 31 multiplier.
        result = 31 * result + SailUtils.hashJsonObject(commands);
        return result;
    }

    @Override
    public ListBoxObjectItem<CommandsParam> makeListBoxItem(Context context, boolean enabled) {
        return makeCustomItem(this, enabled, buildTitle(context),
                getLabelRes(commands == null), ResourceIds.COMMANDS_help);
    }

    /***************************************************************************
     *
     * Getters/Setters
     *
     ***************************************************************************/

    public JSONObject getCommands() {
        return commands;
    }

    public String getCommandsString() {
        // Returns null, not the text "null", when no commands are set, so callers can tell an
        // absent value from an empty one.
        return commands != null ? commands.toString() : null;
    }

    /**
     * A null or empty string clears commands to null. Text that fails to parse also leaves
     * commands null instead of throwing, so callers must check getCommands afterwards to see
     * whether the text was accepted.
     */
    public void setCommandsJson(String commandsString) {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(commandsString)) {
            try {
                jsonObject = new JSONObject(commandsString);
            } catch (JSONException ignored) {
            }
        }
        commands = jsonObject;
    }
}
