/*
 * Groups tokens into kinds and stores, per kind, six booleans that Token's predicates read
 * directly. The booleans are package-visible fields with no accessors. A token's kind decides
 * isValue, isAction, isField, isFunction, isFunctionLike and isParenthesized.
 */
package com.garvalio.formula;

public enum TokenKind {
    VALUE_TEXT(true, false, false, false, false, false, false),
    VALUE_TEXT_FIELD(true, false, true, false, false, false, false),
    VALUE_NUM_FIELD(true, false, true, false, false, false, false),
    FIELD_TEXT(false, false, true, false, false, false, false),
    FIELD_NUM(false, false, true, false, false, false, false),
    FIELD_PIC(false, false, true, false, false, false, false),
    FUNCTION_TEXT(true, false, false, true, true, false, false),
    FUNCTION_NUM(true, false, false, true, true, false, false),
    FUNCTION_BOOL(true, false, false, true, true, false, false),
    VALUE_TEXT_PREN(true, false, false, false, false, true, false),
    VALUE_NUM(true, false, false, false, false, false, false),
    VALUE_NUM_PREN(true, false, false, false, false, true, false),
    VALUE_BOOL(true, false, false, false, false, false, false),
    VALUE_BOOL_PREN(true, false, false, false, false, true, false),
    VALUE_HINT(true, false, false, false, false, false, false),
    VALUE_VAR(true, false, false, false, false, false, false),
    ACTION_NUM(false, true, false, false, false, false, false),
    ACTION_TEXT(false, true, false, false, false, false, false),
    ACTION_BOOL(false, true, false, false, false, false, false),
    CONTROL(false, false, false, false, false, false, false),
    FUNCTION_START_PREN(false, false, false, true, false, false, true),
    FUNCTION_END_PREN(false, false, false, true, false, false, false),
    CONTROL_END_PREN(false, false, false, false, false, false, false),
    FUNCTION(false, false, false, true, true, false, false),;

    /**
     * Read by Token.isValue; true for the VALUE_ kinds and the three typed FUNCTION_ kinds.
     */
    final boolean value;
    final boolean action;
    final boolean field;
    /**
     * Taken from the fifth constructor argument.
     */
    final boolean function;
    /**
     * Taken from the sixth argument, which is true only for the VALUE_*_PREN kinds.
     */
    final boolean functionArg;
    /**
     * Taken from the seventh argument, which is true only for FUNCTION_START_PREN.
     */
    final boolean parenthesized;


    //  The fourth argument is not stored.
    TokenKind(boolean value, boolean action, boolean field, boolean fn, boolean function, boolean functionArg, boolean parenthesized) {
        this.value = value;
        this.action = action;
        this.field = field;
        this.function = function;
        this.functionArg = functionArg;
        this.parenthesized = parenthesized;
    }

    /**
     * CONTROL_END_PREN does not count here; Token.isClosing adds it separately.
     */
    boolean isFunctionEnd() {
        return this == TokenKind.FUNCTION_END_PREN;
    }
}
