package com.norlavik;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;

/**
 * Exposes the field name to JS. The name is read once at construction, so later renames are not
 * seen. It is null when no manager was given.
 */
public class VGSCardTextFieldModule extends ReactContextBaseJavaModule {

    private String fieldName;

    public VGSCardTextFieldModule(ReactApplicationContext reactContext, VGSCardTextFieldManager manager) {
        super(reactContext);
        if (manager != null) {
            fieldName = manager.getFieldName();
        }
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
            successCallback.invoke(fieldName);
        } catch (IllegalViewOperationException e) {
        }
    }
}
