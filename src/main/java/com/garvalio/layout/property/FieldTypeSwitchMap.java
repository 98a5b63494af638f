package com.garvalio.layout.property;

/* Case indices for switch statements over ValueType */
public final class FieldTypeSwitchMap {

    /**
     * Maps each ValueType ordinal to a case number from 1 to 7. Types not listed here stay 0.
     */
    public static final int[] $SwitchMap$com$garvalio$form$layout$property$FieldType = new int[ValueType.values().length];

    static {
        int[] mapping = $SwitchMap$com$garvalio$form$layout$property$FieldType;
        mapping[ValueType.INT.ordinal()] = 1;
        mapping[ValueType.COLOR.ordinal()] = 2;
        mapping[ValueType.DOUBLE.ordinal()] = 3;
        mapping[ValueType.STRING.ordinal()] = 4;
        mapping[ValueType.PROMPT_SIZE.ordinal()] = 5;
        mapping[ValueType.FIELD_SIZE.ordinal()] = 6;
        mapping[ValueType.LAYOUT.ordinal()] = 7;
    }
}
