package com.garvalio.common;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableStringMapTest {

  @Test
  public void keysAndValuesSurviveAParcel() {
    HashMap<String, String> map = new HashMap<>();
    map.put("name", "Ann");
    map.put("city", "Oslo");
    Parcel parcel = Parcel.obtain();
    new ParcelableStringMap(map).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    assertEquals(map, ParcelableStringMap.CREATOR.createFromParcel(parcel).getMap());
  }
}
