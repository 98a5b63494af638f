/*
 * Keeps an ordered list of CommandGroup rows for a DraggingListView, filling it from JSON
 * "command" or "connection" arrays and writing groups back out as JSON keyed by a source name.
 * Rows come from loadFromJson, loadConnectionsFromJson or loadConnections, are rearranged by the
 * drag callbacks moveBefore and moveAfter, and are added or removed through addItem, addNewItem
 * and removeItem, which notify the one registered DataSetObserver. Groups report back through the
 * CommandListener callbacks: onConfirm asks the ChangeListener for a verdict, while onStep
 * refreshes the list and then informs it. The number of groups from the last load is kept so
 * isComplete can tell whether the list still matches what was loaded.
 */
package com.garvalio.adapters;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garvalio.R;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuType;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.ConnectionType;
import com.garvalio.views.CommandView;
import com.garvalio.views.DraggingListView;
import com.garvalio.views.DraggingListViewItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionListAdapter implements DraggingListView.DragListAdapter, CommandGroup.CommandListener {

    /**
     * Display order of the rows; getView, the drag moves and the JSON writers all follow this
     * order.
     */
    private ArrayList<CommandGroup> items2 = new ArrayList<>();
    private ChangeListener listener;
    /**
     * Only one observer is kept; registering another replaces it, and unregistering clears it
     * whatever argument is passed.
     */
    private DataSetObserver observer;
    /**
     * Number of groups read by the most recent load call, not the current list size; isComplete
     * compares it with the count of active groups.
     */
    private int items;

    public ActionListAdapter(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Appends one CommandGroup per entry of the "command" array without clearing earlier rows and
     * without notifying the observer. If an entry fails to parse, the groups added before it stay
     * and items keeps its previous value. The boolean passed after NAME_KEY is true only for
     * LIST_PROCESS menus.
     */
    private void loadCommands(GroupContext con, String commandSetName, String oldCommandSetName, CommandGroup.CommandListener updateListener, MenuType type, JSONObject json) {

        if (json != null) {
            try {

                JSONArray array = json.getJSONArray("command");
                int nArray = array.length();

                for (int i = 0; i < nArray; i++) {

                    json = array.getJSONObject(i);
                    CommandGroup item = new CommandGroup(con, commandSetName, oldCommandSetName, CommandGroup.NAME_KEY, type == MenuType.LIST_PROCESS, CommandGroup.NAMES, true, CommandType.fromMenuType(con.context, type), updateListener);
                    item.fillInSections(con, json);
                    this.items2.add(item);
                }

                items = nArray;

            } catch (JSONException e) {
                //ignore
            }
        }
    }

    /**
     * Groups that are not root-active, that throw, or that serialize to null are left out. With
     * three groups of which one is active, the result is an object with the single key source
     * holding a one-element array; with no usable group the result is null rather than an empty
     * object.
     */
    public static JSONObject toJsonActive(String source, ArrayList<CommandGroup> items) {

        JSONArray array = new JSONArray();
        JSONObject json;

        for (CommandGroup item : items) {

            try {
                if (item.isRootActive()) {
                    json = item.toJsonState();
                    if (json != null)
                        array.put(json);
                }
            } catch (JSONException e) {
                //ignore and do not copy
            }
        }

        int nArray = array.length();
        if (nArray > 0) {

            json = new JSONObject();

            try {
                json.put(source, array);
                return json;
            } catch (JSONException e) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Same shape as toJsonActive, but every group is included and each is serialized with
     * toJsonCommands instead of toJsonState.
     */
    public static JSONObject toJsonAll(String source, ArrayList<CommandGroup> items) {

        JSONArray array = new JSONArray();
        JSONObject json;

        for (CommandGroup item : items) {

            try {
                json = item.toJsonCommands();
                if (json != null)
                    array.put(json);
            } catch (JSONException e) {
                //ignore and do not copy
            }
        }

        int nArray = array.length();
        if (nArray > 0) {

            json = new JSONObject();

            try {
                json.put(source, array);
                return json;
            } catch (JSONException e) {
                //ignore
            }
        }
        return null;
    }

    private int countActive() {

        int countActive = 0;
        for (CommandGroup item : items2) {
            if (item.isRootActive())
                countActive++;
        }
        return countActive;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public boolean isEmpty() {
        return items2.size() == 0;
    }

    @Override
    public boolean onConfirm(CommandGroup entry, boolean changed, Object item) {

        if (listener != null) {
            return listener.onItemSelected(this, entry, changed, item);
        } else {
            return true;
        }
    }

    /**
     * Removes the first argument and reinserts it directly after the second, using the second's
     * index after the removal. For [A, B, C], moveAfter(A, C) gives [B, C, A]. If the second is
     * not in the list, indexOf gives -1 and the first goes to the front. The observer is not
     * notified here.
     */
    @Override
    public void moveAfter(Object afterThis, Object toMove) {
        items2.remove(afterThis);
        int index = items2.indexOf(toMove);
        items2.add(index + 1, (CommandGroup) afterThis);
    }

    @Override
    public void moveBefore(Object beforeThis, Object toMove) {
        items2.remove(beforeThis);
        int index = items2.indexOf(toMove);
        items2.add(index, (CommandGroup) beforeThis);
    }

    /**
     * Null, empty or malformed JSON leaves the list as it is; source is passed on as the old
     * command set name.
     */
    public void loadFromJson(GroupContext con, String commandSet, String source, CommandGroup.CommandListener updateListener, MenuType type, String json) {

        if (!TextUtils.isEmpty(json)) {

            try {

                JSONObject jsonObject = new JSONObject(json);
                loadCommands(con, commandSet, source, updateListener, type, jsonObject);

            } catch (JSONException ignore) {

            }
        }
    }

    public void addItem(CommandGroup item) {
        items2.add(item);
        if (observer != null)
            observer.onChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return items2.size();
    }

    @Override
    public Object getItem(int postition) {
        return items2.get(postition);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The inflated layout's root is cast to DraggingListViewItem, so the row layout must have that
     * view as its root.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CommandGroup item = items2.get(i);
        CommandView commandView = null;

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.list_command_item_select, null);
            commandView = (CommandView) view.findViewById(R.id.commandView);

        } else {

            commandView = (CommandView) view.findViewById(R.id.commandView);
        }

        commandView.setVisibility(View.VISIBLE);
        view.setTag(item);
        // The value returned by bindData decides whether the row button sits at the right or the
        // left edge.
        boolean updateRight = commandView.bindData(item);
        DraggingListViewItem dragView = (DraggingListViewItem) view;
        // Rows of stopped groups cannot be dragged.
        dragView.setMoveable(!item.isStopped());
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.list_view_button);
        imageButton.setTag(item);
        // Reset on every bind because the row view may be recycled from another position.
        imageButton.setSelected(false);
        imageButton.setPressed(false);

        // A fresh LayoutParams on each bind drops any alignment rule left over from a recycled
        // row.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.CENTER_VERTICAL);

        if (updateRight) {
            rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        imageButton.setLayoutParams(rp);

        // Only the last row offers the add button, and only for a group that is not stopped and is
        // either active or read-only; every other row gets the delete button.
        if (i == (items2.size() - 1)) {

            if (!item.isStopped() && (item.isRootActive() || item.isReadOnly())) {
                imageButton.setImageResource(R.drawable.add_sm);
                imageButton.setVisibility(View.VISIBLE);
            } else {
                imageButton.setVisibility(View.INVISIBLE);
            }
        } else {
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setImageResource(R.drawable.delete_sm);
        }

        view.requestLayout();
        return view;
    }

    public void loadConnectionsFromJson(GroupContext con, String commandSet, String source, List<String> connectionNames, CommandGroup.CommandListener updateListener, MenuType type, int connectionType, String json) {

        if (!TextUtils.isEmpty(json)) {

            try {

                JSONObject jsonObject = new JSONObject(json);
                loadConnections(con, commandSet, source, connectionNames, updateListener, type, connectionType, jsonObject);

            } catch (JSONException ignore) {

            }
        }
    }

    /**
     * Works like loadCommands but reads the "connection" array, builds groups with forConnection
     * and the given connection names, and fills each through loadParams with the default root and
     * title.
     */
    public void loadConnections(GroupContext con, String commandSet, String source, List<String> connectionNames, CommandGroup.CommandListener updateListener, MenuType type, int connectionType, JSONObject json) {

        if (json != null) {
            try {

                JSONArray array = json.getJSONArray("connection");
                int nArray = array.length();
                for (int i = 0; i < nArray; i++) {

                    json = array.getJSONObject(i);
                    CommandGroup item = new CommandGroup(con, commandSet, source, CommandGroup.NAME_KEY, false, connectionNames, true, CommandType.forConnection(con.context, connectionType), updateListener);
                    item.loadParams(con, CommandGroup.DEFAULT_ROOT, CommandGroup.DEFAULT_TITLE, json);

                    this.items2.add(item);
                }

                items = nArray;

            } catch (JSONException e) {
                //ignore
            }
        }
    }

    /**
     * Compares by identity, so an equal but different group does not count.
     */
    public boolean contains(CommandGroup item) {
        for (CommandGroup find : items2) {

            if (find == item)
                return true;
        }
        return false;
    }

    /**
     * Only codes 1 and 2 are looked for; returns true when any other group's root command has that
     * code, skipping the given item and groups with no root command.
     */
    public boolean hasLinkOfType(CommandGroup item, int connectionType) {
        if (connectionType != 1 && connectionType != 2) {
            return false;
        }

        CommandType check;

        for (CommandGroup find : items2) {

            if (item == find)
                continue;

            check = find.getRootCmd();

            if (check != null) {

                if (check.getCode() == connectionType)
                    return true;
            }
        }
        return false;
    }

    /**
     * Starts with add and edit allowed and lets each group's connection type narrow them; groups
     * without a connection type are skipped, and backAllowed is always passed as true. With
     * nullAllowed true and one group whose type is required, the call becomes
     * combineRequirements(true, false, true, true, addAllowed).
     */
    public int computeRequirements(boolean nullAllowed, boolean addAllowed) {

        boolean add = true;
        boolean edit = true;
        boolean backAllowed = true;
        ConnectionType type;

        if (items2 != null) {

            for (CommandGroup item : items2) {

                type = item.getRootCmd().getConnectionType();
                if (type == null)
                    continue;

                if (type.isRequired())
                    nullAllowed = false;

                if (type.forbidsEdit())
                    edit = false;

                if (type.forbidsAdd())
                    add = false;
            }
        }
        return CommandType.combineRequirements(add, nullAllowed, edit, backAllowed, addAllowed);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observer = null;
    }

    @Override
    public void finishDrag() {

    }

    /**
     * The list is refreshed before the listener is told, and mode and checked arrive in its
     * position and moved arguments.
     */
    @Override
    public void onStep(CommandGroup entry, int mode, boolean checked) {

        notifyChanged();
        if (listener != null) {
            listener.onItemUpdated(this, entry, mode, checked);
        }
    }

    public void notifyChanged() {
        if (observer != null)
            observer.onChanged();
    }

    public JSONObject toJson(String source) {
        return toJsonActive(source, items2);
    }

    public CommandGroup getLast() {
        return items2.size() > 0 ? items2.get(items2.size() - 1 ) : null;
    }

    public String toJsonString(String source) {

        JSONObject json = toJson(source);
        return json != null ? json.toString() : null;
    }

    /**
     * With JSON, the groups it describes are appended first and the new group goes after them; the
     * boolean passed after NAMES is true only when JSON was given.
     */
    public void addNewItem(GroupContext con, CommandGroup.CommandListener listener, JSONObject json, String commandSet, String source, MenuType type) {

        if (json != null)
            loadCommands(con, commandSet, source, listener, type, json);

        CommandGroup group = new CommandGroup(con, commandSet, source, CommandGroup.NAME_KEY, type == MenuType.LIST_PROCESS, CommandGroup.NAMES, json != null, CommandType.fromMenuType(con.context, type), listener);
        addItem(group);
    }

    /**
     * Removes by equals and notifies the observer even when nothing was removed.
     */
    public void removeItem(CommandGroup item) {
        items2.remove(item);
        if (observer != null)
            observer.onChanged();
    }

    /**
     * True only when the active count equals the count from the last load and every group reports
     * unchanged. After loading three groups, deactivating one makes the count 2 against 3, so the
     * result is false.
     */
    public boolean isComplete() {

        if (items != countActive())
            return false;

        for (CommandGroup item : items2) {
            if (!item.isUnchanged())
                return false;
        }
        return true;
    }

    /**
     * Callbacks from the adapter to its owner; the result of onItemSelected is what onConfirm
     * returns.
     */
    public interface ChangeListener {
        boolean onItemSelected(ActionListAdapter parent, CommandGroup command, boolean confirmed, Object item);

        void onItemUpdated(ActionListAdapter parent, CommandGroup command, int position, boolean moved);
    }
}
