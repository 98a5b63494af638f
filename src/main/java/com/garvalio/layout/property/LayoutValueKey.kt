/*
 * Names each layout property with its key, value type and default. Operations go to that
 * property's binder in an array from createDefaultValues, found by the constant's ordinal. Callers
 * create the array once and pass it to these methods to bind views, read intents and write intents
 * or JSON. Methods that take only an Intent act on its extras directly.
 */
package com.garvalio.layout.property

import android.content.Intent
import android.view.View
import com.garvalio.form.layout.LayoutItem
import org.json.JSONObject

/**
 * Each constant's ordinal indexes the array from createDefaultValues, so both must keep the same
 * order. The LVInt and StringBinder casts below depend on it.
 */
internal enum class LayoutValueKey(
        private val type: ValueType,
        private val key: String,
        private val defaultValue: Any?,
        useObject: Boolean) {

    /**
     * The default is null, so writeDefault puts no extra for this key.
     */
    PROMPT_VALUE(ValueType.STRING, "prompt", null, false),
    /**
     * The COLOR type stores its default as an Int extra; updateInt and getIntValue apply only to
     * this constant here.
     */
    PROMPT_TEXT_COLOR(ValueType.COLOR, "promptColor", LayoutItem.DEFAULT_OUTLINE_COLOR, false);

    fun putIntValue(intent: Intent, value: Int) {
        intent.putExtra(key, value)
    }

    fun putStringValue(intent: Intent, value: String?) {
        intent.putExtra(key, value)
    }

    fun bindView(mLValues: Array<FieldBinder<*>>, view: View) {
        mLValues[ordinal].bind(view)
    }

    fun writeDefault(intent: Intent) {
        type.putToIntent(key, defaultValue, intent)
    }

    fun hasValueIn(data: Intent) : Boolean {
        return data.hasExtra(key)
    }

    fun removeExtra(intent: Intent) {
        intent.removeExtra(key)
    }

    /**
     * A null intent throws here through the !! rather than being skipped.
     */
    fun writeToIntentValue(lv: Array<FieldBinder<*>>, intent: Intent?) {
        lv[ordinal].writeExtra(key, intent!!)
    }

    fun writeToJsonValue(lv: Array<FieldBinder<*>>, jsonObject: JSONObject) {
        lv[ordinal].writeJson(key, jsonObject)
    }

    /**
     * The binder is refreshed from its view first, so the intent gets the value currently on
     * screen rather than the last stored one.
     */
    fun prepareAndWrite(lValues: Array<FieldBinder<*>>, intent: Intent) {
        lValues[ordinal].apply {
            readFromBinder()
            writeExtra(key, intent)
        }
    }

    fun readFromData(lv: Array<FieldBinder<*>>, data: Intent) {
        lv[ordinal].loadFromIntent(key, data)
    }

    fun readFromIntent(lValues: Array<FieldBinder<*>>, data: Intent) : Boolean {
        return lValues[ordinal].readExtra(key, data)
    }

    fun updateFromIntent(lv: Array<FieldBinder<*>>, data: Intent, setOnDiff: Boolean) : Boolean {
        return lv[ordinal].readExtraWithDefault(key, data, setOnDiff)
    }

    fun updateInt(lv: Array<FieldBinder<*>>, value: Int, setOnDiff: Boolean) : Boolean {
        return (lv[ordinal] as LVInt).updateFrom(value, setOnDiff)
    }

    fun updateString(lv: Array<FieldBinder<*>>, value: String?, setOnDiff: Boolean) : Boolean {
        return (lv[ordinal] as StringBinder).setFromString(value, setOnDiff)
    }

    /**
     * Refreshes the binder from its view, then reports whether that left it marked as changed.
     */
    fun validate(lValues: Array<FieldBinder<*>>) : Boolean {
        lValues[ordinal].apply {
            readFromBinder()
            return isChanged
        }
    }

    fun getIntFrom(intent: Intent) : Int {
        // Throws when the key is absent, unlike getStringFrom, which returns null; hasValueIn can
        // check first.
        return if (intent.hasExtra(key))
            intent.getIntExtra(key, 0)
        else
            throw IllegalStateException("LVal missing value for " + key)
    }

    fun getStringFrom(intent: Intent) : String? {
        return intent.getStringExtra(key)
    }

    fun getIntValue(lv: Array<FieldBinder<*>>) : Int? {
        return (lv[ordinal] as LVInt).getValue()
    }

    fun getStringValue(lv: Array<FieldBinder<*>>) : String? {
        return (lv[ordinal] as StringBinder).getValue()
    }

    companion object {

        /**
         * Every call builds a new array with new binders, so each caller's values are independent.
         */
        @JvmStatic
        fun createDefaultValues() : Array<FieldBinder<*>> {
            // One binder per constant, in declaration order: StringBinder for PROMPT_VALUE, and LVInt
            // for PROMPT_TEXT_COLOR with the same default colour.
            return arrayOf(
                    StringBinder(null),
                    LVInt(LayoutItem.DEFAULT_OUTLINE_COLOR)
            )
        }
    }
}
