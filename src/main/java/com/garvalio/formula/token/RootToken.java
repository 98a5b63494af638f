/*
 * A node of the built expression tree: either a left operand alone or "left operator right". Each
 * evaluation method has the same shape: no left gives a neutral result, no right forwards to left,
 * and otherwise both sides are combined by the operator. TokenHelper creates one for each binary
 * reduction and wraps the final reduced token in another.
 */
package com.garvalio.formula.token;

import com.garvalio.data.GroupContext;
import com.garvalio.formula.Equation;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.TextIndentKt;

public final class RootToken extends Token {

    private Token left;
    private OperatorToken operator;
    private Token right;

    /**
     * Binary form; the operator is consulted only when right is non-null.
     */
    public RootToken(Token left, OperatorToken operator, Token right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public void dump(StringBuilder sb, int indent) {
        TextIndentKt.appendIndent(sb, "Root", indent);
        indent = indent + 4;
        helper.appendTree(left, sb, indent);
        helper.appendTree(operator, sb, indent);
        helper.appendTree(right, sb, indent);
    }

    /**
     * Wraps a single operand, so every evaluation forwards to that token.
     */
    public RootToken(Token token) {
        this(token, null, null);
    }

    /**
     * An empty root gives false, null and 0.0, and a fixed message from getFirstValue.
     */
    public RootToken() {
        this(null, null, null);
    }

    @Override
    public boolean isTrue(GroupContext group, TokenCaller tokenCaller) {
        if (left == null) {
            return false;
        }
        if (right == null) {
            Token token = left;
            return token.isTrue(group, tokenCaller);
        }
        // evaluateBoolean gets the operand tokens unevaluated, so the operator decides how to
        // evaluate them.
        OperatorToken operatorToken = operator;
        Token token = left;
        return operatorToken.evaluateBoolean(group, token, right, tokenCaller);
    }

    public final Token getLeft() {
        return left;
    }

    /**
     * Adds nothing, so a root contributes no text to an equation.
     */
    @Override
    public void insert(FormulaTextHelper inserter, Equation equation, boolean addBrackets, ValueKind parent) {
    }

    @Override
    public Token simplify() {
        return this;
    }

    @Override
    public String getFirstValue() {
        String result = null;
        if (left == null) {
            // A root with no left returns this fixed text instead of null, so callers always get a
            // non-null string here.
            return "Root Token has no value";
        }
        if (left != null) {
            result = left.getFirstValue();
        }
        if (result != null) {
            return result;
        }
        // Left is searched before right; the operator is never consulted.
        if (right != null) {
            result = right.getFirstValue();
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String evaluateString(GroupContext group, TokenCaller tokenCaller) {
        if (left == null) {
            return null;
        }
        if (right == null) {
            Token token = left;
            return token.evaluateString(group, tokenCaller);
        }
        OperatorToken operatorToken = operator;
        if (operatorToken == null) {
            throw new NullPointerException();
        }
        Token token = left;
        String leftValue = token.evaluateString(group, tokenCaller);
        // Both sides must produce text; a missing operator or a null from either side ends with
        // NullPointerException instead of concatenation.
        if (leftValue == null) {
            throw new NullPointerException();
        }
        String rightValue = right.evaluateString(group, tokenCaller);
        if (rightValue == null) {
            throw new NullPointerException();
        }
        return operatorToken.concatenate(leftValue, rightValue);
    }

    @Override
    public double evaluate(GroupContext group, TokenCaller tokenCaller) {
        if (left == null) {
            return 0.0;
        }
        if (right == null) {
            Token token = left;
            return token.evaluate(group, tokenCaller);
        }
        OperatorToken operatorToken = operator;
        if (operatorToken == null) {
            throw new NullPointerException();
        }
        Token token = left;
        // Left is evaluated before right, then both numbers go to the operator, e.g. 6 and 2 go to
        // calculate(6, 2).
        double leftValue = token.evaluate(group, tokenCaller);
        double rightValue = right.evaluate(group, tokenCaller);
        return operatorToken.calculate(leftValue, rightValue);
    }

    @Override
    public boolean isText() {
        // Assumes left is non-null; one text operand makes the whole node text.
        if (left.isText()) {
            return true;
        }
        if (right != null) {
            if (right.isText()) {
                return true;
            }
        }
        return false;
    }
}
