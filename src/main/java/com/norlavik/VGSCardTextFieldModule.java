package com.norlavik;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

/**
 * Exposes the field name to JS. The name is read from the manager on each call, and is null when
 * no manager was given.
 */
public class VGSCardTextFieldModule extends ReactContextBaseJavaModule {

    private final VGSCardTextFieldManager manager;

    public VGSCardTextFieldModule(ReactApplicationContext reactContext, VGSCardTextFieldManager manager) {
        super(reactContext);
        this.manager = manager;
    }

    @NonNull
    @Override
    public String getName() {
        return "VGSCardTextFieldModule";
    }

    @ReactMethod
    public void getFieldName(Callback successCallback) {
        try {
            // An IllegalViewOperationException is ignored, and the callback is then left
            // unanswered.
            successCallback.invoke(manager == null ? null : manager.getFieldName());
        } catch (IllegalViewOperationException e) {
        }
    }
}
