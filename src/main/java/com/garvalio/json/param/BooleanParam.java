/*
 * Holds a boolean setting, read from JSON with a layered fallback and sent through a Parcel as a
 * single byte.
 */
package com.garvalio.json.param;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public final class BooleanParam extends Param<Boolean> {

    /**
     * The default is a primitive and so never null, which means getValue never returns null for
     * this class.
     */
    public BooleanParam(String jsonKey, boolean defaultValue) {
        super(jsonKey, defaultValue);
    }

    @Override
    public int hash() {
        Boolean value = getValue();
        return value != null ? (value ? 1 : 0) : 0;
    }

    public void readJsonWithDefault(JSONObject jsonObj, Boolean defaultValue) {
        // For optBoolean, if the key is not present, fall back to the given default, then the Param's default, then false:
        String key = getKey();
        Boolean fallback = defaultValue;
        if (fallback == null) {
            fallback = getDefaultValue();
        }
        setValue(jsonObj.optBoolean(key, fallback != null ? fallback : false));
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
        // Byte 0 reads as false and 1 as true; 2, or any other byte, reads as null, which getValue
        // then turns into the default.
        Boolean result;
        byte value = parcel.readByte();
        if (value != 0) {
            if (value != 1) {
                result = null;
            } else {
                result = true;
            }

        } else {
            result = false;
        }
        setValue(result);
    }

    @Override
    public void writeParcel(Parcel dest) {
        Boolean value = getValue();
        if (value != null) {
            dest.writeByte(value ? (byte)1 : (byte)0);
        } else {
            // Byte 2 marks a null value so that readParcel can tell it apart from false.
            dest.writeByte((byte)2);
        }
    }

    public final boolean valueOr(boolean defaultValue) {
        return getValue() != null ? getValue() : defaultValue;
    }
}
