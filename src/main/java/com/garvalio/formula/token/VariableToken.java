/*
 * A token bound to a form entry that acts as a variable. Values come straight from the entry's
 * current value and double value, and the group and caller are ignored. The entry's editor kind
 * decides isText and is passed to insertVariableRef. The constructor registers a listener on the
 * entry for a choice group and phase when both are given.
 */
package com.garvalio.formula.token;

import com.garvalio.common.ValueSource;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormEntry;
import com.garvalio.formula.Equation;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.TextIndentKt;

public final class VariableToken extends Token {

    private final FormEntry variable;

    public VariableToken(FormEntry variable, ValueSource choiceGroup, BaseField.FormulaPhase phase) {
        super();
        this.variable = variable;
        // Registration is skipped unless both choiceGroup and phase are non-null.
        if (choiceGroup != null && phase != null) {
            variable.registerListener(choiceGroup, phase);
        }
    }

    @Override
    public void insert(FormulaTextHelper inserter, Equation equation, boolean addBrackets, ValueKind parent) {
        // The reference is added at the current end of the equation, using the entry's name and
        // editor kind.
        inserter.insertVariableRef(equation, getName(), equation.length(), variable.getEditor(), parent);
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        TextIndentKt.appendIndent(sb, "VAR=$" + getName() + "$", indent);
    }

    @Override
    public boolean isTrue(GroupContext group, TokenCaller tokenCaller) {
        // Any nonzero double counts as true, e.g. 0.0 is false and 2.0 is true.
        return evaluate(group, tokenCaller) != 0.0;
    }

    @Override
    public String evaluateString(GroupContext group, TokenCaller tokenCaller) {
        // Unlike FieldToken, this does not use the group or tokenCaller.
        return variable.getCurrentValue();
    }

    @Override
    public double evaluate(GroupContext group, TokenCaller tokenCaller) {
        return variable.getDoubleValue();
    }

    @Override
    public boolean isText() {
        return variable.getEditor() == ValueKind.TEXT;
    }

    public String getName() {
        return variable.getName();
    }

    @Override
    public Token simplify() {
        return this;
    }

    @Override
    public String getFirstValue() {
        return null;
    }
}
