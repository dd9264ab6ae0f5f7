package com.zenlavo.reactnative.couchbase;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts between the bridge's arrays and maps and plain Java lists and maps. Maps become Bundles,
 * which Arguments converts, with lists, strings, numbers, booleans and nulls, through its
 * createMap() and createArray().
 */
class ReactBridgeConverter {

  static List toList(ReadableArray array) {
    return array.toArrayList();
  }

  static WritableMap toWritableMap(Map map) {
    return Arguments.fromBundle(toBundle(map));
  }

  static WritableArray toWritableArray(List list) {
    return Arguments.fromList(toBundles(list));
  }

  /**
   * Keys must be strings or the cast throws ClassCastException; nested maps become nested Bundles.
   */
  private static Bundle toBundle(Map map) {
    Bundle bundle = new Bundle();
    for (Object key : map.keySet()) {
      Object value = map.get(key);
      if (value instanceof Map) {
        bundle.putBundle((String) key, toBundle((Map) value));
      } else {
        // A value that is not a map, a list or Serializable throws ClassCastException here; a null
        // value is stored as null.
        bundle.putSerializable((String) key, (Serializable) (value instanceof List ? toBundles((List) value) : value));
      }
    }
    return bundle;
  }

  /**
   * Lists become ArrayLists with maps turned into Bundles at any depth, so [{a=1}] gives a list
   * holding one Bundle.
   */
  private static ArrayList toBundles(List list) {
    ArrayList result = new ArrayList();
    for (Object value : list) {
      result.add(value instanceof Map ? toBundle((Map) value) : value instanceof List ? toBundles((List) value) : value);
    }
    return result;
  }
}
