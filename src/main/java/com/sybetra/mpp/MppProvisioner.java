/*
 * Library entry point for push provisioning. Static methods check their inputs and hand off to
 * ApiClient for remote token data, to MppSessionManager for default-payment-app actions, or to
 * other apps through intents. Instance methods forward to the single MppSessionManager held in
 * client. initialize prepares SecureStore, ConfigLoader and CoreInitializer and makes sure a
 * persistent instance id exists before it builds an instance. release wipes SecureStore except
 * that id and drops client. Listener methods report bad input through onFailure, while sync
 * methods throw MppException.
 */
package com.sybetra.mpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tapandpay.issuer.UserAddress;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/**
 * The client class used throughout the library. Main usage scenario:
 *
 * 1. call {@link MppProvisioner#initialize} during the application initialisation
 *
 * 2. call {@link MppProvisioner#isDefaultPaymentApplication} to check whether Google Pay is the default payment app.
 *
 * 3. use the interface for other operations
 *
 * 4. call {@link MppProvisioner#release} to free any resources used by the library.
 *
 * {@hide}
 */
class MppProvisioner {

    private static final String TAG = MppProvisioner.class.getSimpleName();

    /**
     * Shared by ConfigLoader and by the share methods that turn card data into JSON.
     */
    private static final Gson GSON = new Gson();

    /**
     * SecureStore key of the persistent instance id. release restores this entry after clearing
     * the store.
     */
    static final String DEFAULT_INSTANCE_ID_KEY = "PAYMENT_APP_INSTANCE_ID";

    /**
     * Set only by the private constructor, so every instance comes from a successful initialize.
     */
    private MppSessionManager client;

    @NonNull
    static String getInstanceId(@NonNull Context context) {
        SecureStore.init(context);
        SecureStore store = SecureStore.getInstance();

        if (store.contains(DEFAULT_INSTANCE_ID_KEY)) {
            return store.getString(DEFAULT_INSTANCE_ID_KEY);
        }

        return createInstanceId(store);
    }

    @NonNull
    static MppProvisioner initialize(@NonNull Context context) throws MppException {
        SecureStore.init(context);
        ConfigLoader.init(context, GSON);

        int result = CoreInitializer.initialize(context, null);
        if (!MppErrorCode.isErrorCode(result)) {
            // Creates the instance id on first use, so it exists before any request needs it.
            getInstanceId(context);

            return new MppProvisioner(context);
        }

        throw new MppException("MeaPushProvisioning initialization failed.", result);
    }

    static boolean isDefaultPaymentApplication(@NonNull Context context) throws MppException {
        // @NonNull is not enforced at runtime, so a null context is still rejected with
        // INVALID_INPUT.
        if (context == null) {
            throw new MppException("Context is null", MppErrorCode.INVALID_INPUT.getCode());
        }
        return MppSessionManager.isDefaultPaymentApplication(context);
    }

