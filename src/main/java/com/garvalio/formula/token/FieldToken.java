/*
 * A token that stands for a form field inside a parsed formula. The constructor takes its name
 * from the field's hint and its label from the field's key name, falls back to the supplied
 * defaults when those are null, and can register the field as a dependent of a choice group for a
 * phase. String and numeric evaluation go to the field with the group and caller passed through,
 * and insert writes a field reference at the current end of the equation.
 */
package com.garvalio.formula.token;

import com.garvalio.common.ValueSource;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField;
import com.garvalio.formula.Equation;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.TextIndentKt;

public final class FieldToken extends Token {

    /**
     * Set once at construction; isText compares it with TEXT, and insert passes it to
     * insertFieldRef.
     */
    private final ValueKind valueType;
    private BaseField formItem;
    private String name;
    private String label;

    @Override
    public void insert(FormulaTextHelper inserter, Equation equation, boolean addBrackets, ValueKind parent) {
        inserter.insertFieldRef(equation, getName(), label, equation.length(), valueType, parent);
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        TextIndentKt.appendIndent(sb, "FIELD=[" + getName() + "]", indent);
    }

    /**
     * Passes no default key or label, so name and label come only from the field and stay null
     * when the field has none.
     */
    public FieldToken(BaseField element, ValueKind valueType, ValueSource choiceGroup, BaseField.FormulaPhase phase) {
        this(element, valueType, choiceGroup, phase, null, null);
    }

    /**
     * Builds a token with no field, so no dependency is registered. evaluate and evaluateString
     * read formItem, so they need a field; getStringValue and getNumericValue check for one first.
     */
    public FieldToken(String key, ValueKind valueType, String label) {
        this(null, valueType, null, null, key, label);
    }

    public FieldToken(BaseField element, ValueKind valueType, ValueSource choiceGroup, BaseField.FormulaPhase phase, String defaultKey, String defaultLabel) {
        super();
        formItem = element;
        this.valueType = valueType;
        name = defaultKey;
        // The hint replaces defaultKey only when it is non-null, e.g. defaultKey "a" with a null
        // hint keeps "a".
        if (formItem != null) {
            String key = formItem.getHint();
            if (key != null) {
                name = key;
            }
        }
        label = defaultLabel;
        if (formItem != null) {
            String key = formItem.getKeyName();
            if (key != null) {
                label = key;
            }
        }
        // Registration needs choiceGroup, phase and a field all non-null; otherwise nothing is
        // registered.
        if (choiceGroup != null && phase != null) {
            BaseField baseField = formItem;
            if (baseField != null) {
                baseField.addDependent(choiceGroup, phase);
            }
        }
    }

    @Override
    public boolean isTrue(GroupContext group, TokenCaller tokenCaller) {
        // Any nonzero number counts as true, e.g. 0.0 is false and -1.5 is true.
        return evaluate(group, tokenCaller) != 0.0;
    }

    @Override
    public Token simplify() {
        return this;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getFirstValue() {
        return null;
    }

    @Override
    public String evaluateString(GroupContext group, TokenCaller tokenCaller) {
        BaseField baseField = formItem;
        return baseField.getDisplayText(group, tokenCaller);
    }

    @Override
    public double evaluate(GroupContext group, TokenCaller tokenCaller) {
        BaseField baseField = formItem;
        return baseField.getNumberValue(group, tokenCaller);
    }

    @Override
    public boolean isText() {
        return valueType == ValueKind.TEXT;
    }

    public final String getStringValue() {
        // The explicit check makes a token without a field fail with its name in the message.
        if (formItem == null) throw new ArithmeticException("Field Token " + getName() + " is null");
        BaseField baseField = formItem;
        return baseField.getValueText();
    }

    public final double getNumericValue() {
        if (formItem == null) throw new ArithmeticException("Field Token " + getName() + " is null");
        BaseField baseField = formItem;
        return baseField.getValueNumber();
    }
}
