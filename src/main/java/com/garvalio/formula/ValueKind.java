/*
 * Describes what a value or argument slot holds and links each kind back to its tokens: the NAME,
 * START and END triple, the layout-start token and the comma. Token.getDataType and getFlagType
 * produce these kinds, and accepts decides whether a slot of one kind may take a value of another.
 * PARENT, BOOLEAN, FIELD and NONE leave some or all token links null.
 */
package com.garvalio.formula;

public enum ValueKind {

    PARENT(null, null, null, null, null),
    TEXT(Token.TEXT_FIELD_VAL_NAME, Token.TEXT_FIELD_VAL_START, Token.TEXT_FIELD_VAL_END, Token.LAYOUT_START_TEXT, Token.TEXT_COMMA),
    NUMBER(Token.NUM_FIELD_VAL_NAME, Token.NUM_FIELD_VAL_START, Token.NUM_FIELD_VAL_END, Token.LAYOUT_START_NUM, Token.NUM_COMMA),
    BOOLEAN(null, null, null, Token.LAYOUT_START_BOOLEAN, null),
    FIELD(null, null, null, null, null),
    TEXT_FIELD(Token.TEXT_FIELD_NAME, Token.TEXT_FIELD_START, Token.TEXT_FIELD_END, null, Token.TEXT_COMMA),
    /**
     * All three field kinds use TEXT_COMMA as their separator.
     */
    NUM_FIELD(Token.NUM_FIELD_NAME, Token.NUM_FIELD_START, Token.NUM_FIELD_END, null, Token.TEXT_COMMA),
    PIC_FIELD(Token.PIC_FIELD_NAME, Token.PIC_FIELD_START, Token.PIC_FIELD_END, null, Token.TEXT_COMMA),

    NONE(null, null, null, null, null);

    private final Token name;
    private final Token start;
    private final Token end;
    private final Token layoutStart;
    private final Token comma;

    ValueKind(Token name, Token start, Token end, Token layoutStart, Token comma) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.layoutStart = layoutStart;
        this.comma = comma;
    }

    /**
     * Returns null for PARENT, BOOLEAN, FIELD and NONE.
     */
    public Token getComma() {
        return this.comma;
    }

    public Token getEnd() {
        return end;
    }

    public Token getName() {
        return name;
    }

    public Token getStart() {
        return start;
    }

    /**
     * Set only for TEXT, NUMBER and BOOLEAN; null otherwise.
     */
    public Token getLayoutStart() {
        return layoutStart;
    }

    /**
     * Asks whether this slot kind takes a value of the given kind. The argument is checked first,
     * then the receiver, so TEXT.accepts(NUMBER) is true and NUMBER.accepts(TEXT_FIELD) is false.
     */
    public boolean accepts(ValueKind kind) {

        // A PARENT argument is accepted by every receiver, NONE included.
        if (kind == ValueKind.PARENT) {
            return true;
        }

        if (kind == ValueKind.NONE) {
            return false;
        }

        // A PIC_FIELD value fits only a PIC_FIELD slot, even where the default branch below would
        // accept anything.
        if (kind == ValueKind.PIC_FIELD) {
            return this == ValueKind.PIC_FIELD;
        }

        switch (this) {

            case PIC_FIELD:
                return kind == PIC_FIELD;
            case NONE:
                return false;
            case TEXT_FIELD:
                return kind == TEXT_FIELD;
            // A number slot also takes a numeric field, but not the reverse.
            case NUMBER:
                return kind == NUMBER || kind == NUM_FIELD;
            case NUM_FIELD:
                return kind == NUM_FIELD;
            // PARENT, TEXT, BOOLEAN and FIELD slots take any argument that got this far.
            default:
                return true;
        }
    }
}
