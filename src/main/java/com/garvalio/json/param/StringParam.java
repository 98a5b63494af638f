/*
 * Holds a string setting that is read from and written to JSON and Parcels.
 */
package com.garvalio.json.param;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringParam extends Param<String> {

    public StringParam(String jsonKey, String defaultValue) {
        super(jsonKey, defaultValue);
    }

    public StringParam(String jsonKey) {
        this(jsonKey, null);
    }

    @Override
    public int hash() {
        String value = getValue();
        return value != null ? value.hashCode() : 0;
    }

    public void readJsonWithDefault(JSONObject jsonObj, String defaultValue) {
        // For optString, if the key is not present, but Param has a non-null default value, return it:
        setValue(jsonObj.optString(getKey(), defaultValue != null ? defaultValue : getDefaultValue()));
    }

    @Override
    public void readJson(JSONObject jsonObj) {
        readJsonWithDefault(jsonObj, null);
    }

    @Override
    public void writeJson(JSONObject jsonObj) throws JSONException {
        jsonObj.put(getKey(), getValue());
    }

    @Override
    public void readParcel(Parcel parcel) {
        // readString may give null, and getValue then falls back to the default. writeParcel
        // writes the effective value, so an unset param is sent holding its default explicitly.
        setValue(parcel.readString());
    }

    @Override
    public void writeParcel(Parcel dest) {
        dest.writeString(getValue());
    }
}
