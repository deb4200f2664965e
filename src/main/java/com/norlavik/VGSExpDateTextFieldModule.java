package com.norlavik;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

/**
 * Exposes the date field name to JS. It is read from the manager on each call and is null without a
 * manager.
 */
public class VGSExpDateTextFieldModule extends ReactContextBaseJavaModule {

    private final VGSExpDateTextFieldManager manager;

    public VGSExpDateTextFieldModule(ReactApplicationContext reactContext, VGSExpDateTextFieldManager manager) {
        super(reactContext);
        this.manager = manager;
    }

    @NonNull
    @Override
    public String getName() {
        return "VGSExpDateTextFieldModule";
    }

    @ReactMethod
    public void getFieldName(Callback successCallback) {
        try {
            // An IllegalViewOperationException is ignored, and the callback stays unanswered.
            successCallback.invoke(manager == null ? null : manager.getFieldName());
        } catch (IllegalViewOperationException e) {
        }
    }
}
