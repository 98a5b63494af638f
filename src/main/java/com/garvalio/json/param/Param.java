/*
 * Base class for a named setting with a fixed default, where each subclass supplies its own JSON
 * and Parcel encoding and its own hash.
 */
package com.garvalio.json.param;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Param<T> {
    private final String key;
    private final T defaultValue;
    private T value;

    public Param(String jsonKey, T defaultValue) {
        this.key = jsonKey;
        this.defaultValue = defaultValue;
    }

    protected final T getDefaultValue() {
        return defaultValue;
    }

    protected final String getKey() {
        return key;
    }

    /**
     * Returns the default whenever no value is set, so setValue(null) brings back the default
     * instead of a stored null.
     */
    public final T getValue() {
        T value = this.value;
        return value != null ? value : defaultValue;
    }

    public final void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Param('" + key + "', '" + getValue() + "')";
    }

    public abstract void readJson(JSONObject jsonObj);
    public abstract void writeJson(JSONObject jsonObj) throws JSONException;
    public abstract void readParcel(Parcel parcel);
    public abstract void writeParcel(Parcel dest);
    public abstract int hash();
}
