/*
 * Holds an enum setting stored by constant name, turning names back into constants with a
 * caller-supplied parser that also receives the fallback constant.
 */
package com.garvalio.json.param;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnumParam<T extends Enum<T>> extends Param<T> {
    private final EnumParser<T> parser;

    @FunctionalInterface
    public interface EnumParser<T> {
        T parse(String name, T defaultValue);
    }

    public EnumParam(String jsonKey, EnumParser<T> parser, T defaultValue) {
        super(jsonKey, defaultValue);
        this.parser = parser;
    }

    @Override
    public int hash() {
        T value = getValue();
        return value != null ? value.hashCode() : 0;
    }

    public void readJsonWithDefault(JSONObject jsonObj, T defaultValue) {
        // optString gives an empty string for a missing key, so the parser receives that empty
        // string together with the fallback.
        String name = jsonObj.optString(getKey());
        EnumParser<T> enumParser = parser;
        setValue(enumParser.parse(name, defaultValue != null ? defaultValue : getDefaultValue()));
    }

    @Override
    public void readJson(JSONObject jsonObj) {
        readJsonWithDefault(jsonObj, null);
    }

    @Override
    public void writeJson(JSONObject jsonObj) throws JSONException {
        T value = getValue();
        if (value != null) {
            jsonObj.put(getKey(), value.name());
        } else {
            // Putting null removes the key from the JSONObject, so a param with no value and no
            // default writes nothing.
            jsonObj.put(getKey(), null);
        }
    }

    @Override
    public void readParcel(Parcel parcel) {
        String name = parcel.readString();
        // A name read from a Parcel is parsed with a null fallback, so an unrecognized name yields
        // whatever the parser returns for null.
        setValue(name != null ? parser.parse(name, null) : null);
    }

    @Override
    public void writeParcel(Parcel dest) {
        T value = getValue();
        dest.writeString(value != null ? value.name() : null);
    }
}
