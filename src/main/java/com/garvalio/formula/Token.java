/*
 * Defines the tokens a formula is split into, each tagged with a code, a TokenKind, a BlockType
 * position, a DataType and a bitmask of flags. The predicates below read these tags, mostly
 * through the TokenKind booleans, so callers can test what may stand before or after a token
 * without listing constants. getDataType and getFlagType turn the DataType and the flag bits into
 * a ValueKind, and ValueKind points back at the START, NAME, END, layout-start and comma tokens
 * for each kind. Names of fields, hints and variables are written as START, NAME, END triples
 * whose BlockType marks the position, and toBaseToken folds each triple onto its NAME token.
 */
package com.garvalio.formula;

public enum Token {

    // enum constants associate (code, TokenKind, BlockType, DataType, flags)
    LAYOUT_START_NUM(0, TokenKind.CONTROL, BlockType.NOT_USED, DataType.NUMBER, 0),              //  Start of expression numeric result.
    LAYOUT_START_TEXT(0, TokenKind.CONTROL, BlockType.NOT_USED, DataType.TEXT, 0),               //  Start of expression text result.
    LAYOUT_START_BOOLEAN(0, TokenKind.CONTROL, BlockType.NOT_USED, DataType.BOOLEAN, 0),               //  Start of expression boolean result.
    /**
     * Flags 5 set bit 1 and bit 4, so hasFlagBit is true and getFlagType gives NUMBER;
     * TEXT_COMMA's 3 gives TEXT in the same way.
     */
    NUM_COMMA(0, TokenKind.FUNCTION, BlockType.NOT_USED, DataType.NUMBER, 5),
    TEXT_COMMA(0, TokenKind.FUNCTION, BlockType.NOT_USED, DataType.TEXT, 3),               //  Text function arg separator.
    START_NUM_PREN(0, TokenKind.VALUE_NUM_PREN, BlockType.NOT_USED, DataType.NUMBER, 4),      //  Start numeric expression in parentheses.
    /**
     * Flags of 1 set only the hasFlagBit bit, so getFlagType returns null for this and for every
     * other end-paren and function-end token.
     */
    END_NUM_PREN(0, TokenKind.CONTROL_END_PREN, BlockType.NOT_USED, DataType.NUMBER, 1),      //  Stop numeric expression in parentheses.
    START_BOOL_PREN(0, TokenKind.VALUE_BOOL_PREN, BlockType.NOT_USED, DataType.BOOLEAN, 8),     //  Start boolean expression in parentheses.
    END_BOOL_PREN(0, TokenKind.CONTROL_END_PREN, BlockType.NOT_USED, DataType.BOOLEAN, 1),     //  Stop boolean expression in parentheses.
    START_TEXT_PREN(0, TokenKind.VALUE_TEXT_PREN, BlockType.NOT_USED, DataType.TEXT, 2),        //  Start text expression in parentheses.
    END_TEXT_PREN(0, TokenKind.CONTROL_END_PREN, BlockType.NOT_USED, DataType.TEXT, 1),        //  Stop text expression in parentheses.
    WHITE_SPACE(0, TokenKind.CONTROL, BlockType.NOT_USED, DataType.NONE, 0),
    END(0, TokenKind.CONTROL, BlockType.NOT_USED, DataType.NONE, 0),
    EMPTY(0, TokenKind.CONTROL, BlockType.NOT_USED, DataType.NONE, 0),
    OUT_OF_BOUNDS(0, TokenKind.CONTROL, BlockType.NOT_USED, DataType.NONE, 0),

    /**
     * Each START, NAME, END triple shares one TokenKind and DataType and differs only in
     * BlockType, which isBlockStart and isBlockEnd read.
     */
    TEXT_FIELD_VAL_START(0, TokenKind.VALUE_TEXT_FIELD, BlockType.BLOCK_START, DataType.TEXT, 0),
    TEXT_FIELD_VAL_NAME(0, TokenKind.VALUE_TEXT_FIELD, BlockType.BLOCK_NAME, DataType.TEXT, 0),
    TEXT_FIELD_VAL_END(0, TokenKind.VALUE_TEXT_FIELD, BlockType.BLOCK_END, DataType.TEXT, 0),

