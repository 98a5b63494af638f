/*
 * Keeps at most capacity values keyed by long in a linked list ordered from least to most recently
 * used, with the newest at the tail. get and put move a hit to the tail, and put evicts from the
 * head once the size passes capacity. Evicted and removed entries are emptied and pooled for put
 * to reuse, and every public method is synchronized on the cache.
 */
package com.garvalio.common;

import java.util.Iterator;
import java.util.LinkedList;

import com.garvalio.entry.DataSetLoader;

public class LruCache<E extends DataSetLoader.Tag>
{
    private int capacity;
    private LinkedList<CacheEntry> entries = new LinkedList<CacheEntry>();
    private LinkedList<CacheEntry> pool = new LinkedList<CacheEntry>();

    public LruCache(int capacity)
    {
        this.capacity = capacity;
    }

    private synchronized void recycle(CacheEntry entry)
    {
        entry.value = null;
        pool.add(entry);
    }

    /**
     * Unlinks a hit so that get and put can re-append it at the tail as most recent.
     */
    private synchronized CacheEntry find(long key)
    {
        for (CacheEntry test: entries)
        {
          if (test.key == key)
          {
              entries.remove(test);
              return test;
          }
        }
        return null;
    }

    public synchronized E get(long key)
    {
        CacheEntry test = find(key);
        if (test != null) {
            entries.addLast(test);
            return test.value;
        }
        return null;
    }

    public synchronized void put(long key, E value)
    {
        if (value == null) {
            throw new IllegalArgumentException("LRUCache.put trying to add null value");
        }

        CacheEntry existing = find(key);
        if (existing != null) {
            existing.setValue(value);
        } else {
            existing = pool.poll();
            if (existing == null) {
                existing = new CacheEntry(key, value);
            } else {
              existing.reset(key, value);
            }
        }
        entries.addLast(existing);
        // With capacity 2 holding keys 1 and 2, put(3) makes three entries and evicts key 1; with
        // capacity 0 the entry just added is evicted.
        if (entries.size() > capacity) {
            recycle(entries.poll());
        }
    }

    public synchronized void remove(long key) {
        Iterator<CacheEntry> iter = entries.iterator();
        while (iter.hasNext()) {
            CacheEntry entry = iter.next();
            // Scanning continues after a match, so every entry with the key is removed.
            if (entry.key == key) {
                recycle(entry);
                iter.remove();
            }
        }
    }

    private class CacheEntry {
        long key;
        E value;

        CacheEntry(long key, E value) {
          this.key = key;
          this.value = value;
        }

        void reset(long key, E value) {
          this.key = key;
          this.value = value;
        }

        void setValue(E value) {
          this.value = value;
        }
    }
}
