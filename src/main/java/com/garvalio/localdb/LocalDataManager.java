package com.garvalio.localdb;

import com.garvalio.ApplicationHolder;

import java.io.File;

public class LocalDataManager {
    LocalDataStore store;
    private String dbPath;
    private LocalDataOpenHelper helper;

    public boolean hasDatabase() {
        return new File(dbPath).exists();
    }

    public LocalDataStore getStore() {
        if(store == null) {
            store = new LocalDataStore(dbPath);
        }
        return store;
    }

    /**
     * Built on the first getInstance() call, so ApplicationHolder must already have the
     * application.
     */
    private static class InstanceHolder {
        public static final LocalDataManager INSTANCE = new LocalDataManager();
    }
    public static LocalDataManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private LocalDataManager() {
        dbPath = ApplicationHolder.getApplication().getBaseContext().getFilesDir().getPath() + "/databases/localdata";
    }

    /**
     * Returns one shared helper; the path argument is used only on the first call and ignored
     * after that.
     */
    synchronized LocalDataOpenHelper getHelper(String dbPath) {
        if(helper == null) {
            helper = new LocalDataOpenHelper(dbPath);
        }
        return helper;
    }
}
