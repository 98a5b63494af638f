/*
 * Turns JSON of the form {"command": [{"cmd": name, "values": [...]}, ...]} into CommandGroup
 * lists. It also draws short previews of such lists and builds the CommandGroup editors that form,
 * remote-match and report settings bind to a CommandView. Parsing is lenient: bad JSON yields null
 * and groups that cannot be built are dropped. Activity results and menu items for a group are
 * dispatched by request code or by trying handlers in a fixed order.
 */
package com.garvalio.commands;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds2;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.Param;
import com.garvalio.o.param.ParamContext;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.views.CommandView;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandFactory {
    /**
     * Each row is inflated without attaching and then added, so the layout parameters come from
     * the group.
     */
    private static void addTextRow(LayoutInflater inflater, ViewGroup group, String s) {
        TextView tv = (TextView) inflater.inflate(ViewIds2.command_textview, group, false);
        tv.setText(s);
        group.addView(tv);
    }

    /**
     * Handlers are tried in fixed order and the first that returns true ends the dispatch. Each
     * one gets i plus its position, so with i = 10 openMenuCommands sees 10, openMath 11, and so on
     * up to openSendReport at 15.
     */
    public static void dispatchCommand(GroupContext context, CommandGroup command, int itemId, int i, String fieldName, String fieldValue, Runnable reset, HashMap<String, String> addKeys) {
        int startIndex = 0;
        if (command.openMenuCommands(context, itemId, i + startIndex++, fieldName, fieldValue, addKeys)) {
            // handled
        } else if (command.openMath(context, itemId, i + startIndex++)) {
            // handled
        } else if (command.openButtonCommands(context, itemId, i + startIndex++)) {
            // handled
        } else if (command.openAlertBuilder(context, itemId, i + startIndex++)) {
            // handled
        } else if (command.openRingtonePicker(context, itemId, i + startIndex++)) {
            // handled
        } else if (command.openSendReport(context, itemId, i + startIndex++)) {
            // handled
        }
    }

    /**
     * Clears the item container and attaches the click listener before filling it. A list with 5
     * commands shows the first 3 command names followed by one ellipsis row. A null object, or one
     * that parses to no commands, shows a single "no commands" text, which is greyed when the
     * container is disabled.
     */
    public static void fillCommandView(GroupContext context, int listId, int itemId, JSONObject commandObj, View.OnClickListener listener) {
        Activity activity = context.getActivity();
        View entry = activity.findViewById(listId);
        ViewGroup view = (ViewGroup) entry.findViewById(itemId);
        view.removeAllViews();
        view.setOnClickListener(listener);
        LayoutInflater inflater = LayoutInflater.from(context.getActivity());
        if (commandObj != null) {
            List<CommandGroup> list = parseCommandObject(context, commandObj);
            int size = list != null ? list.size() : 0;
            if (size > 0) {
                for (int i = 0; i < Math.min(3, size); i++) {
                    CommandGroup command = list.get(i);
                    addTextRow(inflater, view, command.getRootCmd().getDisplayName(context.getActivity()));
                }
                if (size > 3) {
                    View extra = inflater.inflate(ViewIds2.ellipsis_textview, view, false);
                    view.addView(extra);
                }
                return;
            }
        }
        TextView tv = (TextView) inflater.inflate(ViewIds2.ellipsis_textview, view, false);
        tv.setText(ResourceIds.propNoCommands);
        if (!view.isEnabled()) {
            tv.setTextColor(context.context.getResources().getColor(ColorIds.grey));
        }
        view.addView(tv);

    }

    /**
     * Returns null for an empty string or invalid JSON; otherwise it returns whatever
     * parseCommandObject gives.
     */
    public static List<CommandGroup> parseCommands(GroupContext context, String string) {
        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jObj = new JSONObject(string);
                return parseCommandObject(context, jObj);
            } catch (JSONException e) {
                Log.d("SF", "JSONException " + e.getMessage());
            }

        }
        return null;
    }


    /**
     * The list is created when the first element is read, so a null or empty array yields null.
     * Groups that fromJson rejects are left out, so three entries with the middle one invalid give
     * two groups. A JSONException stops the loop and returns the groups read so far.
     */
    public static List<CommandGroup> parseCommandArray(GroupContext context, JSONArray array) {
        JSONObject command;
        List<CommandGroup> list = null;
        if (array != null) {
            try {
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    command = array.getJSONObject(i);
                    if (list == null)
                        list = new ArrayList<>();
                    CommandGroup group = CommandFactory.fromJson(context,command,true);
                    if (group != null)
                        list.add(group);
                }
            } catch (JSONException e) {
                Log.d("SF", "JSONException " + e.getMessage());
            }
        }
        return list;

    }

    /**
     * A missing or non-array "command" key makes optJSONArray return null, and so the result is
     * null.
     */
    public static List<CommandGroup> parseCommandObject(GroupContext context, JSONObject jObj) {
        if (jObj != null) {
            JSONArray array = jObj.optJSONArray("command");
            return parseCommandArray(context, array);
        }
        return null;

    }

    /**
     * An unknown "cmd" name yields null. For a type with parameters, "values" must hold exactly
     * one object per parameter, in order. Each object is passed to its parameter to fill the
     * group. A length mismatch, a missing "values" key or a non-object entry yields null. A type
     * without parameters ignores "values".
     */
    public static CommandGroup fromJson(GroupContext context, JSONObject jObj, boolean editable) {
        CommandGroup group = null;
        try {
            String name = jObj.getString("cmd");
            CommandType command = CommandType.findByName(name, null);
            if (command != null) {
                // The type is prepared before any group is built for it.
                command.prepare();
                group = new CommandGroup(context,command);
                CommandParam[] params = command.getParams();
                if (params != null) {
                    JSONArray values = jObj.getJSONArray("values");
                    int count = values.length();
                    if (count == params.length) {
                        for (int i = 0; i < count; i++) {
                            CommandParam param = params[i];
                            jObj = values.getJSONObject(i);
                            param.execute(group,jObj,editable);
                        }
                    } else {
                        group = null;
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("SF", "CommandGroup.fromJSON JSONException " + e.getMessage());
            group = null;
        }
        return group;
    }

    /**
     * Request codes 0 to 5 each route the returned intent to a different handler on the group,
     * after which the group restarts. CommandExecuter.showAlert uses code 3, which is handled here
     * by onAlertResult. Any other code returns false and leaves the group untouched.
     */
    public static boolean applyResult(GroupContext context, CommandGroup command, int requestCode, Intent data) {
        switch (requestCode) {
            case 0: {
                command.onLinkTextResult(data);
                break;
            }
            case 1: {
                command.onMathResult(context.context, data);
                break;
            }
            case 2: {
                command.onLinkResult(context.context,data);
                break;
            }
            case 3: {
                command.onAlertResult(context.context,data);
                break;
            }
            case 4: {
                command.onRingtoneResult(context.context,data);
                break;
            }
            case 5: {
                command.onParamResult(context.context,data);
                break;
            }
            default: {
                return false;
            }
        }
        command.restart(context);
        return true;
    }

    /**
     * Invalid JSON yields null. LinkUtils.relinkObject may rewrite paths in the object relative to
     * dirPath. When it reports a change, the rewritten JSON goes to propJson before parsing, so
     * the caller can store it.
     */
    public static List<CommandGroup> loadCommands(GroupContext context, String dirPath, String jsonString, StringConsumer propJson) {
        JSONObject commandObj;
        try {
            commandObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.d("SF", "JSONException " + e.getMessage());
            return null;
        }
        ArrayList<String> messages = new ArrayList<>();
        boolean changed = LinkUtils.relinkObject(context.groupAccess, dirPath, commandObj, messages, FormStore.getNameResolver());
        if (changed) {
            propJson.accept(commandObj.toString());
        }
        return CommandFactory.parseCommandObject(context, commandObj);
    }

    /**
     * The editor offers exactly three command types to choose from: PUT_VALUE, GET_VALUE and
     * CL_GET_VALUE. Saved parameters are loaded only when propJson is given, and the group is then
     * bound to the parent view.
     */
    public static CommandGroup createFormCommand(GroupContext context, String name, String paramName, List<String> appDbPath, CommandView parent, CommandGroup.CommandListener listener, JSONObject propJson) {
        CommandGroup command = null;
        ArrayList<CommandType> commands = new ArrayList<>();
        commands.add(CommandType.PUT_VALUE);
        commands.add(CommandType.GET_VALUE);
        commands.add(CommandType.CL_GET_VALUE);
        command = new CommandGroup(context, name, paramName, CommandGroup.NAME_KEY, false, appDbPath, false, CommandType.buildChoices(context.context, commands,false),listener);
        if (propJson != null) {
            command.loadParams(context,CommandGroup.DEFAULT_ROOT,CommandGroup.DEFAULT_TITLE,propJson);
        }
        parent.bindData(command);
        return command;
    }

    /**
     * createGroup always returns a group, so the default REMOTE_MATCH group is built only when
     * propJson is null. In that case form items are loaded into picker slot 1. Each time an
     * adapter or recycler arrives, it is set there and the view is rebound. The fillItems callback
     * does nothing.
     */
    public static CommandGroup createRemoteMatch(GroupContext context, String name, List<String> appDbPath, CommandView parent, String paramName, CommandGroup.CommandListener listener, JSONObject propJson) {
        CommandGroup group = null;
        if (propJson != null) {
            CommandType command = CommandType.REMOTE_MATCH;
            String propName = null;
            group = createGroup(context, name, appDbPath, listener, command, paramName, propName, propJson);
        }
        if (group == null) {
            group = new CommandGroup(context, appDbPath, CommandType.REMOTE_MATCH, CommandGroup.TAG_NAME, CommandGroup.NAME_KEY, listener);
            CommandGroup finalGroup = group;
            ListLoaders.loadFormItems(new ParamContext(context,group), CommandParam.FORM_FIELD1, true, name, paramName, new Param.ParamListView<Param>() {
                @Override
                public void fillItems(List<ListBoxObjectItem<Param>> items, Param next, ListBoxContent.SelectionClearMode clear, CommandGroup.ItemsProvider<Param> provider) {

                }

                @Override
                public void setAdapter(ListAdapter adapter) {
                    finalGroup.setPickerAdapter(1, adapter, false);
                    parent.bindData(finalGroup);
                }

                @Override
                public void setRecycler(ListBoxRecyclerAdapter adapter) {
                    finalGroup.setPickerRecycler(1, adapter, false);
                    parent.bindData(finalGroup);
                }
            });
        }

        return group;
    }

    /**
     * The default listener accepts every confirmation and rebinds the view after each step.
     */
    public static CommandGroup createCommand(GroupContext context, String name, List<String> appDbPath, CommandView parent, CommandType command, String paramName, String propName, JSONObject propJson) {
        return createCommandWithListener(context,name,appDbPath,parent,command,paramName,propName,propJson,new CommandGroup.CommandListener() {
            @Override
            public boolean onConfirm(CommandGroup command, boolean status, Object data) {
                return true;
            }

            @Override
            public void onStep(CommandGroup command, int savingIndex, boolean back) {
                parent.bindData(command);
            }
        });
    }

    /**
     * Without saved JSON the group starts empty. When both paramName and propName are given, slot
     * 1 is preset to that form field, and a button command is started at slot 2 with the field's
     * database name.
     */
    public static CommandGroup createCommandWithListener(GroupContext context, String name, List<String> appDbPath, CommandView parent, CommandType command, String paramName, String propName, JSONObject propJson,CommandGroup.CommandListener listener) {
        CommandGroup group = null;
        if (propJson != null) {
            group = createGroup(context, name, appDbPath, listener, command, null, paramName, propJson);
        }
        if (group == null) {
            group = new CommandGroup(context, appDbPath, command, CommandGroup.TAG_NAME,CommandGroup.NAME_KEY, listener);
            if (!TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(propName)) {
                FormParam item = new FormParam(CommandParam.FORM_FIELD1, false, paramName, propName);
                group.setSingleItem(context.context, 1, item);
                group.startButtonCommand(context, 2, item.getDbName(), true);
            }
        }
        parent.bindData(group);
        return group;
    }

    /**
     * Builds the group and then loads its parameters from the JSON; it never returns null.
     */
    public static CommandGroup createGroup(GroupContext context, String name, List<String> appDbPath, CommandGroup.CommandListener listener, CommandType command, String paramName, String propName, JSONObject propJson) {
        CommandGroup group;
        group = new CommandGroup(context, appDbPath, command,name,paramName,listener);
        group.loadParams(context,command,propName,propJson);
        return group;
    }
    /**
     * The group starts as a SEL_REPORT editor. If propJson parses into a group whose form slot 0
     * holds an item, that group's commands and the item's database name are copied in before
     * binding.
     */
    public static CommandGroup createReportCommand(GroupContext context, CommandView parent, JSONObject propJson, CommandGroup.CommandListener listener) {
        CommandType command = CommandType.SEL_REPORT;
        CommandGroup group = new CommandGroup(context, CommandGroup.NAMES, command, CommandGroup.TAG_NAME, CommandGroup.NAME_KEY, listener);
        if (propJson != null) {
            CommandGroup cGroup = fromJson(context, propJson, true);
            if (cGroup != null) {
                FormParam item = cGroup.getFormAt(0);
                if (item != null) {
                    group.addParams(context, command, cGroup.getCommands(), item.getDbName());
                }
            }
        }
        parent.bindData(group);
        return group;
    }

    /**
     * Receives the command JSON text after loadCommands has rewritten its links.
     */
    public interface StringConsumer {
        void accept(String propJson);
    }
}
