/*
 * A literal string in a formula. It evaluates to its text as a string, to 0.0 as a number and to
 * false as a condition, and insert writes the text at the current end of the equation.
 */
package com.garvalio.formula.token;

import com.garvalio.data.GroupContext;
import com.garvalio.formula.Equation;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.TextIndentKt;

public final class TextToken extends Token {

    private String text;

    public TextToken(String value) {
        super();
        text = value;
    }

    @Override
    public void insert(FormulaTextHelper inserter, Equation equation, boolean addBrackets, ValueKind parent) {
        inserter.insertText(equation, getText(), equation.length(), parent);
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        TextIndentKt.appendIndent(sb, "TEXT=" + getText(), indent);
    }

    @Override
    public boolean isTrue(GroupContext group, TokenCaller tokenCaller) {
        // Text never counts as true, even when non-empty, e.g. "yes" is false.
        return false;
    }

    @Override
    public String evaluateString(GroupContext group, TokenCaller tokenCaller) {
        return getText();
    }

    @Override
    public double evaluate(GroupContext group, TokenCaller tokenCaller) {
        return 0.0;
    }

    @Override
    public boolean isText() {
        return true;
    }

    public String getText() {
        return text;
    }

    @Override
    public Token simplify() {
        return this;
    }

    @Override
    public String getFirstValue() {
        // Returning null makes ListToken and RootToken skip literal text when they look for a
        // first value.
        return null;
    }
}
