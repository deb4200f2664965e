// Stand-in for React Native's ViewManager: creates views and applies @ReactProp props as the host's UI manager does.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Host side: creates a view for a JS element. */
  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  /** Host side: applies the JS element's props through the @ReactProp setters. */
  public void updateProperties(T view, ReadableMap props) {
    ReadableMapKeySetIterator keys = props.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      for (Method method : getClass().getMethods()) {
        ReactProp prop = method.getAnnotation(ReactProp.class);
        if (prop == null || !prop.name().equals(key)) {
          continue;
        }
        Class<?> type = method.getParameterTypes()[1];
        Object value;
        switch (props.getType(key)) {
          case Null:
            value = type == int.class ? (Object) prop.defaultInt() : null;
            break;
          case Number:
            value = type == int.class ? (Object) (int) props.getDouble(key) : (Object) props.getDouble(key);
            break;
          case Boolean:
            value = props.getBoolean(key);
            break;
          default:
            value = props.getString(key);
        }
        try {
          method.invoke(this, view, value);
        } catch (ReflectiveOperationException e) {
          throw new IllegalViewOperationException(key + ": " + e.getCause());
        }
      }
    }
  }
}
