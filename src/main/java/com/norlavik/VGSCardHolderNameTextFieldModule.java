package com.norlavik;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class VGSCardHolderNameTextFieldModule extends ReactContextBaseJavaModule {
  private String fieldName;

  /**
   * The field name is read once here, so later name changes are not seen. It stays null when
   * invoker is null.
   */
  public VGSCardHolderNameTextFieldModule(ReactApplicationContext reactContext, VGSCardHolderNameTextFieldManager invoker) {
    super(reactContext);
    if (invoker != null) {
      fieldName = invoker.getFieldName();
    }
  }

  @Override
  public String getName() {
    return "VGSCardHolderNameTextFieldModule";
  }

  /**
   * The callback may receive null when the module was built without an invoker.
   */
  @ReactMethod
  public void getFieldName(Callback func) {
    try {
      func.invoke(fieldName);
    } catch (IllegalViewOperationException e) {
    }
  }
}