    NUM_FIELD_VAL_START(0, TokenKind.VALUE_NUM_FIELD, BlockType.BLOCK_START, DataType.NUMBER, 0),
    NUM_FIELD_VAL_NAME(0, TokenKind.VALUE_NUM_FIELD, BlockType.BLOCK_NAME, DataType.NUMBER, 0),
    NUM_FIELD_VAL_END(0, TokenKind.VALUE_NUM_FIELD, BlockType.BLOCK_END, DataType.NUMBER, 0),

    TEXT_FIELD_START(0, TokenKind.FIELD_TEXT, BlockType.BLOCK_START, DataType.FIELD_TEXT, 0),
    TEXT_FIELD_NAME(0, TokenKind.FIELD_TEXT, BlockType.BLOCK_NAME, DataType.FIELD_TEXT, 0),
    TEXT_FIELD_END(0, TokenKind.FIELD_TEXT, BlockType.BLOCK_END, DataType.FIELD_TEXT, 0),

    NUM_FIELD_START(0, TokenKind.FIELD_NUM, BlockType.BLOCK_START, DataType.FIELD_NUM, 0),
    NUM_FIELD_NAME(0, TokenKind.FIELD_NUM, BlockType.BLOCK_NAME, DataType.FIELD_NUM, 0),
    NUM_FIELD_END(0, TokenKind.FIELD_NUM, BlockType.BLOCK_END, DataType.FIELD_NUM, 0),

    PIC_FIELD_START(0, TokenKind.FIELD_PIC, BlockType.BLOCK_START, DataType.FIELD_PIC, 0),
    PIC_FIELD_NAME(0, TokenKind.FIELD_PIC, BlockType.BLOCK_NAME, DataType.FIELD_PIC, 0),
    PIC_FIELD_END(0, TokenKind.FIELD_PIC, BlockType.BLOCK_END, DataType.FIELD_PIC, 0),

    HINT_START(0, TokenKind.VALUE_HINT, BlockType.BLOCK_START, DataType.NONE, 0),
    HINT_NAME(0, TokenKind.VALUE_HINT, BlockType.BLOCK_NAME, DataType.NONE, 0),
    HINT_END(0, TokenKind.VALUE_HINT, BlockType.BLOCK_END, DataType.NONE, 0),

    NUM_VAR_START(0, TokenKind.VALUE_VAR, BlockType.BLOCK_START, DataType.NUMBER, 0),
    NUM_VAR_NAME(0, TokenKind.VALUE_VAR, BlockType.BLOCK_NAME, DataType.NUMBER, 0),
    NUM_VAR_END(0, TokenKind.VALUE_VAR, BlockType.BLOCK_END, DataType.NUMBER, 0),

    TEXT_VAR_START(0, TokenKind.VALUE_VAR, BlockType.BLOCK_START, DataType.TEXT, 0),
    TEXT_VAR_NAME(0, TokenKind.VALUE_VAR, BlockType.BLOCK_NAME, DataType.TEXT, 0),
    TEXT_VAR_END(0, TokenKind.VALUE_VAR, BlockType.BLOCK_END, DataType.TEXT, 0),

    NUM_SIGN(0, TokenKind.VALUE_NUM, BlockType.NOT_USED, DataType.NUMBER, 0),        //  Sign of the value
    NUM_POINT(0, TokenKind.VALUE_NUM, BlockType.NOT_USED, DataType.NUMBER, 0),        //  Decimal point.
    NUM_VALUE(0, TokenKind.VALUE_NUM, BlockType.NOT_USED, DataType.NUMBER, 0),        //  Digit or series of digits.

    /**
     * Flags 2 make getFlagType report TEXT while the NONE DataType makes getDataType report NONE.
     */
    START_PREN0(0, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NONE, 2),

    TEXT_FUNCTION_START(0, TokenKind.FUNCTION_TEXT, BlockType.NOT_USED, DataType.TEXT, 0),
    TEXT_FUNCTION_END(0, TokenKind.FUNCTION_END_PREN, BlockType.NOT_USED, DataType.TEXT, 1),

