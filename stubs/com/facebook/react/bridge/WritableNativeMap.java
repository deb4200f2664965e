// Stand-in for React Native's WritableNativeMap: a map of plain values, readable as JavaScript would send it.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  /** As on the host, a key the map lacks throws. */
  @Override
  public String getString(String name) {
    if (!values.containsKey(name)) throw new RuntimeException("No such key: " + name);
    Object value = values.get(name);
    return value == null ? null : value.toString();
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  @Override
  public ReadableType getType(String name) {
    // In this stub an absent key gives Null and any other value, arrays included, gives String,
    // while React Native throws for an absent key and reports Array for arrays.
    Object value = values.get(name);
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    return ReadableType.String;
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    values.put(key, value);
  }

  void putValue(String key, Object value) {
    values.put(key, value instanceof Integer ? ((Integer) value).doubleValue() : value);
  }

  public WritableNativeMap copy() {
    WritableNativeMap copy = new WritableNativeMap();
    copy.values.putAll(values);
    return copy;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
