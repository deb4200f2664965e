/*
 * Bridges React Native calls to the VGSCollect collector held by VGSConfig: JS can open the card
 * scanner, fill fields, hide the keyboard and submit, and results come back as device events.
 * initListeners, which VGSConfig runs after each collector build, sends server responses as the
 * response event and field state changes as the update event. Every method that reaches
 * VGSConfig.getInstance().collector needs that collector to be built first. Field views are found
 * by the hash of their field name, which is the id the text field managers assign.
 */
package com.norlavik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.norlavik.util.JSONObjectUtil;
import com.verygoodsecurity.api.cardio.ScanActivity;
import com.verygoodsecurity.vgscollect.core.HTTPMethod;
import com.verygoodsecurity.vgscollect.core.VgsCollectResponseListener;
import com.verygoodsecurity.vgscollect.core.model.network.VGSRequest;
import com.verygoodsecurity.vgscollect.core.model.network.VGSResponse;
import com.verygoodsecurity.vgscollect.core.model.state.FieldState;
import com.verygoodsecurity.vgscollect.core.storage.OnFieldStateChangeListener;
import com.verygoodsecurity.vgscollect.view.InputFieldView;
import com.verygoodsecurity.vgscollect.view.card.FieldType;
import com.verygoodsecurity.vgscollect.widget.CardVerificationCodeEditText;
import com.verygoodsecurity.vgscollect.widget.ExpirationDateEditText;
import com.verygoodsecurity.vgscollect.widget.PersonNameEditText;
import com.verygoodsecurity.vgscollect.widget.VGSCardNumberEditText;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@ReactModule(name = VGSManager.NAME)
public class VGSManager extends ReactContextBaseJavaModule {

