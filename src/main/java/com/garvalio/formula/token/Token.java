/*
 * Base type for formula tokens, plus the shared step that turns a flat token list into a tree.
 * Subclasses implement insertion into an equation, debug dumping, simplification, and boolean,
 * string and numeric evaluation against a group and caller. TokenHelper, reached through the
 * static helper, reduces a list level by level in the precedence order the operator factory
 * supplies, replacing each "left op right" triple with a RootToken.
 */
package com.garvalio.formula.token;

import com.garvalio.data.GroupContext;
import com.garvalio.formula.Equation;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.LogKt;
import com.garvalio.text.TextIndentKt;

import java.util.ArrayList;
import java.util.List;

public abstract class Token {

    /**
     * The private constructor makes this the only instance.
     */
    public static final TokenHelper helper = new TokenHelper();
    public abstract void insert(FormulaTextHelper inserter, Equation equation, boolean addBrackets, ValueKind type);
    public abstract void dump(StringBuilder sb, int indent);
    public abstract Token simplify();
    public abstract boolean isTrue(GroupContext group, TokenCaller caller);
    public abstract String getFirstValue();
    public abstract String evaluateString(GroupContext group, TokenCaller caller);
    public abstract double evaluate(GroupContext group, TokenCaller caller);
    public abstract boolean isText();

    public static final class TokenHelper {

        private TokenHelper() {
        }

        // Replaces the first "left operator right" of the given operator level with a RootToken.
        private boolean applyOperator(ArrayList<Token> tokens, List<? extends OperatorToken.Operator> match) {
            for (int i = 0; i < tokens.size(); i++) {
                Token token = tokens.get(i);
                if (!(token instanceof OperatorToken)) {
                    continue;
                }
                OperatorToken oper = (OperatorToken) token;
                if (!oper.containsOperator(match)) {
                    continue;
                }
                // With no left or right operand, reduction at this level stops for the whole list.
                if (i == 0 || i == tokens.size() - 1) {
                    //operator at start or end
                    return false;
                }
                // Inserting the root at i-1 shifts left, operator and right to i, i+1 and i+2, so
                // removing index i three times deletes exactly those three. E.g. [a,+,b,*,c] with
                // i=1 becomes [root(a+b),*,c]. Operands are simplified first so nested lists
                // become trees.
                tokens.add(i - 1, new RootToken(tokens.get(i - 1).simplify(), oper, tokens.get(i + 1).simplify()));
                tokens.remove(i);
                tokens.remove(i);
                tokens.remove(i);
                return true;
            }
            return false;
        }

        public final void logTree(Token token) {
            StringBuilder sb = new StringBuilder();
            // Dumps with an indent of 2 to the debug log.
            appendTree(token, sb, 2);
            LogKt.debug(sb.toString());
        }

        public final void appendTree(Token token, StringBuilder sb, int indent) {
            if (token == null) {
                TextIndentKt.appendIndent(sb, "Token = null", indent);
            } else {
                token.dump(sb, indent);
            }
        }

        public final RootToken buildTree(ArrayList<Token> tokens) {
            // An empty list gives null. A single token is simplified and wrapped without any
            // operator reduction.
            if (tokens.size() == 0) {
                return null;
            }
            if (tokens.size() == 1) {
                Token token = tokens.get(0).simplify();
                if (token != null) {
                    return new RootToken(token);
                }
                return null;
            }

            // reduce operator levels in precedence order
            for (List<OperatorToken.Operator> operator2 : OperatorToken.factory.getPrecedenceLevels()) {
                // Each successful reduction restarts the scan at index 0, so a level groups left
                // to right: [a,-,b,-,c] becomes (a-b)-c.
                while (applyOperator(tokens, operator2)) {
                }
            }

            // Exactly one token must remain after all levels. A leading or trailing operator or two
            // adjacent operands leave more than one, and the result is null.
            if (tokens.size() == 1) {
                // The token is simplified once for logging and again for the returned root; the
                // two calls are separate.
                Token token = tokens.get(0).simplify();
                logTree(token);
                Token token2 = tokens.get(0).simplify();
                if (token2 != null) {
                    return new RootToken(token2);
                }
                return null;
            }
            return null;
        }
    }
}
