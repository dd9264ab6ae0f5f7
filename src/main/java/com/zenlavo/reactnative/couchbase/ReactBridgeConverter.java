package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Map;

/**
 * Converts between the bridge's arrays and maps and plain Java lists and maps, nesting both.
 */
class ReactBridgeConverter {

  static List toList(ReadableArray array) {
    return array.toArrayList();
  }

  static WritableMap toWritableMap(Map map) {
    WritableMap result = Arguments.createMap();
    for (Object entry : map.entrySet()) {
      String key = (String) ((Map.Entry) entry).getKey();
      Object value = ((Map.Entry) entry).getValue();
      if (value == null) {
        result.putNull(key);
      } else if (value instanceof Map) {
        result.putMap(key, toWritableMap((Map) value));
      } else if (value instanceof List) {
        result.putArray(key, toWritableArray((List) value));
      } else if (value instanceof Boolean) {
        result.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        result.putInt(key, (Integer) value);
      } else if (value instanceof Number) {
        result.putDouble(key, ((Number) value).doubleValue());
      } else {
        result.putString(key, value.toString());
      }
    }
    return result;
  }

  static WritableArray toWritableArray(List list) {
    WritableArray result = Arguments.createArray();
    for (Object value : list) {
      if (value == null) {
        result.pushNull();
      } else if (value instanceof Map) {
        result.pushMap(toWritableMap((Map) value));
      } else if (value instanceof List) {
        result.pushArray(toWritableArray((List) value));
      } else if (value instanceof Boolean) {
        result.pushBoolean((Boolean) value);
      } else if (value instanceof Integer) {
        result.pushInt((Integer) value);
      } else if (value instanceof Number) {
        result.pushDouble(((Number) value).doubleValue());
      } else {
        result.pushString(value.toString());
      }
    }
    return result;
  }
}