    private static final String RESPONSE_EVENT_NAME = "VGSCollectOnVGSResponse";
    private static final String UPDATE_EVENT_NAME = "VGSCollectOnVGSFieldUpdate";
    private static final String CARD_IO_SCAN_DISMISS_EVENT_NAME = "VGSCollectOnVGSCardIOScanDismiss";
    public static final int IMAGE_PICKER_REQUEST = 467081;
    /**
     * Maps field names to the numbers handed to the scanner. It is kept between presentCardIO
     * calls, so entries for fields that are gone are not removed.
     */
    private HashMap<String, Integer> scanSettings = new HashMap<String, Integer>();
    /**
     * The scanner's result (request code 3) first emits a scan-dismiss event with reason "Close".
     * Every activity result is then forwarded to the collector.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            // The body is always built but only sent for request code 3, the code presentCardIO
            // starts the scanner with.
            HashMap<String, Object> body = new HashMap<>();
            body.put("reason", "Close");
            if (requestCode == 3) {
                VGSManager.getInstance().getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(CARD_IO_SCAN_DISMISS_EVENT_NAME, new JSONObject(body).toString());
            }
            // Runs for every request code, including 3, and requires VGSConfig to have built a
            // collector.
            VGSConfig.getInstance().collector.onActivityResult(requestCode, resultCode, intent);
        }
    };

    public static final String NAME = "VGSManager";
    private static VGSManager INSTANCE;

    public VGSManager(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here makes activity results reach mActivityEventListener without any call
        // from JS.
        reactContext.addActivityEventListener(mActivityEventListener);
        // The static instance is the last module constructed; VGSConfig and the activity listener
        // reach it through getInstance.
        INSTANCE = this;
    }

    public static VGSManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    public void initListeners() {
        // Each call adds a new pair of listeners to the current collector. VGSConfig calls this
        // after building a collector in initialize and in reset.
        VGSConfig.getInstance().collector.addOnResponseListeners(new VgsCollectResponseListener() {
            @Override
            public void onResponse(@NonNull VGSResponse response) {
                sendResponse(response);
            }
        });
        VGSConfig.getInstance().collector.addOnFieldStateChangeListener(new OnFieldStateChangeListener() {
            @Override
            public void onStateChange(@NonNull FieldState state) {
                updateUserStates();
            }
        });
    }

    @ReactMethod
    public void presentCardIO() {
        // Every field of one of the four handled types gets an entry and other types are skipped,
        // so the scanner is only told about card number, CVC, holder name and expiration fields.
        List<FieldState> states = VGSConfig.getInstance().collector.getAllStates();
        for (int i = 0; i < states.size(); i++) {
            FieldState state = states.get(i);
            String fieldName = state.getFieldName();
            FieldType fieldType = state.getFieldType();
            switch(fieldType) {
                case CARD_NUMBER:
                    scanSettings.put(fieldName, 113);
                    break;
                case CVC:
                    scanSettings.put(fieldName, 114);
                    break;
                case CARD_HOLDER_NAME:
                    scanSettings.put(fieldName, 115);
                    break;
                case CARD_EXPIRATION_DATE:
                    scanSettings.put(fieldName, 116);
                    break;
                default:
                    break;
            }
        }
        Bundle bundle = new Bundle();
        // The same map is passed both in the options bundle and as an intent extra.
        bundle.putSerializable("vgs_scan_settings", scanSettings);
        Context context = this.getReactApplicationContext();
        @NonNull Intent scanIntent = new Intent(context, ScanActivity.class);
        scanIntent.putExtra("vgs_scan_settings", scanSettings);
        scanIntent.putExtra("io.card.payment.suppressManual", false);
        // Request code 3 is the code mActivityEventListener matches to raise the dismiss event.
        this.getReactApplicationContext().startActivityForResult(scanIntent, 3, bundle);
    }

    @ReactMethod
    public void setValues(ReadableMap values) {
        Activity activity = this.getReactApplicationContext().getCurrentActivity();
        // Loops over the collector's fields rather than the keys of values, so keys that name no
        // field are ignored.
        List<FieldState> states = VGSConfig.getInstance().collector.getAllStates();
            for (int i = 0; i < states.size(); i++) {
                FieldState state = states.get(i);
                FieldType fieldType = state.getFieldType();
                String fieldName = state.getFieldName();
                // A key that is present with a null value is skipped, leaving that field
                // unchanged.
                if (values.hasKey(fieldName) && values.getString(fieldName) != null) {
                    // Field views carry the hash of their field name as id
                    switch(fieldType) {
                        case CARD_NUMBER:
                        // The id comes from the manager's setFieldName, and the view found under
                        // it must be of the type cast to in each case.
                        @NonNull VGSCardNumberEditText cardNumberEditText = activity.findViewById(fieldName.hashCode());
                            cardNumberEditText.setText(values.getString(fieldName));
                            break;
                        case CVC:
                            @NonNull CardVerificationCodeEditText cvcEditText = activity.findViewById(fieldName.hashCode());
                            cvcEditText.setText(values.getString(fieldName));
                            break;
                        case CARD_HOLDER_NAME:
                            @NonNull PersonNameEditText cardHolderNameEditText = activity.findViewById(fieldName.hashCode());
                            cardHolderNameEditText.setText(values.getString(fieldName));
                            break;
                        case CARD_EXPIRATION_DATE:
                            @NonNull ExpirationDateEditText expDateEditText = activity.findViewById(fieldName.hashCode());
                            expDateEditText.setText(values.getString(fieldName));
                            break;
                        default:
                            break;
                    }
                }
            }
    }

    @ReactMethod
    public void blur(){
        Activity activity = this.getReactApplicationContext().getCurrentActivity();
        @NonNull InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method is accepting text and some view has
        // focus; otherwise nothing happens.
        if (imm.isAcceptingText() && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @ReactMethod
    public void submitData(String key, ReadableMap customData) {
        Activity activity = this.getReactApplicationContext().getCurrentActivity();
        @NonNull InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view, a new view is created on the activity so that a window token can
        // still be read.
        @Nullable View token = activity.getCurrentFocus();
        if (token == null) {
            token = new View(activity);
        }
        imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
        // customData becomes the request body, and the card brand is added to it below.
        HashMap<String, Object> body = customData.toHashMap();
        List<FieldState> states = VGSConfig.getInstance().collector.getAllStates();
        for (int i = 0; i < states.size(); i++) {
            FieldState state = states.get(i);
            if (state instanceof FieldState.CardNumberState) {
                // The brand is lower-cased with Locale.ROOT so the result does not depend on the
                // device locale; with several card number fields, the brand of the last one wins.
                String cardType = ((FieldState.CardNumberState)state).getCardBrand().toLowerCase(Locale.ROOT);
                body.put("cardType", cardType);
            }
        }
        // The request is built before validation but is only sent when every field is valid.
        VGSRequest request = new VGSRequest.VGSRequestBuilder()
                .setPath(key)
                .setCustomData(body)
                .setMethod(HTTPMethod.POST)
                .build();
        @NonNull HashMap<String, Object> errors = new HashMap<String, Object>();

        // Every invalid field is listed, each mapped to "invalid", so JS gets all failures in one
        // event.
        for (int i = 0; i < states.size(); i++) {
            FieldState state = states.get(i);
            if (!state.isValid()) {
                errors.put(state.getFieldName(), "invalid");
            }
        }
        // Invalid fields are reported to JS instead of submitting
        if (!errors.isEmpty()) {
            @NonNull HashMap<String, Object> errorMap = new HashMap<String, Object>();
            // Sent on the same event as server responses, with status 1001 and the errors map,
            // serialized as a JSON string.
            errorMap.put("status", 1001);
            errorMap.put("errors", errors);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(RESPONSE_EVENT_NAME, new JSONObject(errorMap).toString());
            return;
        }
        // The response arrives later through the listener added in initListeners, which calls
        // sendResponse.
        VGSConfig.getInstance().collector.asyncSubmit(request);
    }

    /**
     * Forwards straight to the collector, which must already be built.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        VGSConfig.getInstance().collector.onActivityResult(requestCode, resultCode, data);
    }

    public void bindView(@NonNull InputFieldView inputFieldView) {
        // Both binding methods act on whichever collector VGSConfig holds at call time.
        VGSConfig.getInstance().collector.bindView(inputFieldView);
    }

    public void unbindView(@NonNull InputFieldView inputFieldView) {
        VGSConfig.getInstance().collector.unbindView(inputFieldView);
    }

    private void sendResponse(VGSResponse response) {
        // The raw response body is emitted as it is, without parsing.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(RESPONSE_EVENT_NAME, response.getBody());
    }

    private void parseNumberAlias(VGSResponse response) {
        String responseBody = response.getBody();
        String updatedNumber = JSONObjectUtil.getValue(responseBody, "cardNumber");
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("cardNumberToken", updatedNumber);
    }

    private void parseDateAlias(VGSResponse response) {
        String responseBody = response.getBody();
        String updatedDate = JSONObjectUtil.getValue(responseBody, "expDate");
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("expirationDateToken", updatedDate);
    }

    private void updateUserStates() {
        // Runs on every field state change and scans all fields, but emits a message only for the
        // first invalid one, for example "Field cvc is not valid."; if every field is valid,
        // nothing is sent.
        List<FieldState> states = VGSConfig.getInstance().collector.getAllStates();
        for (int i = 0; i < states.size(); i++) {
            FieldState state = states.get(i);
            if (!state.isValid()) {
                String invalidMessage = "Field " + state.getFieldName() + " is not valid.";
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(UPDATE_EVENT_NAME, invalidMessage);
                return;
            }
        }

    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }
}
