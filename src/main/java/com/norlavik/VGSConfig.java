/*
 * Holds the shared collector setup for the React Native bridge: the vault id, environment,
 * hostname and custom headers set from JS, and the VGSCollect instance built from them. The
 * constructor stores itself and its context in static fields, so getInstance returns the last
 * module constructed, which VGSManager reads to reach the collector. initialize or reset must run
 * before any other call that uses collector. Both rebuild it for the current activity, reapply the
 * saved headers and then register VGSManager's listeners on the new collector.
 */
package com.norlavik;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.module.annotations.ReactModule;
import com.verygoodsecurity.vgscollect.core.Environment;
import com.verygoodsecurity.vgscollect.core.VGSCollect;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = VGSManager.NAME)
public class VGSConfig extends ReactContextBaseJavaModule {

  /**
   * Stays SANDBOX until initialize reads an environment of exactly "live".
   */
  public Environment environment = Environment.SANDBOX;
  public String vaultId;
  public VGSCollect collector;
  public String hostname;
  /**
   * Kept so that a collector rebuilt by initialize or reset gets the same headers; null until
   * setCustomHeaders runs.
   */
  public Map<String, String> customHeaders;
  private static VGSConfig INSTANCE;
  private static ReactApplicationContext reactContext;

  public static final String NAME = "VGSConfig";

  public VGSConfig(@NonNull ReactApplicationContext reactContext) {
    super(reactContext);
    VGSConfig.reactContext = reactContext;
    INSTANCE = this;
  }

  public static VGSConfig getInstance() {
    return INSTANCE;
  }

  @ReactMethod
  public void initialize(ReadableMap config, Promise promise) {
    try {
      super.initialize();
      this.vaultId = config.getString("vaultId");
      // Any value other than "live", including a missing or null one, selects SANDBOX.
      this.environment = "live".equals(config.getString("environment"))
        ? Environment.LIVE
        : Environment.SANDBOX;
      this.hostname = config.getString("hostname");
      // The collector is tied to whatever activity is current at this moment.
      Activity activity = reactContext.getCurrentActivity();
      this.collector =
        new VGSCollect.Builder(activity, this.vaultId).setEnvironment(this.environment).setHostname(this.hostname).create();
        if (this.customHeaders != null) {
          this.collector.setCustomHeaders(this.customHeaders);
        }
      // Listeners are attached to the collector just built; a collector from an earlier call keeps
      // its own.
      VGSManager.getInstance().initListeners();
    } catch (Exception e) {
      // Any exception while reading the map or building the collector rejects the promise with its
      // message, and the return skips resolve.
      promise.reject("VGS Error: " + e.getMessage(), e);
      return;
    }
    promise.resolve(true);
  }

  @ReactMethod
  public void reset(Promise promise) {
    try {
      Activity activity = reactContext.getCurrentActivity();
      // Uses the vaultId, environment and hostname saved by the last initialize; reset reads
      // nothing new from JS.
      this.collector =
        new VGSCollect.Builder(activity, this.vaultId).setEnvironment(this.environment).setHostname(this.hostname).create();
      if (this.customHeaders != null) {
        this.collector.setCustomHeaders(this.customHeaders);
      }
      VGSManager.getInstance().initListeners();
    } catch (Exception e) {
      promise.reject("VGS Error: " + e.getMessage(), e);
      return;
    }
    promise.resolve(true);
  }

  @ReactMethod
  public void setCustomHeaders(ReadableMap customHeaders, Promise promise) {
    try {
      // Each call replaces the whole header map rather than merging it with earlier headers, and a
      // null map leaves an empty one.
      HashMap<String, String> valuesMap = new HashMap<>();
      if (customHeaders != null) {
      ReadableMapKeySetIterator iterator = customHeaders.keySetIterator();
      while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType readableType = customHeaders.getType(key);
      switch (readableType) {
      case Boolean:
      valuesMap.put(key, String.valueOf(customHeaders.getBoolean(key)));
      break;
      case Number:
      // Example: 3.0 casts to 3 and is stored as "3"; 2.5 casts to 2, fails the equality and is
      // stored as "2.5"; 1e10 casts to Integer.MAX_VALUE, so it also fails and is stored as
      // "1.0E10".
      double rawValue = customHeaders.getDouble(key);
      int casted = (int) rawValue;
      // Whole numbers are written as integers; every value is stored as text
      if (rawValue == casted) {
      valuesMap.put(key, String.valueOf(casted));
      break;
      }
      valuesMap.put(key, String.valueOf(rawValue));
      break;
      case String:
      valuesMap.put(key, customHeaders.getString(key));
      break;
      // Null, map and array values are dropped without error.
      default:
      break;
      }
      }
      }
      // The headers are saved before collector is touched. If collector is still null, this call's
      // promise is rejected, but the saved headers are applied by the next initialize or reset.
      this.customHeaders = valuesMap;
      this.collector.setCustomHeaders(valuesMap);
    } catch (Exception e) {
    promise.reject("VGS Error: " + e.getMessage(), e);
    return;
    }
    promise.resolve(true);
  }

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }
}
