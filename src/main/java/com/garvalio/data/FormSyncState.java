/*
 * Reads a form's sync metadata, its root guid and version, from a cursor row and writes it back as
 * JSON into the _sync_state column through FormStore; JSON built by buildSyncJson always carries
 * syncVer 1.
 */
package com.garvalio.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.database.FormStore;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSyncState {
    private String guid;
    private int version;

    private static String ROOT_GUID_KEY = "rootGuid";
    private static String FORM_VERSION_KEY = "formVersion";
    private static String SYNC_VER_KEY = "syncVer";

    public FormSyncState(Cursor cursor) {
        // Column 1 and version 1 are the defaults kept when column 2 is null; if the JSON lacks a
        // key, the JSONException is only printed, and fields set before it keep their new values.
        guid = cursor.getString(1);
        version = 1;

        if(!cursor.isNull(2)) {
            String json = cursor.getString(2);
            try {
                JSONObject jsonObject = new JSONObject(json);
                guid = jsonObject.getString(ROOT_GUID_KEY);
                version = jsonObject.getInt(FORM_VERSION_KEY);
                jsonObject.getInt(SYNC_VER_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if a put throws; for version 2 the object holds rootGuid set to guid,
     * formVersion 2 and syncVer 1.
     */
    private static String buildSyncJson(String guid, int version) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ROOT_GUID_KEY, guid);
            jsonObject.put(FORM_VERSION_KEY, version);
            jsonObject.put(SYNC_VER_KEY, 1);
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveSyncState(FormStore formStore, String syncState, String rootGuid) {
        // An empty syncState is replaced by a fresh version-1 state for rootGuid; any other value
        // is stored unchanged.
        String json = TextUtils.isEmpty(syncState) ? buildSyncJson(rootGuid, 1) : syncState;

        ContentValues values = new ContentValues();
        values.put("_sync_state", json);
        formStore.updateBySyncId(rootGuid, values);
    }

    public String toJsonString() {
        return buildSyncJson(guid, version);
    }

    public int getVersion() {
        return version;
    }
    public void incrementVersion() {
        version++;
    }

    public void writeSyncState(GroupAccess groupAccess, long localId) {
        FormStore formStore = new FormStore(groupAccess);
        // The store is released in finally even if the update throws; a null or empty JSON string
        // skips the update.
        try {
            String json = toJsonString();
            if(!TextUtils.isEmpty(json)) {
                ContentValues values = new ContentValues();
                values.put("_sync_state", json);
                formStore.updateById(localId, values);
            }
        }finally{
            formStore.release();
        }
    }
}