    /**
     * The codes 1 to 3 are what tell TEXT_ARG_PREN1, 2 and 3 apart; getCode returns them.
     */
    TEXT_ARG_PREN1(1, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.TEXT, 2),
    TEXT_ARG_PREN2(2, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.TEXT, 2),
    TEXT_ARG_PREN3(3, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.TEXT, 2),

    NUM_ARG_PREN1(1, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NUMBER, 4),
    NUM_ARG_PREN2(2, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NUMBER, 4),
    NUM_ARG_PREN3(3, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NUMBER, 4),

    NUM_FUNCTION_START(0, TokenKind.FUNCTION_NUM, BlockType.NOT_USED, DataType.NUMBER, 0),
    NUM_FUNCTION_END(0, TokenKind.FUNCTION_END_PREN, BlockType.NOT_USED, DataType.NUMBER, 1),

    BOOL_ARG_PREN3(3, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.BOOLEAN, 8),

    /**
     * Flags 0, so hasFlags is false and getFlagType returns null.
     */
    PARENT_START_PREN1(1, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NONE, 0),

    /**
     * Flags 32, 64 and 16 make getFlagType return TEXT_FIELD, NUM_FIELD and PIC_FIELD.
     */
    TEXT_FIELD_ARG_PREN1(1, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NONE, 32),
    NUM_FIELD_ARG_PREN1(1, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NONE, 64),
    PIC_FIELD_ARG_PREN1(1, TokenKind.FUNCTION_START_PREN, BlockType.NOT_USED, DataType.NONE, 16),

    PARENT_FUNCTION_END(0, TokenKind.FUNCTION_END_PREN, BlockType.NOT_USED, DataType.NONE, 1),
    QUOTE_START(0, TokenKind.VALUE_TEXT, BlockType.NOT_USED, DataType.TEXT, 0), //  Quote for a literal text String.
    TEXT(0, TokenKind.VALUE_TEXT, BlockType.NOT_USED, DataType.TEXT, 0),        //  Literal text String.
    QUOTE_END(0, TokenKind.VALUE_TEXT, BlockType.NOT_USED, DataType.TEXT, 0),        //  Quote for a literal text String.

    //  ACTION TOKENS
    NUM_OP(0, TokenKind.ACTION_NUM, BlockType.NOT_USED, DataType.NONE, 0),
    TEXT_OP(0, TokenKind.ACTION_TEXT, BlockType.NOT_USED, DataType.NONE, 0),
    BOOL1_OP(0, TokenKind.ACTION_BOOL, BlockType.NOT_USED, DataType.NONE, 0),
    BOOL1_ONLY_OP(0, TokenKind.ACTION_BOOL, BlockType.NOT_USED, DataType.NONE, 0),
    /**
     * isSeparator groups this operator with the two comma tokens.
     */
    BOOL_SEP_OP(0, TokenKind.ACTION_BOOL, BlockType.NOT_USED, DataType.NONE, 0),
    BOOL2_OP(0, TokenKind.ACTION_BOOL, BlockType.NOT_USED, DataType.NONE, 0),
    BOOL2X_OP(0, TokenKind.ACTION_BOOL, BlockType.NOT_USED, DataType.NONE, 0),
    ;

    private final int code;
    private final TokenKind kind;
    private final BlockType block;
    private final DataType dataType;
    /**
     * Bitmask: bit 1 is read by hasFlagBit, bits 2, 4, 8, 16, 32 and 64 by getFlagType.
     */
    private final int flags;

    Token(int code, TokenKind kind, BlockType block, DataType dataType, int flags) {
        this.code = code;
        this.kind = kind;
        this.block = block;
        this.dataType = dataType;
        this.flags = flags;
    }

    /**
     * True only for the two commas and the closing tokens (end parens and function ends), the ones
     * whose flags are odd.
     */
    public boolean hasFlagBit() {
        return (flags & 1) == 1;
    }

