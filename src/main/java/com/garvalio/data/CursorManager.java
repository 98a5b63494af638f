/*
 * Creates every CursorHolder through its factory methods and tracks each one with a weak
 * reference, so holders still in use elsewhere can be listed for debugging without the list
 * keeping them alive. The single instance is built lazily by the nested InstanceHolder class on
 * the first getInstance call. Every access to the list is synchronized on the list itself.
 */
package com.garvalio.data;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class CursorManager {
    final private ArrayList<WeakReference<CursorHolder>> holders = new ArrayList<>();

    public static CursorManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Logs each live holder that is not closed and removes entries whose holder has been garbage
     * collected; the list is pruned only when this runs.
     */
    public void logStatus(){
        Log.d("SF", "Cursor Manager Status");
        synchronized (holders) {
        Iterator<WeakReference<CursorHolder>> iterator = holders.iterator();
        while (iterator.hasNext()){
            WeakReference<CursorHolder> ref = iterator.next();
            CursorHolder cursorHolder = ref.get();
            if ( cursorHolder != null ) {
                if ( !cursorHolder.isClosed() ) {
                    Log.d("SF", " " + cursorHolder.toString());
                }
            } else {
                iterator.remove();
            }
        }
        }

    }

    public CursorHolder createHolderWithId(GroupAccess groupAccess, QueryBuilder sqlSource, long selectionArg, String tag) {
        CursorHolder holder = new CursorHolder( groupAccess, sqlSource, selectionArg, tag);
        synchronized (holders) {
            holders.add(new WeakReference<>(holder));
        }
        return holder;
    }

    /**
     * -1 tells the holder its query has no bound argument.
     */
    public CursorHolder createHolder(GroupAccess groupAccess, QueryBuilder sqlSource, String tag){
        return createHolderWithId(groupAccess, sqlSource, -1, tag );
    }
    public CursorHolder createEmptyHolder(GroupAccess groupAccess) {
        CursorHolder holder = new CursorHolder( groupAccess,  "CursorHolder(N)");
        synchronized (holders) {
            holders.add(new WeakReference<>(holder));
        }
        return holder;
    }

    private CursorManager() {

    }

    private static class InstanceHolder {
        public static final CursorManager instance = new CursorManager();
    }
}
