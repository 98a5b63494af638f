package com.garvalio.formula.token;

import com.garvalio.data.GroupContext;
import com.garvalio.formula.Equation;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.text.TextIndentKt;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class OperatorToken extends Token {

    private final Operator operator;

    public OperatorToken(Operator op) {
        this.operator = op;
        CollectionsKt.listOf(Operator.OR, Operator.AND);
    }

    public enum Operator {
        OR("|", com.garvalio.formula.Token.BOOL_SEP_OP, null),
        AND("&", com.garvalio.formula.Token.BOOL_SEP_OP, null),
        NOT_EQUALS("!=", com.garvalio.formula.Token.BOOL1_OP, com.garvalio.formula.Token.BOOL2X_OP),
        EQUALS_TWO("==",com.garvalio.formula.Token.BOOL1_OP, null),
        EQUALS_ONE("=", com.garvalio.formula.Token.BOOL1_ONLY_OP, null),
        LESS_OR_EQUALS("<=", com.garvalio.formula.Token.BOOL1_OP, com.garvalio.formula.Token.BOOL2_OP),
        GREATER_OR_EQUALS(">=", com.garvalio.formula.Token.BOOL1_OP, com.garvalio.formula.Token.BOOL2_OP),
        LESS_THAN("<",com.garvalio.formula.Token.BOOL1_OP, null),
        GREATER_THAN(">", com.garvalio.formula.Token.BOOL1_OP, null),
        ADD_TEXT("+", com.garvalio.formula.Token.TEXT_OP, null),
        ADD_NUM("+", com.garvalio.formula.Token.NUM_OP, null),
        SUBTRACT("-", com.garvalio.formula.Token.NUM_OP, null),
        MODULUS("%", com.garvalio.formula.Token.NUM_OP, null),
        DIVIDE("/", com.garvalio.formula.Token.NUM_OP, null),
        MULTIPLY("*", com.garvalio.formula.Token.NUM_OP, null);

        Operator(String symbol, com.garvalio.formula.Token operandType, com.garvalio.formula.Token secondaryOperandType) {
            this.symbol = symbol;
            this.operandType = operandType;
            this.secondaryOperandType = secondaryOperandType;
        }

        private final String symbol;

        private final com.garvalio.formula.Token operandType;

        private final com.garvalio.formula.Token secondaryOperandType;

        public final void appendTo(StringBuilder sb, int depth) {
            Intrinsics.checkParameterIsNotNull(sb, "sb");
            TextIndentKt.appendIndent(sb, "Operator " + this + ' ' + this.symbol, depth);
        }

        // A zero second character means the symbol must be exactly one character long.
        public final boolean matchesSymbol(char c1, char c2) {
            if (this.symbol.charAt(0) != c1) {
                return false;
            } else if (c2 != '\u0000' ? this.symbol.length() > 1 && this.symbol.charAt(1) == c2 : this.symbol.length() == 1) {
                return true;
            } else {
                return false;
            }
        }

        public final String getSymbol() {
            return this.symbol;
        }

        public final com.garvalio.formula.Token getOperandType() {
            return this.operandType;
        }

        public final com.garvalio.formula.Token getSecondaryOperandType() {
            return this.secondaryOperandType;
        }
    }

    @Override
    public void insert(FormulaTextHelper inserter, Equation equation, boolean isLast, ValueKind parent) {
        Intrinsics.checkParameterIsNotNull(inserter, "inserter");
        Intrinsics.checkParameterIsNotNull(equation, "equation");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        inserter.applyNode(equation, this.operator, parent);
    }

    @Override
    public void dump(StringBuilder sb, int depth) {
        Intrinsics.checkParameterIsNotNull(sb, "sb");
        this.operator.appendTo(sb, depth);
    }

    static  {
        List<Operator> equalityOps = CollectionsKt.listOf(Operator.NOT_EQUALS,Operator.EQUALS_ONE,Operator.EQUALS_TWO);
        List<Operator> comparisonOps = CollectionsKt.listOf(Operator.LESS_OR_EQUALS,Operator.GREATER_OR_EQUALS,Operator.LESS_THAN,Operator.GREATER_THAN);
        List<Operator> additiveOps = CollectionsKt.listOf(Operator.ADD_NUM,Operator.SUBTRACT);
        List<Operator> multiplicativeOps = CollectionsKt.listOf(Operator.DIVIDE,Operator.MULTIPLY,Operator.MODULUS);
        List<Operator> orOps = CollectionsKt.listOf(Operator.OR);
        List<Operator> andOps = CollectionsKt.listOf(Operator.AND);
        CollectionsKt.listOf(orOps, andOps, equalityOps, comparisonOps, CollectionsKt.listOf(Operator.ADD_TEXT),additiveOps,multiplicativeOps);

        // Operator groups from highest to lowest precedence.
        List<Operator> multiplicativeGroup = CollectionsKt.listOf(Operator.DIVIDE,Operator.MULTIPLY,Operator.MODULUS);
        List<Operator> additiveGroup = CollectionsKt.listOf(Operator.ADD_NUM,Operator.SUBTRACT);
        List<Operator> comparisonGroup = CollectionsKt.listOf(Operator.LESS_OR_EQUALS,Operator.GREATER_OR_EQUALS,Operator.LESS_THAN,Operator.GREATER_THAN);
        List<Operator> textGroup = CollectionsKt.listOf(Operator.ADD_TEXT);
        precedenceLevels = CollectionsKt.listOf(multiplicativeGroup, additiveGroup, textGroup, comparisonGroup,equalityOps, andOps, orOps );
    }

    public final boolean evaluateBoolean(GroupContext gc, Token token1, Token token2, TokenCaller tokenCaller) {
        Intrinsics.checkParameterIsNotNull(token1, "token1");
        Intrinsics.checkParameterIsNotNull(token2, "token2");
        Intrinsics.checkParameterIsNotNull(tokenCaller, "tokenCaller");
        switch (this.operator) {
            case NOT_EQUALS:
                return this.compareTokens(gc, token1, token2, tokenCaller) != 0;
            case EQUALS_ONE:
            case EQUALS_TWO:
                return this.compareTokens(gc, token1, token2, tokenCaller) == 0;
            case LESS_OR_EQUALS:
                return this.compareTokens(gc, token1, token2, tokenCaller) <= 0;
            case GREATER_OR_EQUALS:
                return this.compareTokens(gc, token1, token2, tokenCaller) >= 0;
            case LESS_THAN:
                return this.compareTokens(gc, token1, token2, tokenCaller) < 0;
            case GREATER_THAN:
                return this.compareTokens(gc, token1, token2, tokenCaller) > 0;
            case AND:
                return token1.isTrue(gc, tokenCaller) && token2.isTrue(gc, tokenCaller);
            case OR:
                return token1.isTrue(gc, tokenCaller) || token2.isTrue(gc, tokenCaller);
            default:
                throw new IllegalArgumentException("Invalid Boolean Token " + this.operator.name());
        }
    }

    // Text values are compared when either token is text; empty values sort after non-empty ones.
    private final int compareTokens(GroupContext gc, Token token1, Token token2, TokenCaller tokenCaller) {
        int result;
        if (!token1.isText() && !token2.isText()) {
            result = Double.compare(token1.evaluate(gc, tokenCaller), token2.evaluate(gc, tokenCaller));
        } else {
            String v1 = token1.evaluateString(gc, tokenCaller);
            String v2 = token2.evaluateString(gc, tokenCaller);

            if (v1 == null || v1.length() == 0) {
                result = (v2 == null || v2.length() == 0) ? 0 : 1;
            } else if (v2 == null || v2.length() == 0) {
                result = -1;
            } else {
                result = v1.compareTo(v2);
            }
        }

        return result;
    }

    public final double calculate(double v1, double v2) {
        switch (this.operator) {
            case SUBTRACT:
                SpannableTextKt.syslog("CALC " + v1 + " - " + v2);

                return v1 - v2;
            case ADD_NUM:
                SpannableTextKt.syslog("CALC " + v1 + " + " + v2);
                return v1 + v2;
            case DIVIDE:
                if (v2 == 0.0) {
                    throw new ArithmeticException("Divide by 0");
                }
                SpannableTextKt.syslog("CALC " + v1 + " / " + v2);
                return v1 / v2;
            case MULTIPLY:
                SpannableTextKt.syslog("CALC " + v1 + " * " + v2);
                return v1 * v2;
            case MODULUS:
                if (v2 == 0.0) {
                    throw new ArithmeticException("Modulus by 0");
                }
                SpannableTextKt.syslog("CALC " + v1 + " % " + v2);
                return v1 % v2;
            default:
                return 0.0;
        }
    }

    @Override
    public boolean isText() {
        throw new IllegalArgumentException("Token: isText on ActionToken");
    }

    public final String concatenate(String v1, String v2) {
        Intrinsics.checkParameterIsNotNull(v1, "v1");
        Intrinsics.checkParameterIsNotNull(v2, "v2");
        switch (this.operator) {
            case ADD_TEXT:
                return v1 + v2;
            default:
                return null;
        }
    }

    public final boolean containsOperator(List<? extends Operator> list) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        Iterator iterator = list.iterator();

        while(true) {
            OperatorToken.Operator it;
            do {
                if (iterator.hasNext()) {
                    it = (OperatorToken.Operator)iterator.next();
                } else {
                    return false;
                }
            } while(it != this.operator);

            return true;
        }
    }

    @Override
    public Token simplify() {
        return this;
    }

    @Override
    public boolean isTrue(GroupContext vars, TokenCaller tokenCaller) {
        Intrinsics.checkParameterIsNotNull(tokenCaller, "tokenCaller");
        return false;
    }

    @Override
    public String getFirstValue() {
        return null;
    }

    @Override
    public String evaluateString(GroupContext gc, TokenCaller tokenCaller) {
        Intrinsics.checkParameterIsNotNull(tokenCaller, "tokenCaller");
        return null;
    }


    @Override
    public double evaluate(GroupContext gc, TokenCaller tokenCaller) {
        Intrinsics.checkParameterIsNotNull(tokenCaller, "tokenCaller");
        return 0;
    }

    public static final class Operator_factory {
        private Operator_factory() {
            super();
        }

        public final Operator parseAt(CharSequence str, int startPos, com.garvalio.formula.Token type) {
            Intrinsics.checkParameterIsNotNull(str, "str");
            Intrinsics.checkParameterIsNotNull(type, "type");
            int strLen = str.length();
            char secondaryChar = 0;

            if (startPos < strLen) {
                char ch = str.charAt(startPos);
                if (type == com.garvalio.formula.Token.NUM_OP && (ch == '\u00f7')) {
                    return Operator.DIVIDE;
                } else if (type == com.garvalio.formula.Token.NUM_OP && (ch == '\u00d7' || ch == 'X' || ch == 'x') ) {

                        return Operator.MULTIPLY;
                    } else {
                        if (type == com.garvalio.formula.Token.BOOL1_OP) {
                            int i = startPos + 1;
                            if (i < strLen) {
                                char tmp = str.charAt(i);

                                if (tmp == '=') {
                                    secondaryChar = tmp;
                                }
                            }
                        }

                        OperatorToken.Operator[] operators = OperatorToken.Operator.values();

                        for (Operator operator : operators) {
                            if (type == operator.getOperandType() && operator.matchesSymbol(ch, secondaryChar)) {
                                return operator;
                            }
                    }
                }
            }

            return null;
        }

        public final List<List<Operator>> getPrecedenceLevels() {
            return OperatorToken.getPrecedenceLevels();
        }
    }

    private final static  List<List<Operator>> precedenceLevels;

    public final static List<List<Operator>> getPrecedenceLevels() {
        return precedenceLevels;
    }

    public final static Operator_factory factory = new Operator_factory();
}
