/*
 * Reads a nested object under its key through the supplied JsonReader, and falls back to a default
 * when reading fails. Writing uses the value's own toJson and writeParcel. In a Parcel, a presence
 * byte comes first, then the model's own data, which the ParcelReader must read back in the order
 * writeParcel wrote it.
 */
package com.garvalio.json.param;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

// Param holding a nested JSON model object, read through the given JSON and Parcel readers.
public final class ModelParam<T extends com.garvalio.o.param.Param.ParamJson> extends Param<T> {
    private final JsonReader<T> jsonReader;
    private final ParcelReader<T> parcelReader;

    @FunctionalInterface
    public interface JsonReader<T> {
        T read(JSONObject jsonObj, boolean defaultOnEmpty) throws JSONException;
    }

    @FunctionalInterface
    public interface ParcelReader<T> {
        T read(Parcel parcel);
    }

    public ModelParam(String jsonKey, JsonReader<T> jsonReader, ParcelReader<T> parcelReader, T defaultValue) {
        super(jsonKey, defaultValue);
        this.jsonReader = jsonReader;
        this.parcelReader = parcelReader;
    }

    public ModelParam(String jsonKey, JsonReader<T> jsonReader, ParcelReader<T> parcelReader) {
        this(jsonKey, jsonReader, parcelReader, null);
    }

    @Override
    public int hash() {
        T value = getValue();
        return value != null ? value.hashCode() : 0;
    }

    /**
     * optJSONObject gives null both for a missing key and for a value that is not an object, so
     * both cases reach the catch. A JSONException thrown by the reader does the same. Each takes
     * the given default, or else the constructor default. The reader is always called with
     * defaultOnEmpty set to true.
     */
    public void readJsonWithDefault(JSONObject jsonObj, T defaultValue) {
        try {
            JSONObject jsonObject = jsonObj.optJSONObject(getKey());
            JsonReader<T> jsonReader = this.jsonReader;
            // A missing object falls back to the default below
            if (jsonObject == null) {
                throw new IllegalStateException("jsonObject must not be null");
            }
            setValue(jsonReader.read(jsonObject, true));
        } catch (IllegalStateException | JSONException e) {
            setValue(defaultValue != null ? defaultValue : getDefaultValue());
        }

    }

    @Override
    public void readJson(JSONObject jsonObj) {
        readJsonWithDefault(jsonObj, null);
    }

    @Override
    public void writeJson(JSONObject jsonObj) throws JSONException {
        T value = getValue();
        if (value != null) {
            jsonObj.put(getKey(), value.toJson());
        } else {
            // A null value removes the key instead of writing a JSON null.
            jsonObj.remove(getKey());
        }
    }

    @Override
    public void readParcel(Parcel parcel) {
        // Byte 1 means the model's data follows; any other byte reads as null.
        if (parcel.readByte() == 1) {
            setValue(parcelReader.read(parcel));
        } else {
            setValue(null);
        }
    }

    @Override
    public void writeParcel(Parcel dest) {
        T value = getValue();
        if (value != null) {
            dest.writeByte((byte)1);
            value.writeParcel(dest);
        } else {
            dest.writeByte((byte)0);
        }
    }
}