    /**
     * Collapses the three numeric literal parts onto NUM_VALUE and each START, NAME, END triple
     * onto its NAME token, so NUM_SIGN gives NUM_VALUE and HINT_END gives HINT_NAME; any other
     * token maps to itself.
     */
    public Token toBaseToken() {
        switch (this) {
            case NUM_SIGN:
            case NUM_POINT:
            case NUM_VALUE:
                return NUM_VALUE;
            case NUM_FIELD_VAL_NAME:
            case NUM_FIELD_VAL_START:
            case NUM_FIELD_VAL_END:
                return NUM_FIELD_VAL_NAME;
            case TEXT_FIELD_VAL_NAME:
            case TEXT_FIELD_VAL_START:
            case TEXT_FIELD_VAL_END:
                return TEXT_FIELD_VAL_NAME;
            case HINT_NAME:
            case HINT_START:
            case HINT_END:
                return HINT_NAME;
            case TEXT_VAR_NAME:
            case TEXT_VAR_START:
            case TEXT_VAR_END:
                return TEXT_VAR_NAME;
            case NUM_VAR_NAME:
            case NUM_VAR_START:
            case NUM_VAR_END:
                return NUM_VAR_NAME;
            case TEXT_FIELD_NAME:
            case TEXT_FIELD_START:
            case TEXT_FIELD_END:
                return TEXT_FIELD_NAME;
            case NUM_FIELD_NAME:
            case NUM_FIELD_START:
            case NUM_FIELD_END:
                return NUM_FIELD_NAME;
            case PIC_FIELD_NAME:
            case PIC_FIELD_START:
            case PIC_FIELD_END:
                return PIC_FIELD_NAME;
            default:
                return this;

        }
    }

    /**
     * Tests bits in the order 2, 8, 4, 16, 32, 64 and returns the first match, so a mask holding
     * both 2 and 4 would report TEXT; null when none of these bits is set, as with flags 0 or 1.
     */
    public ValueKind getFlagType() {

        if ((this.flags & 2) == 2) {
            return ValueKind.TEXT;
        }

        if ((this.flags & 8) == 8) {
            return ValueKind.BOOLEAN;
        }

        if ((this.flags & 4) == 4) {
            return ValueKind.NUMBER;
        }

        if ((this.flags & 16) == 16) {
            return ValueKind.PIC_FIELD;
        }

        if ((this.flags & 32) == 32) {
            return ValueKind.TEXT_FIELD;
        }

        if ((this.flags & 64) == 64) {
            return ValueKind.NUM_FIELD;
        }

        return null;
    }

    /**
     * Maps the DataType tag to a ValueKind; NONE has no case and falls through to ValueKind.NONE,
     * as for HINT_NAME or WHITE_SPACE.
     */
    public ValueKind getDataType() {

        switch (dataType) {

            case NUMBER:
                return ValueKind.NUMBER;

            case TEXT:
                return ValueKind.TEXT;

            case BOOLEAN:
                return ValueKind.BOOLEAN;

            case FIELD_TEXT:
                return ValueKind.TEXT_FIELD;

            case FIELD_NUM:
                return ValueKind.NUM_FIELD;

            case FIELD_PIC:
                return ValueKind.PIC_FIELD;

        }

        return ValueKind.NONE;
    }

    /**
     * True for any non-zero mask, including the lone bit 1 that getFlagType ignores.
     */
    public boolean hasFlags() {
        return this.flags != 0;
    }

    /**
     * True only for the seven operator tokens, whose kinds are the ACTION_ ones.
     */
    public boolean isAction() {
        return kind.action;
    }

    public boolean isBlockEnd() {
        return block == BlockType.BLOCK_END;
    }

    public boolean isBlockStart() {
        return block == BlockType.BLOCK_START;
    }

    /**
     * True for the five BOOL operator tokens.
     */
    public boolean isBoolAction() {
        return kind == TokenKind.ACTION_BOOL;
    }

    public boolean isComma() {
        return this == NUM_COMMA || this == TEXT_COMMA;
    }

    public boolean isEnd() {
        return this == END;
    }

    /**
     * Covers the three END_ paren tokens (CONTROL_END_PREN) and the three function ends,
     * PARENT_FUNCTION_END included.
     */
    public boolean isClosing() {
        return isEndParen() || kind.isFunctionEnd();
    }

