/*
 * Wraps a String-to-String HashMap so it can travel in a Parcel or Bundle: writeToParcel flattens
 * the map, and CREATOR rebuilds it through the protected constructor.
 */
package com.garvalio.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParcelableStringMap implements Parcelable {

  public static final Creator<ParcelableStringMap> CREATOR = new Creator<ParcelableStringMap>() {
    @Override
    public ParcelableStringMap createFromParcel(Parcel in) {
      return new ParcelableStringMap(in);
    }

    @Override
    public ParcelableStringMap[] newArray(int size) {
      return new ParcelableStringMap[size];
    }
  };

  private HashMap<String, String> map;

  public ParcelableStringMap(HashMap<String, String> map) {
    this.map = map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public HashMap<String, String> getMap() {
    return map;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The entry count goes first so the reading constructor knows how many key and value pairs
    // follow; both sides must keep the key-then-value order.
    dest.writeInt(map.size());
    for (Map.Entry<String, String> entry : map.entrySet()) {
      dest.writeString(entry.getKey());
      dest.writeString(entry.getValue());
    }
  }

  protected ParcelableStringMap(Parcel in) {
    int size = in.readInt();
    map = new HashMap<String, String>(size);
    for (int i = 0; i < size; i++) {
      // Java evaluates the two readString arguments left to right, so the key is read before its
      // value, matching the write order.
      map.put(in.readString(), in.readString());
    }
  }
}
