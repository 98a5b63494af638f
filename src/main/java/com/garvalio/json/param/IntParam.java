/*
 * Holds an integer setting, reading JSON only when the key is present and encoding it in a Parcel
 * behind a presence byte.
 */
package com.garvalio.json.param;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public final class IntParam extends Param<Integer> {

    public IntParam(String jsonKey, int defaultValue) {
        super(jsonKey, defaultValue);
    }

    @Override
    public int hash() {
        Integer value = getValue();
        return value != null ? value.hashCode() : 0;
    }

    /**
     * A present key wins and is read with optInt, which turns numeric strings into numbers and
     * gives 0 for values that are not numbers; an absent key takes the given default, or else the
     * constructor default. Example: {"n":"7"} gives 7, and {} with a null argument gives the
     * constructor's value.
     */
    public void readJsonWithDefault(JSONObject jsonObj, Integer defaultValue) {
        Integer value = defaultValue;
        if (jsonObj.has(getKey())) {
            value = jsonObj.optInt(getKey());
        } else if (value == null){
            value = getDefaultValue();
        }
        setValue(value);

    }

    @Override
    public void readJson(JSONObject jsonObj) {
        // optInt returns 0 rather than null for an absent key, so the key's presence is checked before reading it.
        readJsonWithDefault(jsonObj, null);
    }

    @Override
    public void writeJson(JSONObject jsonObj) throws JSONException {
        jsonObj.put(getKey(), getValue());
    }

    @Override
    public void readParcel(Parcel parcel) {
        // A first byte of 1 means an int follows; any other byte reads as null, which getValue
        // replaces with the default.
        Integer value = parcel.readByte() == 1 ? parcel.readInt() : null;
        setValue(value);
    }

    @Override
    public void writeParcel(Parcel dest) {
        Integer value = getValue();
        if (value != null) {
            dest.writeByte((byte)1);
            dest.writeInt(value);
        } else {
            dest.writeByte((byte)0);
        }
    }

    public final int valueOr(int defaultValue) {
        Integer value = getValue();
        return value != null ? value : defaultValue;
    }


}