    /**
     * True for the field-value triples (VALUE_TEXT_FIELD, VALUE_NUM_FIELD) and the text, number
     * and picture field triples.
     */
    public boolean isField() {
        return kind.field;
    }

    public boolean isFunctionEnd() {
        return kind.isFunctionEnd();
    }

    /**
     * kind.function is set for the FUNCTION_TEXT, FUNCTION_NUM, FUNCTION_BOOL and FUNCTION kinds,
     * so this holds for the two function starts and both commas.
     */
    public boolean isFunction() {
        return kind.function;
    }

    /**
     * kind.parenthesized is set only for FUNCTION_START_PREN, so this holds for START_PREN0 and
     * the ARG_PREN and PARENT_START_PREN1 tokens, not for START_NUM_PREN.
     */
    public boolean isParenthesized() {
        return kind.parenthesized;
    }

    /**
     * True for NUM_SIGN, NUM_POINT and NUM_VALUE.
     */
    public boolean isNumValue() {
        return kind == TokenKind.VALUE_NUM;
    }

    /**
     * Function ends are excluded here because their kind is FUNCTION_END_PREN; isClosing covers
     * both.
     */
    public boolean isEndParen() {
        return kind == TokenKind.CONTROL_END_PREN;
    }

    /**
     * kind.functionArg is set only for the three VALUE_*_PREN kinds, so this holds just for
     * START_NUM_PREN, START_BOOL_PREN and START_TEXT_PREN.
     */
    public boolean isFunctionLike() {
        return kind.functionArg;
    }

    /**
     * Together this covers the three START_ paren tokens and every FUNCTION_START_PREN token.
     */
    public boolean isFunctionOrParen() {
        return kind.functionArg || kind.parenthesized;
    }

    public boolean isText() {
        return this == TEXT;
    }

    /**
     * All three pieces of a quoted string: both quote tokens and the TEXT between them.
     */
    public boolean isTextLiteral() {
        return this == QUOTE_START || this == TEXT || this == QUOTE_END;
    }

    /**
     * kind.value is set for the VALUE_ kinds and for FUNCTION_TEXT, FUNCTION_NUM and
     * FUNCTION_BOOL.
     */
    boolean isValue() {
        return kind.value;
    }

    /**
     * 0 for most tokens; 1 to 3 on the argument-opening tokens numbered in their names.
     */
    public int getCode() {
        return code;
    }

    public boolean isQuote() {
        return this == QUOTE_START || this == QUOTE_END;
    }

    public boolean isTextStart() {
        return this == QUOTE_START;
    }

    public boolean isTextEnd() {
        return this == QUOTE_END;
    }

    /**
     * Ends the expression before it, so an operand may follow: an operator, a comma, an opening
     * paren or the layout start.
     */
    public boolean isExpressionEnd() {
        // Closing tokens are left out, so after END_NUM_PREN an operand is not expected.
        return isAction() || isComma() || isFunctionOrParen()
                || this == LAYOUT_START_NUM || this == LAYOUT_START_TEXT || this == LAYOUT_START_BOOLEAN;
    }

    /**
     * A numeric operand that is not a literal: numeric field or variable value, numeric function
     * end or END_NUM_PREN.
     */
    public boolean isNumeric() {
        // NUM_VALUE fails both halves (block NOT_USED, not closing) and NUM_FIELD_NAME fails
        // because its DataType is FIELD_NUM.
        return dataType == DataType.NUMBER && (block != BlockType.NOT_USED || isClosing());
    }

    /**
     * True for HINT_START, HINT_NAME and HINT_END.
     */
    public boolean isHint() {
        return kind == TokenKind.VALUE_HINT;
    }

    /**
     * An operand may end right before it: the end, an operator, a closing paren or function end,
     * or a comma.
     */
    public boolean isOperand() {
        return isEnd() || isAction() || isClosing() || isComma();
    }

    /**
     * The two commas and BOOL_SEP_OP.
     */
    public boolean isSeparator() {
        return isComma() || this == BOOL_SEP_OP;
    }
}
