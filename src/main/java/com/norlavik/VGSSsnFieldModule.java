package com.norlavik;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class VGSSsnFieldModule extends ReactContextBaseJavaModule {

  private String fieldName;

  public VGSSsnFieldModule(ReactApplicationContext reactContext,
                           VGSSsnFieldManager manager) {
    super(reactContext);
    // The name is read once, here. Later setFieldName calls are not seen, and a null manager
    // leaves it null.
    if (manager != null) this.fieldName = manager.getFieldName();
  }

  @Override
  public String getName() {
    return "VGSSsnFieldModule";
  }

  @ReactMethod
  public void getFieldName(Callback successCallback) {
    try {
      // If IllegalViewOperationException is thrown, it is ignored and the callback is not retried.
      successCallback.invoke(fieldName);
    } catch (IllegalViewOperationException noSuchView) {
      // Do nothing
    }
  }
}
