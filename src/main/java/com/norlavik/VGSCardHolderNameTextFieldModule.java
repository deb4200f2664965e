/*
 * Exposes the card holder name view manager's current field name to JavaScript through a callback.
 */
package com.norlavik;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class VGSCardHolderNameTextFieldModule extends ReactContextBaseJavaModule {
  private final VGSCardHolderNameTextFieldManager invoker;

  public VGSCardHolderNameTextFieldModule(ReactApplicationContext reactContext, VGSCardHolderNameTextFieldManager invoker) {
    super(reactContext);
    this.invoker = invoker;
  }

  @Override
  public String getName() {
    return "VGSCardHolderNameTextFieldModule";
  }

  @ReactMethod
  public void getFieldName(Callback func) {
    try {
      // A null manager yields null; otherwise the manager gives an empty string before any view
      // exists. IllegalViewOperationException is caught and ignored.
      func.invoke(invoker == null ? null : invoker.getFieldName());
    } catch (IllegalViewOperationException e) {
    }
  }
}
