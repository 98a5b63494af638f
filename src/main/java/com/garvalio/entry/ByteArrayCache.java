package com.garvalio.entry;

import android.util.SparseArray;

/**
 * Process-wide map from int ids to byte arrays; nothing here removes entries.
 */
class ByteArrayCache {

  private SparseArray<byte[]> entries = new SparseArray<>();

  static ByteArrayCache getInstance() { return InstanceHolder.INSTANCE; }


  byte[] get(int id) {
    return entries.get(id);
  }

  int put(byte[] data) {
    // The id starts at the array's identity hash and moves past ids held by other arrays,
    // so putting the same array twice yields the same id.
    int id = System.identityHashCode(data);
    while (entries.indexOfKey(id) >= 0 && entries.get(id) != data) {
      id++;
    }
    entries.put(id, data);
    return id;
  }

  private ByteArrayCache() {
  }

  private static class InstanceHolder
  {
    public static final ByteArrayCache INSTANCE = new ByteArrayCache();
  }
}
