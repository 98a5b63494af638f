/*
 * Represents a parameter that names a group variable through its equation string. fromJson and
 * toJson round-trip it, and equality compares equations only. loadGroupVariables builds the pick
 * list off the main thread with GroupVarLoadTask: doInBackground reads the group's global
 * variables, and onPostExecute hands the rows to the ParamListView. It also passes a provider that
 * rebuilds the same list on demand.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.os.AsyncTask;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupVarParam extends Param {

    private String equation;

    public GroupVarParam(CommandParam paramType, boolean simpleBinding, String equation) {
        super(paramType, simpleBinding);
        this.equation = equation;
    }

    public static void appendGroupVariable(FileOutputStream outfs, int oldFormat, StringBuilder paramText,
                                           List<String> errors, JSONObject json) {
        // Only the equation key is read for the description.
        paramText.append(" GROUP VARIABLE " + json.optString("equation"));
    }

    public static void loadGroupVariables(ParamContext pContext,
                                          Param parent, CommandParam parentType,
                                          ParamListView callback) {
        GroupVarLoadTask task = new GroupVarLoadTask(pContext.getSource(), callback);
        // The Context is passed as the task's single argument, and doInBackground casts objects[0]
        // back to it.
        task.execute(pContext.getContext());
    }

    public static GroupVarParam fromJson(JSONObject container, boolean enabled) throws JSONException {
        String type = container.getString("type");
        CommandParam paramType = CommandParam.fromName(type, null);
        // GROUP_VAR is the only accepted type.
        if (paramType == null || (paramType != CommandParam.GROUP_VAR)) {
            throw new JSONException("GroupVarParam: Type not correct " + type);
        }
        String equation = container.optString("equation");
        return new GroupVarParam(paramType, enabled, equation);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject container = toJsonBase();
        // The key is left out when equation is null.
        if (equation != null) {
            container.put("equation", equation);
        }
        return container;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof GroupVarParam) {
            // Two params are equal when SailUtils.isChanged reports no change between their
            // equations.
            return !SailUtils.isChanged(equation, ((GroupVarParam) o).equation);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + equation.hashCode();
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context,
                                                              boolean selected) {
        return makeTextItem(selected, getEquation(), -1);
    }

    @Override
    public Param pickFrom(ListBoxContent<Param> data) {
        if (data != null) {
            if (data.selectObject(this)) {
                return data.getCurrentValue();
            }
            return data.getFirstValue();
        }
        return null;
    }

    public String getEquation() {
        return equation;
    }

    public static class GroupVarLoadTask extends AsyncTask<Object, Void, List<ListBoxObjectItem<Param>>> {

        private final GroupAccess groupAccess;
        private final ParamListView<Param> callback;

        public GroupVarLoadTask(GroupAccess groupAccess, ParamListView<Param> callback) {
            this.groupAccess = groupAccess;
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        private List<ListBoxObjectItem<Param>> buildVariableList(Context context) {
            // Reads the globals for the GroupAccess captured at construction, not for the one in
            // any later Context.
            HashMap<String, FormEntry> groupVars = GroupVarsManager.INSTANCE
                    .getGlobals(groupAccess);
            String selectText = context.getString(ResourceIds.selectVariableTextValue);

            ArrayList<ListBoxObjectItem<Param>> items = new ArrayList<>();
            // Row 1 is the error-styled "select" placeholder with a null value and a delete icon,
            // and row 2 is a grey header. The variables follow these rows, and the fill call uses
            // CLEARS_SKIP_FIRST.
            items.add(new ListBoxObjectItem(1, null, SpannableTextKt.errorSpanned(selectText),
                    true, DrawableIds.listbox_normal, -1, DrawableIds.delete_sm));
            items.add(new ListBoxObjectItem(2,
                    SpannableTextKt.greySpanned(context.getString(ResourceIds.groupVariables)),
                    null, false, DrawableIds.listbox_normal, -1,
                    DrawableIds.ic_varaiable_sm));

            CommandParam commandParam = CommandParam.GROUP_VAR;
            // Adds one unselected row per variable, using the variable's name as the equation. The
            // order follows the HashMap's iteration order, which is unspecified.
            for (FormEntry gv : groupVars.values()) {
                GroupVarParam param = new GroupVarParam(commandParam, false,
                        gv.getName());
                items.add(new ListBoxObjectItem<>(param, gv.getName(),
                        false, commandParam, -1, -1));
            }
            return items;
        }

        @Override
        protected List<ListBoxObjectItem<Param>> doInBackground(Object... objects) {
            Context context = (Context) objects[0];
            return buildVariableList(context);
        }

        @Override
        protected void onPostExecute(List<ListBoxObjectItem<Param>> items) {
            // Param.noParam is passed as the current value, and the provider calls
            // buildVariableList again so the list can be rebuilt later with a fresh Context.
            callback.fillItems(items, Param.noParam,
                    ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST,
                    new CommandGroup.ItemsProvider<Param>() {
                        @Override
                        public List<ListBoxObjectItem<Param>> getItems(Context context) {
                            return buildVariableList(context);
                        }
                    }
            );
        }
    }
}
