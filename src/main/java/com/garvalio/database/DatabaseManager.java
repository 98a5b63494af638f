package com.garvalio.database;

import android.text.TextUtils;

import com.garvalio.ApplicationHolder;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;

import java.util.HashMap;
import java.util.Map;

public class DatabaseManager {

    private String defaultPath;
    private SysAccess defaultSource;
    private Map<String, VersionedDatabaseHolder> versionedHolders = new HashMap<>();
    private Map<String, DbOpenHelper> openHelpers = new HashMap<>();

    /**
     * Keyed by path only; the version given on the first call sticks, and later versions are
     * ignored.
     */
    private synchronized VersionedDatabaseHolder getOrCreateVersioned(String path, int version) {
        VersionedDatabaseHolder entry = versionedHolders.get(path);
        if(entry == null) {
            entry = new VersionedDatabaseHolder(path, version);
            versionedHolders.put(path, entry);
        }
        return entry;

    }

    public static DatabaseManager getInstance() {
        return DatabaseManagerHolder.INSTANCE;
    }

    private static class DatabaseManagerHolder {
        public static final DatabaseManager INSTANCE = new DatabaseManager();
    }

    public static SysAccess createPlusSource() {
        // Fixed path under another package's data directory; type 3 selects
        // ListSortDatabaseHelper.
        return new SysAccess("/data/data/com.exampleapp.plus/databases/formsdata", 3);
    }

    public boolean hasDefaultDatabase() {
        return getOrCreateVersioned(defaultPath, 1).isAvailable();
    }

    DbOpenHelper getOrCreateHelper(String path, int activityId) {
        // Locks the map itself, not this manager, unlike getOrCreateVersioned.
        synchronized (openHelpers) {
            DbOpenHelper entry = openHelpers.get(path);
            if(entry == null) {
                // 1 and 3 give ListSortDatabaseHelper, 2 and 4 give FormDatabase; any other value
                // returns null and caches nothing.
                switch(activityId) {
                    case 1:
                    case 3:
                        entry = new ListSortDatabaseHelper(path);
                        openHelpers.put(path, entry);
                        break;
                    case 2: case 4:
                        entry = new FormDatabase(path);
                        openHelpers.put(path, entry);
                        break;
                }
            }
            return entry;
        }
    }

    public String resolvePath(String path) {
        return FormStore.getSyncIdByDbName(defaultSource, path);
    }

    public VersionedDatabaseHolder holderForQuery(GroupAccess source) {
        return getOrCreateVersioned(source.fileName, source.groupType);
    }

    public String describeAllOpen() {
        StringBuilder strBld = null;
        // Returns null when no holder has an open handle; otherwise the entries are joined with
        // newlines.
        for(VersionedDatabaseHolder holder : versionedHolders.values()) {
            String dbInfo = holder.describeOpenHandles();
            if(!TextUtils.isEmpty(dbInfo)) {
                if(strBld == null)
                    strBld = new StringBuilder();
                else
                    strBld.append('\n');
                strBld.append(dbInfo);
            }
        }

        return strBld != null ? strBld.toString() : null;
    }

    public SysAccess getSource() {
        return defaultSource;
    }

    public VersionedDatabaseHolder holderForSource(SysAccess source) {
        return getOrCreateVersioned(source.fileName, source.dbType);
    }

    public void logOpenDatabases(String tag) {
        for(VersionedDatabaseHolder holder : versionedHolders.values()) {
            holder.logOpenDatabases(tag);
        }
    }

    void removeHelper(String path) {
        synchronized(openHelpers) {
            DbOpenHelper helper = openHelpers.remove(path);
            if(helper != null) {
                helper.close();
            }
        }
    }

    public VersionedDatabaseHolder defaultHolder() {
        return getOrCreateVersioned(defaultPath, 1);
    }

    private DatabaseManager() {
        // The app's own databases directory (/data/data/<package>/databases on a device);
        // defaultSource and defaultHolder() both use version 1.
        defaultPath = ApplicationHolder.getApplication().getDatabasePath("formsdata").getPath();
        defaultSource = new SysAccess(defaultPath, 1);
    }

}
