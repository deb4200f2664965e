// Stand-in for React Native's ReadableMap.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Lacks getInt, getMap, getArray and isNull from React Native's ReadableMap.
 */
public interface ReadableMap {
  boolean hasKey(String name);
  String getString(String name);
  boolean getBoolean(String name);
  double getDouble(String name);
  ReadableType getType(String name);
  ReadableMapKeySetIterator keySetIterator();
  HashMap<String, Object> toHashMap();
}
