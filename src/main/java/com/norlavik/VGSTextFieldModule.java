/*
 * Exposes getFieldName to JavaScript, handing the callback the latest field name from the shared
 * VGSTextFieldManager, or null when no manager was supplied. If an IllegalViewOperationException
 * is thrown, it is swallowed and the callback is not called.
 */
package com.norlavik;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class VGSTextFieldModule extends ReactContextBaseJavaModule {

  private final VGSTextFieldManager manager;

  public VGSTextFieldModule(ReactApplicationContext reactContext,
                            VGSTextFieldManager manager) {
    super(reactContext);
    this.manager = manager;
  }

  @Override
  public String getName() {
    return "VGSTextFieldModule";
  }

  @ReactMethod
  public void getFieldName(Callback successCallback) {
    try {
      successCallback.invoke(manager == null ? null : manager.getFieldName());
    } catch (IllegalViewOperationException noSuchView) {
      // Do nothing
    }
  }
}
