/*
 * Lists the six menu contexts, each with a single-bit mask that MenuAction group ids are tested
 * against. buildItems assembles a context's default menu from every action whose group id has this
 * bit, while fromJson and parseItems build a custom menu from JSON objects naming an action and
 * its command array. MenuEntry pairs the chosen action with its command groups.
 */
package com.garvalio.commands;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.data.GroupContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum MenuType {

    LIST_STANDARD(1,"STD List Menu"),
    FORM_STANDARD(2,"STD Form Menu"),
    LIST_RUNTIME(4,"List Menu"),
    FORM_RUNTIME(8,"Form Menu"),
    LIST_TABLE_RUNTIME(0x10,"List Table Menu"),
    LIST_PROCESS(0x20,"List Process");

    private final String title;

    public static class MenuEntry {
        private final MenuAction menuItem;
        private final List<CommandGroup> commands;

        public MenuEntry(MenuAction item, List<CommandGroup> commandGroups) {
            menuItem = item;
            commands = commandGroups;
        }

        public List<CommandGroup> getCommands() {
            return commands;
        }

        public MenuAction getMenuItem() {
            return menuItem;
        }
    }

    private MenuType(int mask, String title) {
        this.mask = mask;
        this.title = title;
    }

    /**
     * Distinct single bits from 1 to 0x20, so one OR-ed group id can name several types.
     */
    public final int mask;


    /**
     * Null, empty or malformed text gives null.
     */
    public static List<MenuEntry> fromJson(GroupContext context, final String customMenuString) {
        if(!TextUtils.isEmpty(customMenuString)) {
            try {
                JSONArray jsonArray = new JSONArray(customMenuString);
                return parseItems(context, jsonArray);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * An element needs a menuItem string and a command array. An unknown or empty name makes
     * fromString return null and the element is skipped, and a JSONException skips only that
     * element. The list is created lazily, so the result is null rather than empty when nothing
     * parses; "ADD_ENTRY" yields ADD_ENTRY_RUNTIME.
     */
    public static List<MenuEntry> parseItems(GroupContext context, JSONArray jsonArray) {
        List<MenuEntry> items = null;
        if(jsonArray != null) {
            final int nbItems = jsonArray.length();
            for (int i = 0; i < nbItems; i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    final MenuAction action = MenuAction.fromString(object.getString("menuItem"),null);
                    if (action != null) {
                        final JSONArray commandArray = object.getJSONArray("command");
                        final List<CommandGroup> commands = CommandFactory.parseCommandArray(context,commandArray);
                        if(items == null) items = new ArrayList<>();
                        items.add(new MenuEntry(action, commands));
                    }
                } catch (JSONException ignored) {
                    // silent
                }
            }
        }
        return items;
    }


    /**
     * Same fallback as MenuAction.fromString, without its aliases.
     */
    public static MenuType fromName(final String name, MenuType defaultType) {
        try {
            return TextUtils.isEmpty(name) ? defaultType : MenuType.valueOf(name);
        } catch (IllegalArgumentException ignored) {
        }
        return defaultType;
    }

    /**
     * Actions come in declaration order. No group id has bit 0x20, so LIST_PROCESS yields an empty
     * list. Example: FORM_RUNTIME (8) keeps SAVE (10) but not PICK_LAYOUT (2).
     */
    public List<MenuEntry> buildItems(GroupContext c, HashMap<String, String> connectionMap) {
        ArrayList<MenuEntry> items = new ArrayList<>();
        for(MenuAction m : MenuAction.values()) {
            if(matchesMask(m.groupId)) {
                items.add(new MenuEntry(m,m.buildCommandsFor(c, connectionMap, this == LIST_PROCESS)));
            }
        }
        return items;
    }

    /**
     * The Context is not used; the fixed title given to the constructor is returned.
     */
    public String getTitle(Context c) {
        return title;
    }

    public boolean matchesMask(int typeMask) {
        return (typeMask & mask) == mask;
    }
}
