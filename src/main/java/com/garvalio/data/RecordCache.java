/*
 * Process-wide singleton mapping a group guid to that group's FormField list. The map is
 * package-visible for filling and has no locking, and removeGroup drops one group's entry.
 */
package com.garvalio.data;

import com.garvalio.common.FormField;

import java.util.HashMap;
import java.util.List;

public class RecordCache {



    HashMap<String, List<FormField>> groupCache = new HashMap<>();
    private RecordCache() {}

    private static class RecordCacheHolder {
        public static final RecordCache instance = new RecordCache();
    }

    public static RecordCache getInstance() {
        return RecordCacheHolder.instance;
    }

    public void removeGroup(String groupGuid) {
        groupCache.remove(groupGuid);
    }
}
