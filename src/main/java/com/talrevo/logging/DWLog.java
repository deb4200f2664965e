/*
 * Routes debug log lines to JavaScript as device events and, optionally, to logcat, through one
 * shared instance. setReactContext must be called before events can be delivered; until then each
 * event is dropped with a logcat error. The static flags choose the outputs: appLoggingEnabled, on
 * by default, sends to JavaScript under nativeEventName, and lcLoggingEnabled, off by default,
 * writes to logcat.
 */
package com.talrevo.logging;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DWLog {
  private static DWLog instance;
  static Boolean lcLoggingEnabled = false;
  static Boolean appLoggingEnabled = true;
  static String nativeEventName = "pushprov_debugEvent";

  private ReactContext reactContext;

  public static DWLog shared() {
    // Created lazily on first use and then reused, so the context set once by setReactContext
    // serves every later call.
    if (instance == null) {
      instance = new DWLog();
    }
    return instance;
  }

  public void setReactContext(ReactContext context) {
    reactContext = context;
  }

  private void emitDebugLogEvent(String message) {
    WritableMap payload = Arguments.createMap();
    payload.putString("message", message);

    if (reactContext == null) {
      // These failure lines go to logcat whatever lcLoggingEnabled says.
      Log.e("DWLog", String.format("failed to emit '%s' due to missing reactContext", message));
      return;
    }

    if (reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class) == null) {
      Log.e("DWLog", String.format("failed to emit '%s' due to missing JS module", message));
      return;
    }

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(nativeEventName, payload);
  }

  /**
   * Example: e("ERR", "push", "x") emits "ERR: push - x", and logs "push - x" under tag "ERR".
   */
  public void e(String tag, String method, String message) {
    String debugMessage = String.format("%s - %s", method, message);
    if (appLoggingEnabled) {
      emitDebugLogEvent(String.format("%s: %s", tag, debugMessage));
    }
    if (lcLoggingEnabled) {
      Log.e(tag, debugMessage);
    }
  }

  /**
   * Same message format and outputs as e, with logcat output at info level.
   */
  public void i(String tag, String method, String message) {
    String debugMessage = String.format("%s - %s", method, message);
    if (appLoggingEnabled) {
      emitDebugLogEvent(String.format("%s: %s", tag, debugMessage));
    }
    if (lcLoggingEnabled) {
      Log.i(tag, debugMessage);
    }
  }
}
