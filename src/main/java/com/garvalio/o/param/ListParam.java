/*
 * Base for params whose value is one option from a fixed set. E is the option type, and T is the
 * concrete subclass used for the cast in equals. The selected option is stored by its name() under
 * a key set by the subclass. populateChoices builds the picker list with one row per option.
 * Equality, the row label and the help resource all come from the selected option.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuSlots;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ListParam<E extends ParamOption<E>, T extends ListParam> extends Param {

    private String key;
    private E selected;

    public ListParam(CommandParam type, boolean enabled, String key, String menuName,
                     E param) {
        super(type, enabled);
        this.selected = param;
        this.key = key;
    }

    /**
     * Each option creates its own param, and a row is marked when that param equals forSelection.
     * With a header, a non-selectable error-style header row comes first and the list clears with
     * CLEARS_SKIP_FIRST. Without a header, clearing falls back to the default param in
     * NO_CLEAR_MODE.
     */
    protected static <E extends ParamOption<E>> void populateChoices(E[] options, ParamContext context, final String header, final Param forSelection,
                                                    final ParamListView listView) {
        List<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
        if (!TextUtils.isEmpty(header)) {
            items.add(new ListBoxObjectItem<>(null, null,
                            SpannableTextKt.errorSpanned(header), true,
                            DrawableIds.listbox_states,
                            -1, -1));
        }

        // The option marked as not to overwrite is the default, else the first option
        Param noClearParam = null;
        // When several options are flagged isDontOverwrite, the last one becomes the default.
        for (E value : options) {
            if (value.isDontOverwrite()) noClearParam = value.createParam();
        }
        for (E value : options) {
            final Param param = value.createParam();
            // Reached only when no option was flagged; the first option's param then becomes the
            // default.
            if (noClearParam == null) noClearParam = param;
            items.add(param.makeListBoxItem(context.getContext(), param.equals(forSelection)));
        }
        if (TextUtils.isEmpty(header))
            listView.fillItems(items, noClearParam, MenuSlots.NO_CLEAR_MODE, noProvider);
        else
            listView.fillItems(items, noParam, ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, noProvider);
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
        // selected must be non-null here, because name() is called on it.
        json.put(key, selected.name());
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Options are compared by reference, and getClass().isInstance also lets an instance of a
        // subclass match.
        return o != null && getClass().isInstance(o)
                && ((T)o).getSelected() == selected;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (selected != null ? selected.hashCode() : 0);
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean enabled) {
        // The label and help resource both come from the selected option, which must be set.
        return makeTextItem(enabled,
                getSelected().getLabel(context.getResources()),
                getSelected().getHelpRes());
    }

    /***************************************************************************
     *
     * Getters/Setters
     *
     ***************************************************************************/

    public E getSelected() {
        return selected;
    }

}
