/*
 * Shared base for filter editor screens that edit a condition on one field through a start and an
 * end control group. A subclass sets entryType, whereClause, fullName and fieldName, calls
 * setupGroups before the other helpers, and supplies the five abstract conversions between stored
 * strings, typed values and views. Saved clauses go through applyCriterion and setGroupValue into
 * the groups; on save, addFilterCriterion reads each group back into an IfStatement on
 * whereClause. A group holds either a literal value or a group variable name, told apart by
 * whether the value is a String.
 */
package com.garvalio.activities.filters;

import android.text.TextUtils;
import android.view.View;

import com.garvalio.ResourceIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.common.IfStatement;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.WhereClause;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.GroupVariableDialog;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.popup.ListPopup;

import kotlin.Unit;

public abstract class BaseFilterAct extends BasePermissionActivity {

    /**
     * Format of the filtered field; passed to every IfStatement built here and to
     * ControlGroup.readValue.
     */
    protected EntryFormat entryType;
    /**
     * Clause being edited; addFilterCriterion only appends to it, so a caller rebuilding it clears
     * it first.
     */
    protected WhereClause whereClause;
    protected String fullName;
    protected String formName;
    protected String fieldName;

    /**
     * Set by setupGroups and null until then, so the other helpers here need setupGroups to have
     * run.
     */
    protected ControlGroup startGroup;
    protected ControlGroup endGroup;
    protected GroupContext formContext;

    protected ControlGroup getEndGroup() {
        return endGroup;
    }

    protected ControlGroup getStartGroup() {
        return startGroup;
    }

    /**
     * Adds nothing when the group holds no value, so an empty group drops that bound. A String
     * value is taken as a group variable name and stored as is; any other value goes through
     * formatValue and is stored as a literal VALUE.
     */
    protected void addFilterCriterion(ControlGroup group, IfStatement.Operator operator) {
        Object value = group.readValue(entryType);
        if (value != null) {
            if (value instanceof String) {
                whereClause.add(new IfStatement(operator, fieldName, fullName, (String) value, IfStatement.VariableType.GROUP_VAR, entryType));
            } else {
                String compData = formatValue(value);
                whereClause.add(new IfStatement(operator, fieldName, fullName, compData, IfStatement.VariableType.VALUE, entryType));
            }
        }
    }

    /**
     * Stores the context used by the variable picker and links each group to the other's title
     * view.
     */
    protected void setupGroups(GroupContext context, ControlGroup startContainer, ControlGroup endContainer) {

        formContext = context;

        startGroup = startContainer;
        endGroup = endContainer;

        startGroup.setOtherTitleView(endGroup.getTitleView());
        endGroup.setOtherTitleView(startGroup.getTitleView());
    }

    /**
     * Picks the target group by identity: only the start group's variable button selects the start
     * group, and any other anchor selects the end group.
     */
    protected void showVariablePicker(final View anchor, EntryType dataType) {

        ControlGroup temp = startGroup;
        if (anchor != temp.groupVariableButton)
            temp = endGroup;

        final ControlGroup currentGroup = temp;

        String filterName = currentGroup.getCurrentVarName();

        // Item states: 0 picks a variable, 1 switches the group back to a literal value with no
        // value set, 2 opens a GroupVariableDialog without changing the group. Every open popup
        // under the anchor is dismissed first.
        GroupVarsManager.INSTANCE.showPopup(formContext, anchor, true, filterName, dataType, (popup, index, longClick) -> {
            PopupViewLayout layout = PopupViewLayout.getPopupLayout(anchor);
            layout.dismissAll();

            ListBoxObjectItem varItem = (ListBoxObjectItem) ((ListPopup) popup).getItemAt(index);
            switch (varItem.getState()) {
                case 0:
                    FormEntry var = (FormEntry) varItem.getValue();
                    String mismatchWarn = var.formatForGroup(dataType);
                    // A non-empty text from formatForGroup means the variable does not fit
                    // dataType; the message is shown and the group keeps its old state.
                    if (!TextUtils.isEmpty(mismatchWarn)) {
                        AlertAct.showMessageText(this, ResourceIds.variableMissMatch, mismatchWarn);
                        return Unit.INSTANCE;
                    }
                    setGroupValue(currentGroup, IfStatement.VariableType.GROUP_VAR, var.getName());
                    break;
                case 1:
                    setGroupValue(currentGroup, IfStatement.VariableType.VALUE, null);
                    break;
                case 2:
                    GroupVariableDialog var_dlg = new GroupVariableDialog(formContext, null);
                    var_dlg.show();
                    break;
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Derives the display text and hands type, value and text to applyState. VALUE also writes the
     * value into the group's view, null included, while its text is only formatted for a non-null
     * value. SUBSTITUTE and FIXED_VALUE show a String as is and format anything else as a
     * timestamp; GROUP_VAR shows the variable name. Types with no case here, such as IS_NULL,
     * reach applyState with null text.
     */
    protected void setGroupValue(ControlGroup group, IfStatement.VariableType type, Object value) {
        String text = null;

        switch (type) {
            case VALUE:
                if (value != null)
                    text = formatTimestamp(value);
                writeViewValue(group.getObjectField(), value);
                break;
            case SUBSTITUTE:
            case FIXED_VALUE:
                if (value != null) {
                    if (value instanceof String)
                        text = (String) value;
                    else
                        text = formatTimestamp(value);
                }
                break;
            case GROUP_VAR:
                text = (String) value;
                break;
        }

        group.applyState(type, value, text);
    }

    /**
     * Restores a value read back from a group: a String is a variable name, anything else, null
     * included, a literal VALUE.
     */
    protected void setGroupSelection(ControlGroup group, Object value) {
        if (value instanceof String)
            setGroupValue(group, IfStatement.VariableType.GROUP_VAR, value);
        else
            setGroupValue(group, IfStatement.VariableType.VALUE, value);
    }

    // keeps the value currently typed into the view before the group is reused
    protected void captureViewValue(ControlGroup group) {
        // Groups in any other state are left untouched; the text is left null.
        if (group.getType() == IfStatement.VariableType.VALUE)
            group.applyState(IfStatement.VariableType.VALUE, readViewValue(group.getObjectField()), null);
    }

    /**
     * Literal and substitute values are stored as strings and go through parseValue; a variable
     * keeps its raw name and the null checks carry no value.
     */
    protected void applyCriterion(ControlGroup group, IfStatement ifVal) {
        IfStatement.ConditionValue cv;
        cv = ifVal.getValue();
        switch (cv.getVariableType()) {
            case FIXED_VALUE:
            case SUBSTITUTE:
                setGroupValue(group, cv.getVariableType(), parseValue(cv.getValue()));
                break;
            case VALUE:
                setGroupValue(group, cv.getVariableType(), parseValue(cv.getValue()));
                break;
            case GROUP_VAR:
                setGroupValue(group, cv.getVariableType(), cv.getValue());
                break;
            case IS_NOT_NULL:
            case IS_NULL:
                setGroupValue(group, cv.getVariableType(), null);
                break;
        }
    }

    /**
     * Turns a stored comparison string into the group's value type; the inverse of formatValue.
     */
    abstract protected Object parseValue(String val);

    abstract protected String formatValue(Object val);

    abstract protected String formatTimestamp(Object val);

    /**
     * readViewValue and writeViewValue move values between the group's object field view and the
     * group state.
     */
    abstract protected Object readViewValue(View obj);

    abstract protected void writeViewValue(View obj, Object val);
}
