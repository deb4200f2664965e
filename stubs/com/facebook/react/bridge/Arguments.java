// Stand-in for React Native's Arguments factory.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableNativeArray makeNativeArray(List<?> objects) {
    WritableNativeArray array = new WritableNativeArray();
    array.addAll(objects);
    return array;
  }

  /** Host side: a JavaScript object as the bridge hands it to a module (numbers become doubles). */
  public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : objects.entrySet()) {
      map.putValue(entry.getKey(), entry.getValue());
    }
    return map;
  }
}
