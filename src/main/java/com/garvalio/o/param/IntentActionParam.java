/*
 * Represents a parameter holding one IntentAction, with its type fixed to INTENT_ACTION.
 * loadIntentActions builds the full list synchronously from every enum value and marks the value
 * equal to the parent as selected. fromJson and toJson store the action by enum name.
 */
package com.garvalio.o.param;

import android.content.Context;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.IntentAction;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentActionParam extends Param {

    /**
     * The constructor overwrites this initializer with whatever action it is given.
     */
    private IntentAction action = IntentAction.VIEW;

    public IntentActionParam(boolean simpleBinding, IntentAction action) {
        super(CommandParam.INTENT_ACTION, simpleBinding);
        this.action = action;
    }

    public static void appendIntentAction(FileOutputStream outfs, int oldFormat, StringBuilder paramText,
                                          List<String> errors, JSONObject json) {
        paramText.append(" " + json.optString("intentAction"));
    }

    public static void loadIntentActions(ParamContext pContext,
                                         Param parent, CommandParam parentType,
                                         ParamListView callback) {
        ArrayList<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
        // Leading placeholder row with a null value, shown in error style with a delete icon.
        items.add(new ListBoxObjectItem<>(null, null,
                SpannableTextKt.errorSpanned(pContext.getContext().getString(ResourceIds.selectIntentActionValue)),
                true, DrawableIds.listbox_states, -1,
                DrawableIds.delete_sm));

        for (IntentAction action : IntentAction.values()) {
            Param param = new IntentActionParam(false, action);
            items.add(param.makeListBoxItem(pContext.getContext(),
                    param.equals(parent)));
        }
        callback.fillItems(items, Param.noParam,
                ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, Param.noProvider);
    }

    public static IntentActionParam fromJson(JSONObject container, boolean enabled) throws JSONException {
        String type = container.getString("type");
        // The type is checked against the enum's toString rather than through fromName.
        if (!type.equals(CommandParam.INTENT_ACTION.toString())) {
            throw new JSONException("IntentActionParam: Type not correct " + type);
        }
        // An unrecognized action name falls back to VIEW, while a missing key still throws through
        // getString.
        IntentAction action = IntentAction.parseOrDefault(container.getString("intentAction"),
                IntentAction.VIEW);
        return new IntentActionParam(enabled, action);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject container = toJsonBase();
        // Stored by enum name, which fromJson parses back.
        container.put("intentAction", action.name());
        return container;
    }

    @Override
    public boolean equals(Object o) {
        // Only the action is compared; simpleBinding is ignored.
        return o != null && o instanceof IntentActionParam
                && ((IntentActionParam) o).getAction() == action;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31
                + action.hashCode();
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean selected) {
        return makeTextItem(selected, getAction().getName(),
                getAction().getHelpResId());
    }

    public IntentAction getAction() {
        return action;
    }
}
