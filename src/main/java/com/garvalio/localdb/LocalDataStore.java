package com.garvalio.localdb;

import com.garvalio.database.DatabaseHolder;
import com.garvalio.database.DbOpenHelper;

public class LocalDataStore extends DatabaseHolder {
    private DbOpenHelper openHelper2;

    /**
     * Caches the helper in its own field; LocalDataManager hands every store the same single
     * helper.
     */
    @Override
    public synchronized DbOpenHelper getOpenHelper() {
        if(openHelper2 == null) {
            openHelper2 = LocalDataManager.getInstance().getHelper(getPath());
        }
        return openHelper2;
    }

    public LocalDataStore(String path) {
        super(path);
    }
}
