/*
 * Immutable description of one group database: its guid, name, password, file name, type and
 * owning SysAccess. Instances come from a GroupStore cursor row or a Parcel and travel as JSON or
 * as a Parcel. Form lookups for the group go through FormStore and DatabaseManager.
 */
package com.garvalio.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupAccess implements Parcelable {
    public final String guid;
    public final String name;
    public final String password;
    public final String parentGuid;
    public final String fileName;

    public final int groupType;
    public final SysAccess sysAccess;

    /**
     * Cursor columns as in GroupStore.allColumns: 1 _sync_id (guid), 2 title (name), 4 data (kept
     * in parentGuid, which nothing reads), 5 password. Column 3 is not read.
     */
    public GroupAccess(SysAccess access, Cursor c, String fileName, int groupDbType) {
        sysAccess = access;
        this.fileName = fileName;
        groupType = groupDbType;

        guid = c.getString(1);
        name = c.getString(2);
        password = c.getString(5);
        parentGuid = c.getString(4);
    }

    public static FormAccess fromJson(JSONObject jsonObject, String filePath) throws JSONException {
        if(null != jsonObject) {
            // The groupAccess value is read only so that a missing key throws JSONException; the
            // returned FormAccess is whatever SysAccess.fromJson builds from the nested sysAccess
            // object and filePath. A null object gives null.
            jsonObject.getString("groupAccess");
            JSONObject jsonSysAccess = jsonObject.getJSONObject("sysAccess");
            return SysAccess.fromJson(jsonSysAccess, filePath);
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException when no form row has this sync id; findForm returns null in
     * that case instead.
     */
    public FormAccess requireForm(String guid) {
        if(!FormStore.existsBySyncId(this, guid)) {
            throw new IllegalArgumentException("GroupAccess did not find form");
        }
        return new FormAccess(this, guid);
    }

    public FormAccess findForm(String guid) {
        if(FormStore.existsBySyncId(this, guid)) {
            return new FormAccess(this, guid);
        }
        return null;
    }

    public String getFormGuid(String idOrGuid) {
        return FormStore.findFormGuid(sysAccess, idOrGuid);
    }

    public DbSession getFormAccess(String guid) {
        // The handle comes from the DatabaseManager holder for this group, keyed by the form guid.
        return DatabaseManager.getInstance().holderForQuery(this).acquireHandle(guid);
    }

    public JSONObject toJson() {
        // Only guid, fileName, groupType and sysAccess are written, leaving out name, password and
        // parentGuid; on JSONException it prints the trace and returns null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("groupAccess", guid);
            jsonObject.put("fileName", fileName);
            jsonObject.put("groupType", groupType);
            jsonObject.put("sysAccess", sysAccess.toJson());
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Leaves out password and parentGuid.
        return "GroupAccess{" +
                name + " guid='" + guid + '\'' +
                ", fileName='" + fileName + '\'' +
                ", groupDbType=" + groupType +
                ", sysAccess=" + sysAccess +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly: guid, name, fileName,
     * parentGuid, password, groupType, sysAccess.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.guid);
        dest.writeString(this.name);
        dest.writeString(this.fileName);
        dest.writeString(this.parentGuid);
        dest.writeString(this.password);
        dest.writeInt(this.groupType);
        dest.writeParcelable(this.sysAccess, flags);
    }

    protected GroupAccess(Parcel in) {
        this.guid = in.readString();
        this.name = in.readString();
        this.fileName = in.readString();
        this.parentGuid = in.readString();
        this.password = in.readString();
        this.groupType = in.readInt();
        // SysAccess's own class loader is needed to rebuild the nested Parcelable.
        this.sysAccess = in.readParcelable(SysAccess.class.getClassLoader());
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<GroupAccess> CREATOR = new Creator<GroupAccess>() {
        @Override
        public GroupAccess createFromParcel(Parcel source) {
            return new GroupAccess(source);
        }

        @Override
        public GroupAccess[] newArray(int size) {
            return new GroupAccess[size];
        }
    };
}
