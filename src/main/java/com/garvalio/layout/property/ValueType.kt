/*
 * Defines how a layout value of each type is stored as an Intent extra: whole numbers and colours
 * as Int, decimals as Double, text as String, and the three size and position enums as their
 * ordinals.
 */
package com.garvalio.layout.property

import android.content.Intent

internal enum class ValueType {
    INT,
    STRING,
    PROMPT_SIZE,
    FIELD_SIZE,
    LAYOUT,
    DOUBLE,
    COLOR;

    fun putToIntent(key: String, value: Any?, intent: Intent) {
        when (this) {
            // A null value writes nothing, so the extra stays absent and hasExtra reports false.
            INT, COLOR -> if (value != null)
                intent.putExtra(key, value as Int)
            DOUBLE -> if (value != null)
                intent.putExtra(key, value as Double)
            STRING -> if (value != null)
                intent.putExtra(key, value as String?)
            PROMPT_SIZE -> if (value != null)
                // Values are stored by ordinal, so reordering PromptTextSize, FieldTextSize or
                // PromptPosition changes what stored numbers read back as.
                intent.putExtra(key, (value as PromptTextSize).ordinal)
            FIELD_SIZE -> if (value != null)
                intent.putExtra(key, (value as FieldTextSize).ordinal)
            LAYOUT -> if (value != null)
                intent.putExtra(key, (value as PromptPosition).ordinal)
        }
    }
}
