/*
 * Holds a flat, unparsed sequence of tokens, filled in order through addToken. simplify passes the
 * sequence to the shared helper, which reduces it by operator precedence into a RootToken. Until
 * then the list evaluates to neutral values (false, null, 0.0) and rejects isText.
 */
package com.garvalio.formula.token;

import android.text.TextUtils;

import com.garvalio.data.GroupContext;
import com.garvalio.formula.Equation;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.TextIndentKt;

import java.util.ArrayList;

public final class ListToken extends Token {

    /**
     * getTokens returns this list itself, and buildTree changes the list it receives, so simplify
     * consumes these tokens in place.
     */
    private ArrayList<Token> tokens = new ArrayList<>();

    @Override
    public void insert(FormulaTextHelper inserter, Equation equation, boolean addBrackets, ValueKind parent) {
        // Children are always inserted with brackets requested, so nested lists get parentheses;
        // this list's own parentheses depend on the caller.
        if (addBrackets) {
            inserter.insertChar(equation, '(', parent);
        }
        for (Token item : tokens) {
            item.insert(inserter, equation, true, parent);
        }
        if (addBrackets) {
            inserter.insertChar(equation, ')', parent);
        }
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        TextIndentKt.appendIndent(sb, "ListToken " + tokens.size() + " tokens", indent);
        indent += 4;
        for (Token element : tokens) {
            helper.appendTree(element, sb, indent);
        }
    }

    @Override
    public String getFirstValue() {
        for (Token token : tokens) {
            String value = token.getFirstValue();
            // Tokens whose value is null or empty are skipped; the result is the first non-empty
            // value, or null if there is none.
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public boolean isText() {
        throw new IllegalArgumentException("Token: isText on ListToken");
    }

    @Override
    public boolean isTrue(GroupContext group, TokenCaller tokenCaller) {
        return false;
    }

    @Override
    public Token simplify() {
        // buildTree returns null for an empty list, and also when reduction leaves more than one
        // token.
        return helper.buildTree(tokens);
    }

    public final void addToken(Token token) {
        tokens.add(token);
    }

    public final ArrayList<Token> getTokens() {
        return tokens;
    }

    @Override
    public String evaluateString(GroupContext group, TokenCaller tokenCaller) {
        return null;
    }

    @Override
    public double evaluate(GroupContext group, TokenCaller tokenCaller) {
        return 0.0;
    }
}
