/*
 * Static entry points that start the group-list loaders. Each one builds a task from its arguments
 * and starts it, so results arrive later through the callback rather than as a return value.
 * loadFormChoices alone runs on the shared ThreadManager and posts its result to the activity's UI
 * thread itself.
 */
package com.garvalio.grouplist;

import android.app.Activity;
import android.content.Context;

import com.garvalio.ResourceIds;
import com.garvalio.common.FormField;
import com.garvalio.common.ThreadManager;
import com.garvalio.commands.CommandParam;
import com.garvalio.o.param.Param;
import com.garvalio.o.param.ParamContext;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SysAccess;
import com.garvalio.database.FormItemsDao;

import java.util.ArrayList;
import java.util.List;

public class ListLoaders {

    /**
     * Keeps only read-only fields, and when readonly is true, only those that are also required;
     * e.g. with readonly true, a read-only optional field is dropped. Each field's state comes
     * from keys (NONE when keys is null), and the field is a favorite when its key equals
     * selectedKey.
     */
    public static void loadFormChoices(final Activity activity, final FormAccess formAccess, final List<String> keys, final boolean readonly, final boolean logicOn, final String selectedKey, final SelectAdapter.ResultCallback callback) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<GroupListItem> items = new ArrayList<>();
                List<FormField> forms = FormItemsDao.getItems(formAccess.groupAccess, formAccess.formAccess, false, logicOn);
                for (FormField field : forms) {
                    if (field.isReadOnly() && (!readonly || field.isRequired())) {
                        boolean favorite = field.getKey().equals(selectedKey);
                        items.add(new FormItem(activity, field, SelectState.stateFor(field.getKey(), keys), favorite));
                    }
                }
                // The adapter is built and delivered on the UI thread, with mode 0.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(new SelectAdapter(items), 0);
                    }
                });
            }
        });
    }

    public static void loadFormItems(ParamContext context, CommandParam resources, boolean multiSelect, String selected, String excluded, Param.ParamListView callback) {
        // Non-grouped variant: results reach callback.setAdapter as a SelectAdapter. The favorite
        // key, title and subtitle text, and parent name all come from the ParamContext.
        FormListLoadTask task = new FormListLoadTask(context.getSource(), context.getStrings(), resources, multiSelect, false, callback, selected, context.getDefaultName(), context.getString(ResourceIds.selectFormTextView), context.getString(ResourceIds.selectFormListValue), excluded, context.getDescription());
        task.execute(context.getContext());
    }

    public static void loadListItems(Context context, SysAccess dataSource, String filter, String excluded, List<String> strings, boolean checkFavorites, boolean showIcons, boolean useCursorIcon, ListLoadTask.ListLoadCallback callback) {
        ListLoadTask task = new ListLoadTask(dataSource, filter, callback, excluded, strings, checkFavorites, showIcons, useCursorIcon);
        task.execute(context);
    }

    /**
     * Same as loadFormItems except that grouped is true, so results reach setRecycler as a
     * GroupListAdapter.
     */
    public static void loadFavoriteItems(ParamContext context, CommandParam resources, boolean multiSelect, String selected, String excluded, Param.ParamListView callback) {
        FormListLoadTask task = new FormListLoadTask(context.getSource(), context.getStrings(), resources, multiSelect, true, callback, selected, context.getDefaultName(), context.getString(ResourceIds.selectFormTextView), context.getString(ResourceIds.selectFormListValue), excluded, context.getDescription());
        task.execute(context.getContext());
    }

    /**
     * Lists every group as a state; a selection marks its match ON and the others OFF, while null
     * leaves all of them NONE.
     */
    public static void loadStates(Context context, SysAccess dataSource, String selection, SelectAdapter.ResultCallback callback) {
        StateLoadTask task = new StateLoadTask(callback, dataSource, selection);
        task.execute(context);
    }

    /**
     * Lists the named forms of the context's group, all in the ON state.
     */
    public static void loadFormOptions(GroupContext formParam, SelectAdapter.ResultCallback callback) {
        ItemLoadTask task = new ItemLoadTask(formParam.groupAccess, formParam.getGroupName(), callback);
        task.execute(formParam.context);
    }

}
