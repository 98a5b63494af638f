package com.garvalio.layout.property;

/* Case indices for switch statements over FieldType */
public final class FieldTypeSwitchMap {

    /**
     * Maps each FieldType ordinal to a case number from 1 to 7. Types not listed here stay 0.
     */
    public static final int[] $SwitchMap$com$garvalio$form$layout$property$FieldType = new int[FieldType.values().length];

    static {
        int[] mapping = $SwitchMap$com$garvalio$form$layout$property$FieldType;
        mapping[FieldType.INT.ordinal()] = 1;
        mapping[FieldType.COLOR.ordinal()] = 2;
        mapping[FieldType.DOUBLE.ordinal()] = 3;
        mapping[FieldType.STRING.ordinal()] = 4;
        mapping[FieldType.PROMPT_SIZE.ordinal()] = 5;
        mapping[FieldType.FIELD_SIZE.ordinal()] = 6;
        mapping[FieldType.LAYOUT.ordinal()] = 7;
    }
}
