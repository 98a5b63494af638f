/*
 * Holds a database file name and a numeric type, resolves form and group access through FormStore
 * and GroupStore, and converts to and from JSON and Parcel. Types 1 and 3 look up a group id by
 * the form's sync id and then the group itself. Types 2 and 4 are rejected as group types, and any
 * other type throws IllegalStateException.
 */
package com.garvalio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database file name and type used to access a form.
 */
public class SysAccess implements Parcelable {
    public final String fileName;
    public final int dbType;

    public SysAccess(String fileName, int dbType) {
        this.fileName = fileName;
        this.dbType = dbType;
    }

    /**
     * getString and getInt throw JSONException when a key is missing; the result is null when no
     * group or form is found.
     */
    public static FormAccess fromJson(JSONObject config, String formGuid) throws JSONException {
        return new SysAccess(config.getString("fileName"),
                config.getInt("dbType")).openAccess(formGuid);
    }

    // Group database types are rejected.
    public FormAccess openAccess(String formGuid) {
        // Returns null when the group id is empty, when no group is found, or when the group
        // itself has no such form.
        switch(dbType) {
            case 2:
            case 4:
                throw new IllegalStateException("SysAccess has Group dbType");
            case 1:
            case 3:
                String groupGuid = FormStore.getGroupIdBySyncId(this, formGuid);
                if (!TextUtils.isEmpty(groupGuid)) {
                    GroupAccess group = makeGroupAccess(groupGuid);
                    if (group != null) {
                        return group.findForm(formGuid);
                    }
                }
                break;
            default:
                throw new IllegalStateException("SysAccess has unknown dbType " + dbType);
        }
        return null;
    }

    /**
     * Same lookup as openAccess but stops at the group, returning null when the form has no group
     * id.
     */
    public GroupAccess getGroupAccess(String formGuid) {
        switch(dbType) {
            case 2:
            case 4:
                throw new IllegalStateException("SysAccess has Group dbType");
            case 1:
            case 3:
                String groupGuid = FormStore.getGroupIdBySyncId(this, formGuid);
                if (!TextUtils.isEmpty(groupGuid)) {
                    return makeGroupAccess(groupGuid);
                }
                break;
            default:
                throw new IllegalStateException("SysAccess has unknown dbType " + dbType);
        }
        return null;
    }

    /**
     * An empty group id throws before dbType is checked, so even an unknown type reports the
     * missing id first.
     */
    public GroupAccess makeGroupAccess(String groupNumber) {
        if (TextUtils.isEmpty(groupNumber)) {
            throw new IllegalStateException("SysAccess.makeGroupAccess without a GroupGuid");
        }
        GroupAccess result = null;
        switch(dbType) {
            case 2:
            case 4:
                throw new IllegalStateException("SysAccess has Group dbType");
            case 1:
            case 3:
                result = GroupStore.findGroup(this, groupNumber, fileName, dbType);
                break;
            default:
                throw new IllegalStateException("SysAccess has unknown dbType " + dbType);
        }
        return result;
    }

    /**
     * Writes the two keys that fromJson reads and returns null if JSONObject.put throws.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", fileName);
            json.put("dbType", dbType);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public String toString() {
        return "SysAccess{" +
                "fileName='" + fileName + '\'' +
                ", dbType=" + dbType +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the reads in the Parcel constructor, since Parcel values are read
        // back in sequence.
        dest.writeString(fileName);
        dest.writeInt(dbType);
    }

    protected SysAccess(Parcel in) {
        fileName = in.readString();
        dbType = in.readInt();
    }

    /**
     * Used by Android to rebuild SysAccess instances and arrays from a Parcel.
     */
    public static final Creator<SysAccess> CREATOR = new Creator<SysAccess>() {
        @Override
        public SysAccess createFromParcel(Parcel source) {
            return new SysAccess(source);
        }

        @Override
        public SysAccess[] newArray(int size) {
            return new SysAccess[size];
        }
    };
}
