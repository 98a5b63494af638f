/*
 * Pairs a GroupAccess with a form access string and carries the pair between components, either as
 * JSON of the form {"formAccess": ..., "groupAccess": {...}} or as a Parcel. fromJson hands the
 * parsed parts to GroupAccess.fromJson to build the instance. It returns null for empty or
 * malformed input, so callers must check for null.
 */
package com.garvalio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FormAccess implements Parcelable{
    public final GroupAccess groupAccess;
    public final String formAccess;

    public FormAccess(GroupAccess groupAccess, String formAccess) {
        this.groupAccess = groupAccess;
        this.formAccess = formAccess;
    }

    /**
     * Missing keys also raise JSONException, so they end in the same logged null result.
     */
    public static FormAccess fromJson(String jsonString) {

        if ( !TextUtils.isEmpty(jsonString)){
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                return GroupAccess.fromJson(
                        jsonObject.getJSONObject("groupAccess"),
                        jsonObject.getString("formAccess")
                        );
            } catch (JSONException ex) {
                Log.d("SF", "Failed loading FormAccess.fromJson "+ex.getMessage() );
            }
        }
        return null;
    }

    /**
     * Returns null if a put fails, and toJsonString passes that null on instead of producing text.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("formAccess",formAccess);
            object.put("groupAccess", groupAccess.toJson());
            return object;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String toJsonString() {
        JSONObject payload = toJson();
        if ( payload != null )
            return payload.toString();
        return null;
    }

    public static final Creator<FormAccess> CREATOR = new Creator<FormAccess>() {
        @Override
        public FormAccess createFromParcel(Parcel in) {
            return new FormAccess(in);
        }

        @Override
        public FormAccess[] newArray(int size) {
            return new FormAccess[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor, which reads the string first and then the
     * GroupAccess.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(formAccess);
        dest.writeParcelable(groupAccess,flags);
    }

    protected FormAccess(Parcel in) {
        formAccess = in.readString();
        groupAccess = in.readParcelable(GroupAccess.class.getClassLoader());
    }
}
