/*
 * Lists the value types a token's DataType can carry, which Token.getDataType converts.
 */
package com.garvalio.formula;

public enum DataType {
    NONE, NUMBER, TEXT, BOOLEAN, FIELD_TEXT, FIELD_NUM, FIELD_PIC;
}
