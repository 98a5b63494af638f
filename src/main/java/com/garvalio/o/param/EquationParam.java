/*
 * Holds a formula string as a Param of kind EQUATION and renders it as a highlighted, multi-line
 * row in the parameter picker. fromJson accepts any CommandParam whose type reports EQUATION, and
 * toJson writes the text under "equation". setEquation enables the param as soon as the text
 * changes. Equality and the row's empty state depend only on the equation text.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.text.SpannedString;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandParam;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EquationParam extends Param {
    private String equation;

    public EquationParam(CommandParam type, boolean enabled, String value) {
        super(type, enabled);
        equation = value;
    }

    /**
     * Only appends to the caller's lineBuilder; nothing is written to os and problems is
     * untouched, so the caller must write the finished line.
     */
    public static void writeEquation(FileOutputStream os, int indent, StringBuilder lineBuilder, List<String> problems, JSONObject json) {
        lineBuilder.append(" EQUATION ").append(json.optString("equation"));
    }

    public static void populateList(final ParamContext context, final Param forSelection,
                                    final CommandParam type,
                                    ParamListView listView) {
        List<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
        // The selection is reused only when its kind is EQUATION; otherwise a disabled param with
        // null text stands in, keeping the given type.
        Param e = forSelection != null && forSelection.getKind() == ParamKind.EQUATION ?
                forSelection : new EquationParam(type, false, null);
        items.add(e.makeListBoxItem(context.getContext(), true));
        listView.fillItems(items, noParam, ListBoxContent.SelectionClearMode.CLEARS, noProvider);
    }

    public static EquationParam fromJson(JSONObject json, boolean enabled)
            throws JSONException {
        final String typeName = json.getString("type");
        // fromName returns the null default for an unknown name, which is rejected here along with
        // known types of another kind.
        CommandParam type = CommandParam.fromName(typeName, null);
        if (type == null || type.getType() != ParamKind.EQUATION) {
            throw new JSONException("EquationParam: Type not correct " + typeName);
        }
        // optString gives an empty string when the key is absent, so a param read back never has a
        // null equation.
        String value = json.optString("equation");
        return new EquationParam(type, enabled, value);
    }

    /***************************************************************************
     *
     * Overrides of Base Class
     *
     ***************************************************************************/

    private SpannedString buildTitle(Context context) {
        // When highlightText returns null, the row shows the edit prompt in error style instead.
        SpannedString text = FormulaTextHelper.highlightText(context, getEquation());
        if (text == null) return SpannableTextKt.errorSpanned(context.getString(ResourceIds.editEquation));
        return text;
    }

    @Override
    public JSONObject toJson()
            throws JSONException {
        JSONObject json = toJsonBase();
        // A null equation leaves the key out, and fromJson then reads it back as empty text.
        if (equation != null) {
            json.put("equation", equation);
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof EquationParam)) {
            return false;
        }
        EquationParam other = (EquationParam) o;
        // Two equations are equal when isChanged reports no difference between their texts.
        return !SailUtils.isChanged(equation, other.equation);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (equation != null ? equation.hashCode() : 0);
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean enabled) {
        // The label resource is picked by TextUtils.isEmpty, so null and "" behave alike; -1 is
        // passed as the help id.
        return makeRangeItem(enabled, buildTitle(context),
                getLabelRes(TextUtils.isEmpty(equation)), -1);
    }

    /***************************************************************************
     *
     * Getters/Setters
     *
     ***************************************************************************/

    public String getEquation() {
        return equation;
    }

    public void setEquation(String equationText) {
        // Compares against the old text before it is replaced, so the param is enabled when the
        // new text differs from the old; otherwise the enabled state is kept.
        if (SailUtils.isChanged(equation, equationText)) setEnabled(true);
        this.equation = equationText;
    }


    /**
     * Refreshes an existing row with the same title and label logic as makeListBoxItem.
     */
    public void populateListItem(Context context, ListBoxObjectItem<EquationParam> i) {
        i.setLabel(buildTitle(context));
        i.setIndent(getLabelRes(TextUtils.isEmpty(equation)));
    }
    @Override
    public boolean isMultiline() { return true;}
}
