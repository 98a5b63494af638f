/*
 * Keeps one process-wide table that maps int ids to loader and cache pairs, so other code can
 * refer to a pair by number. create builds a fresh pair and passes it to register, which files it
 * under the next id; unregister takes a pair out again and returns it. logLost and listLost walk
 * whatever is still filed, so any pair they report has not been unregistered.
 */
package com.garvalio.entry;

import android.util.Log;
import android.util.SparseArray;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheRegistry {

	/**
	 * The holder class is initialised only on the first getInstance call, so the instance is built
	 * lazily and once.
	 */
	private static class InstanceHolder {
		public static final CacheRegistry INSTANCE = new CacheRegistry();
	}

	public static CacheRegistry getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private SparseArray<Pair<DataSetLoader,DataSetCache>> caches =new SparseArray<Pair<DataSetLoader,DataSetCache>>(); 
	/**
	 * Ids start at 1000 and only go up: the first register returns 1000, the next 1001, and ids
	 * are not reused after unregister.
	 */
	private AtomicInteger nextId = new AtomicInteger(1000);
	
	public void logLost(final String tag) {
		if(caches.size()>0) {
			for(int i=0;i<caches.size();i++) {
				final int key = caches.keyAt(i);
				final Pair<DataSetLoader,DataSetCache> cache = caches.valueAt(i);
				if(cache.second!=null) {
					cache.second.dump("LOST CACHE #" + key,tag);
				}
				else {
					Log.d(tag,"Lost Cache Empty");
				}
			}
		}
		
	}


	public void listLost(ArrayList<String> logList) {
		if(caches.size()>0) {
			for(int i=0;i<caches.size();i++) {
				final int key = caches.keyAt(i);
				final Pair<DataSetLoader,DataSetCache> cache = caches.valueAt(i);
				if(cache.second!=null) {
					// Unlike logLost, pairs without a cache are skipped here.
					logList.add("LOST CACHE #" + key);
				} 
			}
		}
	}
	
	private CacheRegistry() {
		
	}
	
	public int create(final String tag) {
		final DataSetLoader loader = new DataSetLoader();
		final DataSetCache cache = new DataSetCache();
		return register(loader, cache, tag);
	}
	
	public int register(final DataSetLoader loader, final DataSetCache cache, final String tag) {
		final Pair<DataSetLoader,DataSetCache> result = new Pair<DataSetLoader,DataSetCache>(loader, cache);
		int curId = nextId.getAndIncrement();
		caches.put(curId, result);
		return curId;
	}

	public Pair<DataSetLoader,DataSetCache> unregister(int id,String tag) {
		// An unknown id returns null and leaves the table unchanged.
		final Pair<DataSetLoader,DataSetCache> cache = caches.get(id);
		if(cache!=null) {
			caches.remove(id);
		}
		return cache;
	}


	
}
