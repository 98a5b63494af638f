/*
 * Stores one Int layout property, defaulting to the value given at construction, and moves it
 * between Intent extras, JSON and the FieldBinder state it inherits.
 */
package com.garvalio.layout.property

import android.content.Intent
import org.json.JSONObject

class LVInt internal constructor(private val default: Int) : FieldBinder<Int>() {

    override fun getDefaultValue(): Int = default

    override fun writeExtra(key: String, intent: Intent) {
        intent.putExtra(key, currentValue)
    }

    override fun writeJson(key: String, json: JSONObject) {
        json.put(key, currentValue as Int)
    }

    override fun readExtra(key: String, data: Intent): Boolean {
        // getIntExtra always yields an Int, falling back to the default, so without an override
        // the result is always true.
        return isDifferentFrom(data.getIntExtra(key, defaultValue))
    }

    override fun readExtraWithDefault(key: String, data: Intent, setOnDiff: Boolean): Boolean {
        return updateFrom(data.getIntExtra(key, defaultValue), setOnDiff)
    }

    fun getValue() : Int? {
        return currentValue
    }

    fun isDifferentFrom(value: Int?) : Boolean {
        return if (hasOverride()) {
            currentValue != value
        } else {
            value != null
        }
    }

    fun updateFrom(value: Int?, setOnDiff: Boolean) : Boolean {
        // With an override of 5, updating with 5 returns false when setOnDiff is false and true
        // when it is true; without an override it always returns true. The value is stored in
        // every case.
        val changed = if (hasOverride()) setOnDiff || currentValue != value else true
        setValue(value)
        return changed
    }
}