    static boolean isPushCardAvailable(@NonNull Context context) {
        // True when some installed activity handles the PUSH_CARD action, the same action the
        // share and query methods use.
        Intent intent = new Intent("com.sybetra.PUSH_CARD");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * This sets client to null. Instance methods that delegate to client must not be called after
     * release. The stored instance id is kept, so the app keeps its id after a new initialize.
     */
    void release() {
        // The id is read before clear() because clear() wipes every entry. It is written back only
        // if it was present.
        String instanceId = SecureStore.getInstance().getString(DEFAULT_INSTANCE_ID_KEY);
        SecureStore.getInstance().clear();
        if (instanceId != null) {
            SecureStore.getInstance().putString(DEFAULT_INSTANCE_ID_KEY, instanceId);
        }
        client = null;
    }

    static void openPaymentUrl(Activity activity, String issuerUrl, String fallbackUrl, String pushAccountReceipts, String callbackUrl,
                        Boolean completeIssuerAppActivation, Boolean completeWebsiteActivation) throws MppException {
        // Since && binds tighter than ||, this rejects a null activity, or the case where both
        // URLs are empty; one URL is enough.
        if (activity == null || TextUtils.isEmpty(issuerUrl) && TextUtils.isEmpty(fallbackUrl)) {
            throw new MppException("Missing mandatory input data.", MppErrorCode.INVALID_INPUT.getCode());
        }

        if (!TextUtils.isEmpty(issuerUrl)) {
            Uri uri = buildPushUri(issuerUrl, pushAccountReceipts, callbackUrl, completeIssuerAppActivation, completeWebsiteActivation);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The issuer URL is opened only when an installed activity resolves it. Otherwise
            // control falls through to the fallback URL. If the issuer URL has no handler and the
            // fallback is empty, nothing is started and no error is raised.
            if (!activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                activity.startActivity(intent);
                return;
            }
        }

        if (!TextUtils.isEmpty(fallbackUrl)) {
            Uri uri = buildPushUri(fallbackUrl, pushAccountReceipts, callbackUrl, completeIssuerAppActivation, completeWebsiteActivation);
            // The fallback intent is started without a resolve check.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    static MppGetTokensResponseData getTokensSync(MppSession mppSession, MppCardDataParameters parameters, String activationInstanceId, String geolocation, Context context)
            throws MppException {

        if (parameters == null) {
            throw new MppException("MppCardDataParameters is null", MppErrorCode.INVALID_INPUT.getCode());
        }

        if (context == null) {
            throw new MppException("Context is null", MppErrorCode.INVALID_INPUT.getCode());
        }

        return ApiClient.getTokensSync(mppSession, parameters, activationInstanceId, geolocation, context);
    }

    void addDataChangedListener(GooglePayDataChangedListener changedListener) {
        // A null listener is ignored without logging.
        if (changedListener == null) {
            return;
        }
        client.addDataChangedListener(changedListener);
    }

    boolean isPushCardRequestCode(int requestCode) {
        return client.isPushCardRequestCode(requestCode);
    }

    static Uri buildPushUri(String baseUrl, String pushAccountReceipts, String callbackUrl,
                            Boolean completeIssuerAppActivation, Boolean completeWebsiteActivation) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon().encodedQuery("pushAccountReceipts=" + pushAccountReceipts);
        if (!TextUtils.isEmpty(callbackUrl)) {
            builder.appendQueryParameter("callbackURL", callbackUrl);
        }
        if (completeIssuerAppActivation != null) {
            builder.appendQueryParameter("completeIssuerAppActivation", String.valueOf(completeIssuerAppActivation));
        }
        if (completeWebsiteActivation != null) {
            builder.appendQueryParameter("completeWebsiteActivation", String.valueOf(completeWebsiteActivation));
        }
        return builder.build();
    }

    /**
     * Get tokens for the card.
     *
     * @param mppSession               - session data
     * @param parameters               - card data parameters
     * @param activationInstanceId     - activation instance id
     * @param geolocation              - geolocation
     * @param context                  - Application context. Mandatory.
     * @param mppGetTokensListener     - Callback that is called when the operation has completed
     */
    static void getTokens(MppSession mppSession, MppCardDataParameters parameters, String activationInstanceId, String geolocation, Context context,
                          MppGetTokensListener mppGetTokensListener) {

        // A null listener cannot be told about the failure, so it is only logged. The other input
        // errors reach onFailure on the calling thread before ApiClient is called.
        if (mppGetTokensListener == null) {
            MppLogger.log(TAG, "MppGetTokensListener is null");
            return;
        }

        if (parameters == null) {
            mppGetTokensListener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "MppCardDataParameters is null"));
            return;
        }

        if (context == null) {
            mppGetTokensListener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "Context is null"));
            return;
        }

        ApiClient.getTokens(mppSession, parameters, activationInstanceId, geolocation, context, mppGetTokensListener);
    }

    /**
     * Get OEM tokenization data for the card.
     *
     * @param mppSession                      - includes session related data
     * @param parameters                      - includes card parameters information
     * @param userIdentification              - user identification data
     * @param deviceIdentification            - device identification data
     * @param context                         - application context
     * @param oemTokenizationDataListener - listener for result of the call
     */
    static void getOemTokenizationData(MppSession mppSession, MppCardDataParameters parameters,
                                       String userIdentification, String deviceIdentification,
                                       Context context, MppGetOemTokenizationDataListener oemTokenizationDataListener) {
        // Same checks and order as getTokens, with failures reported to this listener.
        if (oemTokenizationDataListener == null) {
            MppLogger.log(TAG, "MppGetOemTokenizationDataListener is null");
            return;
        }

        if (parameters == null) {
            oemTokenizationDataListener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "MppCardDataParameters is null"));
            return;
        }

        if (context == null) {
            oemTokenizationDataListener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "Context is null"));
            return;
        }

        ApiClient.getOemTokenizationData(mppSession, parameters, userIdentification, deviceIdentification, context, oemTokenizationDataListener);
    }

    static MppGetOemTokenizationDataResponseData getOemTokenizationDataSync(MppSession mppSession,
                                                                            MppCardDataParameters parameters, String userIdentification,
                                                                            String deviceIdentification, Context context) throws MppException {
        if (parameters == null) {
            throw new MppException("MppCardDataParameters is null", MppErrorCode.INVALID_INPUT.getCode());
        }

        if (context == null) {
            throw new MppException("Context is null", MppErrorCode.INVALID_INPUT.getCode());
        }

        return ApiClient.getOemTokenizationDataSync(mppSession, parameters, userIdentification, deviceIdentification, context);
    }

    void pushCardToGooglePay(@NonNull MppCardDataParameters parameters, @NonNull String cardDisplayName,
                             UserAddress address, @NonNull Activity activity, MppPushCardToGooglePayListener listener) {
        // Checks run in this order: listener, parameters, then display name (empty counts as
        // missing), then activity. The address may be null and is passed to client as it is.
        if (listener == null) {
            MppLogger.log(TAG, "MppPushCardToGooglePayListener is null");
            return;
        }

        if (parameters == null) {
            listener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "MppCardDataParameters is null"));
            return;
        }

        if (TextUtils.isEmpty(cardDisplayName)) {
            listener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "CardDisplayName value is null"));
            return;
        }

        if (activity == null) {
            listener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "Activity is null"));
            return;
        }

        client.pushCardToGooglePay(parameters, cardDisplayName, address, activity, listener);
    }

    void tokenize(@NonNull GooglePayTokenInfo token, @NonNull String otp, Activity activity, GooglePayTokenizeListener listener)
            throws MppException {
        client.tokenize(token, otp, activity, listener);
    }

    void getRegisteredTokens(GooglePayRegisteredTokensListener listener) {
        client.getRegisteredTokens(listener);
    }

    void isTokenized(String mpan, String brand, MppPaymentNetwork network,
                     GooglePayIsTokenizedListener listener) {
        client.isTokenized(mpan, brand, network, listener);
    }

    void getPendingIntent(String tokenReferenceId, MppPaymentNetwork network, GooglePayPendingIntentListener listener) {
        client.getPendingIntent(tokenReferenceId, network, listener);
    }

    /**
     * Obtain Google Pay token for the card.
     *
     * @param parameters                           - card data parameters
     * @param tokenListener                        - Callback that is called when the operation has completed
     */
    void getToken(@NonNull MppCardDataParameters parameters, GooglePayTokenListener tokenListener) {
        // A null listener is logged with the INVALID_INPUT code and the call is dropped.
        if (tokenListener == null) {
            MppLogger.log(TAG, MppErrorCode.INVALID_INPUT.getCode(), "GooglePayTokenListener is null");
            return;
        }

        if (parameters == null) {
            tokenListener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "MppCardDataParameters is null"));
            return;
        }

        client.getToken(parameters, tokenListener);
    }

    void getTokenById(MppPaymentNetwork network, @NonNull String tokenId, GooglePayTokenListener listener) {
        if (listener == null) {
            MppLogger.log(TAG, MppErrorCode.INVALID_INPUT.getCode(), "GooglePayTokenListener is null");
            return;
        }

        // The network is checked before the token id, and an empty token id is rejected the same
        // way as null.
        if (network == null) {
            listener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "MppPaymentNetwork is null"));
            return;
        }

        if (TextUtils.isEmpty(tokenId)) {
            listener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "TokenId is null"));
            return;
        }

        client.getTokenById(network, tokenId, listener);
    }

    void removeDataChangedListener(GooglePayDataChangedListener changedListener) {
        if (changedListener == null) {
            return;
        }
        client.removeDataChangedListener(changedListener);
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) throws MppException {
        // A null activity is thrown as MppException and does not return false.
        if (activity == null) {
            throw new MppException("Activity is null", MppErrorCode.INVALID_INPUT.getCode());
        }
        return client.handleActivityResult(requestCode, resultCode, data, activity);
    }

    static void setAsDefaultPaymentApplication(@NonNull Activity activity, int requestCode) {
        // A null activity is ignored without any report.
        if (activity == null) {
            return;
        }
        MppSessionManager.setAsDefaultPaymentApplication(activity, requestCode);
    }

    static void sendUserToGooglePay(@NonNull Activity activity) {
        if (activity == null) {
            return;
        }
        MppSessionManager.sendUserToGooglePay(activity);
    }

    static void shareCardPayload(@NonNull Activity activity, @NonNull String title, @NonNull String payload, String packageName){
        // The payload and package name become JSON, then UTF-8 bytes, then single-line Base64
        // (NO_WRAP) in the "opc" extra. A receiver reverses these steps. The chooser titled by
        // title lets the user pick the receiving app.
        Intent intent = new Intent("com.sybetra.PUSH_CARD");

        ShareCardInfo cardInfo = new ShareCardInfo(payload, packageName);
        String payloadInfo = GSON.toJson(cardInfo);

        intent.putExtra("opc", Base64.encodeToString(payloadInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        activity.startActivity(Intent.createChooser(intent, title));
    }

    static void shareCardDetails(@NonNull Activity activity, @NonNull String title, @NonNull String payload, String packageName,
                                 String cardDescription, String cardImageUrl){
        Intent intent = new Intent("com.sybetra.PUSH_CARD");

        ShareCardDetails cardInfo = new ShareCardDetails(payload, packageName, cardDescription, cardImageUrl);
        String payloadInfo = GSON.toJson(cardInfo);

        intent.putExtra("opc", Base64.encodeToString(payloadInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
    * Check for receiving apps registered data
    *
    * @param context - the Context
    *
    * @return activities that can handle the push card intent
    */
    static List<ResolveInfo> queryPushCardApps(Context context) {
        // An empty list means no app can receive the share intents.
        Intent intent = new Intent("com.sybetra.PUSH_CARD");
        PackageManager packageManager = context.getPackageManager();
        return packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * Delete the token from Google Pay.
     *
     * @param activity - the Activity
     * @param tokenToDelete - token to delete
     * @param tokenDeleteListener - handler for operation results
     */
    void deleteToken(Activity activity, GooglePayTokenInfo tokenToDelete, GooglePayTokenDeleteListener tokenDeleteListener) {
        // A null activity returns without calling the listener, but a null token is reported
        // through onFailure.
        if (tokenDeleteListener == null) {
            MppLogger.log(TAG, MppErrorCode.INVALID_INPUT.getCode(), "GooglePayTokenDeleteListener is null");
            return;
        }

        if (activity == null) {
            return;
        }

        if (tokenToDelete == null) {
            tokenDeleteListener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "GooglePayToken is null"));
            return;
        }

        client.deleteToken(activity, tokenToDelete, tokenDeleteListener);
    }
    /**
     * Select token for the card payments.
     *
     * @param activity - the Activity
     * @param tokenToSelect - token to select for payments
     * @param tokenSelectListener - handler for operation results
     */
    void selectToken(Activity activity, GooglePayTokenInfo tokenToSelect, GooglePayTokenSelectListener tokenSelectListener) {
        // Same order as deleteToken: a null activity returns without notifying the listener.
        if (tokenSelectListener == null) {
            MppLogger.log(TAG, MppErrorCode.INVALID_INPUT.getCode(), "GooglePayTokenSelectListener is null");
            return;
        }

        if (activity == null) {
            return;
        }

        if (tokenToSelect == null) {
            tokenSelectListener.onFailure(new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "GooglePayToken is null"));
            return;
        }

        client.selectToken(activity, tokenToSelect, tokenSelectListener);
    }

    private MppProvisioner(@NonNull Context context) {
        // One MppSessionManager per provisioner, used by every instance method.
        client = new MppSessionManager(context);
    }

    // methods below are private helper methods

    @NonNull
    private static String createInstanceId(@NonNull SecureStore secureStore) {
        // Sixteen random bytes, hex-encoded, are stored before returning, so the next
        // getInstanceId finds this value.
        byte[] idArray = generateRandomBytes(16);
        String id = HexEncoder.encode(idArray);

        secureStore.putString(DEFAULT_INSTANCE_ID_KEY, id);
        return id;
    }

    @NonNull
    private static byte[] generateRandomBytes(int length) {
        // SHA1PRNG is tried first. java.util.Random fills the bytes only if that algorithm is
        // unavailable. One byte is drawn and discarded before the output bytes.
        byte[] randomBytes = new byte[length];
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] seeds = new byte[1];
            random.nextBytes(seeds);
            random.nextBytes(randomBytes);
        } catch (NoSuchAlgorithmException e) {
            new Random().nextBytes(randomBytes);
        }
        return randomBytes;
    }
}
