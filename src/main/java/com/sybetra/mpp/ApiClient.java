/*
 * Wraps each token service call as a Request built from an endpoint, a request-parameter object,
 * the response class to decode into and two optional callbacks. The blocking variants pass the
 * request to run, which calls execute and turns the RequestResult into a value or an MppException.
 * The listener variants call executeAsync and let deliverResult route the same outcomes to the
 * consumers. Card calls share CardRequestData, filled by three builder helpers so that the
 * blocking and listener variants of one call build identical bodies. One static Gson serves every
 * request, both for the body and for decoding the response.
 */
package com.sybetra.mpp;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.function.Consumer;

/**
 * The token service calls, each blocking (throwing MppException) or with a listener.
 */
class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();
    /**
     * Shared by every Request here and by TokenRequestorsRequest; it goes to the base request and
     * to parseBody, so bodies and responses use one Gson setup.
     */
    private static final Gson GSON = new Gson();

    static MppMediaContent[] getAsset(String assetId) throws MppException {
        // Blocking variants pass null consumers and read the outcome from run; deliverResult needs
        // both consumers set.
        return run(new Request<>(new AssetRequestData(assetId), MppEndpoint.GET_ASSET, AssetResponseData.class, null, null)).mediaContents;
    }

    static void getAsset(String assetId, MppGetAssetListener listener) {
        // A null listener is logged and the method returns before any request is built.
        if (listener == null) {
            MppLogger.log(TAG, "MppGetAssetListener is null");
            return;
        }
        // Unwraps the media array from the decoded response before handing it to the listener.
        new Request<>(new AssetRequestData(assetId), MppEndpoint.GET_ASSET, AssetResponseData.class,
                data -> listener.onSuccess(data.mediaContents), listener::onFailure).executeAsync();
    }

    static MppGetTokenizationReceiptResponseData getTokenizationReceipt(String tokenId, MppCardDataParameters parameters, Context context)
            throws MppException {
        return run(receiptRequest(tokenId, parameters, context, null, null));
    }

    static void getTokenizationReceipt(String tokenId, MppCardDataParameters parameters, Context context,
                                       MppGetTokenizationReceiptListener listener) {
        if (listener == null) {
            MppLogger.log(TAG, "MppGetTokenizationReceiptListener is null");
            return;
        }
        receiptRequest(tokenId, parameters, context, listener::onSuccess, listener::onFailure).executeAsync();
    }

    static List<MppTokenRequestor> getTokenRequestors(List<String> tokenRequestorIds) throws MppException {
        return run(new Request<>(new TokenRequestorIdsData(tokenRequestorIds), MppEndpoint.TOKEN_REQUESTORS,
                TokenRequestorsResponseData.class, null, null)).getTokenRequestors();
    }

    static void getTokenRequestors(List<String> tokenRequestorIds, MppGetTokenRequestorsListener listener) {
        if (listener == null) {
            MppLogger.log(TAG, "MppGetTokenRequestorsListener is null");
            return;
        }
        new Request<>(new TokenRequestorIdsData(tokenRequestorIds), MppEndpoint.TOKEN_REQUESTORS, TokenRequestorsResponseData.class,
                data -> listener.onSuccess(data.getTokenRequestors()), listener::onFailure).executeAsync();
    }

    static List<MppTokenRequestor> getTokenRequestorsWithSecret(List<ShareCardInfo> cards) throws MppException {
        // Cards with their secrets go through TokenRequestorsRequest instead of Request; the null
        // listener marks the blocking use, whose result run takes from execute.
        return run(new TokenRequestorsRequest(cards, GSON, null)).getTokenRequestors();
    }

    static void getTokenRequestorsWithSecret(List<ShareCardInfo> cards, MppGetTokenRequestorsListener listener) {
        new TokenRequestorsRequest(cards, GSON, listener).executeAsync();
    }

    static MppGetTokensResponseData getTokensSync(MppSession session, MppCardDataParameters parameters, String activationInstanceId,
                                                  String geolocation, Context context) throws MppException {
        return run(tokensRequest(session, parameters, activationInstanceId, geolocation, context, null, null));
    }

    static void getTokens(MppSession session, MppCardDataParameters parameters, String activationInstanceId, String geolocation,
                          Context context, MppGetTokensListener listener) {
        // The decoded MppGetTokensResponseData itself is the success value, so the listener gets
        // it unchanged.
        tokensRequest(session, parameters, activationInstanceId, geolocation, context, listener::onSuccess, listener::onFailure).executeAsync();
    }

    static MppGetOemTokenizationDataResponseData getOemTokenizationDataSync(MppSession session, MppCardDataParameters parameters,
                                                                            String userIdentification, String deviceIdentification,
                                                                            Context context) throws MppException {
        return run(oemRequest(session, parameters, userIdentification, deviceIdentification, context, null, null));
    }

    static void getOemTokenizationData(MppSession session, MppCardDataParameters parameters, String userIdentification,
                                       String deviceIdentification, Context context, MppGetOemTokenizationDataListener listener) {
        // Spreads the decoded response into the listener's five arguments; the response's validate
        // checks only tokenization data and payment network, so the other three can arrive null.
        oemRequest(session, parameters, userIdentification, deviceIdentification, context,
                data -> listener.onSuccess(data.getTokenizationData(), data.getLastFourDigits(), data.getPaymentNetwork(),
                        data.getBillingAddress(), data.getTokenReferenceIds()),
                listener::onFailure).executeAsync();
    }

    /**
     * Receipt bodies carry no wallet: only the card, the instance id and the token reference id
     * are set, e.g. token id T leaves wallet, activationInstanceId, geolocation and both
     * identification fields null.
     */
    private static Request<MppGetTokenizationReceiptResponseData> receiptRequest(String tokenId, MppCardDataParameters parameters, Context context,
            Consumer<MppGetTokenizationReceiptResponseData> onSuccess, Consumer<MppError> onFailure) {
        CardRequestData data = new CardRequestData(null, parameters, context);
        data.tokenReferenceId = tokenId;
        return new Request<>(data, MppEndpoint.GET_TOKENIZATION_RECEIPT, MppGetTokenizationReceiptResponseData.class, onSuccess, onFailure);
    }

    /**
     * Adds the activation instance id and geolocation to a card body that also names the wallet
     * session; either may be null.
     */
    private static Request<MppGetTokensResponseData> tokensRequest(MppSession session, MppCardDataParameters parameters,
            String activationInstanceId, String geolocation, Context context,
            Consumer<MppGetTokensResponseData> onSuccess, Consumer<MppError> onFailure) {
        CardRequestData data = new CardRequestData(session, parameters, context);
        data.activationInstanceId = activationInstanceId;
        data.geolocation = geolocation;
        return new Request<>(data, MppEndpoint.GET_TOKENS, MppGetTokensResponseData.class, onSuccess, onFailure);
    }

    /**
     * Adds user and device identification to a card body; the session is serialized under the key
     * wallet.
     */
    private static Request<MppGetOemTokenizationDataResponseData> oemRequest(MppSession session, MppCardDataParameters parameters,
            String userIdentification, String deviceIdentification, Context context,
            Consumer<MppGetOemTokenizationDataResponseData> onSuccess, Consumer<MppError> onFailure) {
        CardRequestData data = new CardRequestData(session, parameters, context);
        data.userIdentification = userIdentification;
        data.deviceIdentification = deviceIdentification;
        return new Request<>(data, MppEndpoint.GET_OEM_TOKENIZATION_DATA, MppGetOemTokenizationDataResponseData.class, onSuccess, onFailure);
    }

    /**
     * Runs a request on this thread; a remote or input error is thrown with its code.
     */
    private static <R> R run(BaseMppRequest<R> request) throws MppException {
        // The null check comes first so hasError is never called on null; a null result, or one
        // with neither error nor data, becomes INVALID_RESPONSE (507) with "Empty response.".
        RequestResult<R, MppError> result = request.execute();
        if (result == null || (!result.hasError() && result.getData() == null)) {
            throw new MppException("Empty response.", MppErrorCode.INVALID_RESPONSE.getCode());
        }
        if (result.hasError()) {
            // The error's own message and code are copied, e.g. a remote 601 arrives as an
            // MppException with code 601.
            throw new MppException(result.getError().getMessage(), result.getError().getCode());
        }
        return result.getData();
    }

    /**
     * Generic request for endpoints whose answer decodes straight into one class; it keeps the
     * endpoint and type for the base request and the two consumers for async delivery.
     */
    private static class Request<R> extends BaseMppRequest<R> {

        private final MppEndpoint endpoint;
        private final Class<R> type;
        private final Consumer<R> onSuccess;
        private final Consumer<MppError> onFailure;

        Request(RequestParameters<MppError> parameters, MppEndpoint endpoint, Class<R> type, Consumer<R> onSuccess,
                Consumer<MppError> onFailure) {
            super(parameters, GSON);
            this.endpoint = endpoint;
            this.type = type;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override
        R parseBody(@NonNull MppResponse data) {
            // Decodes only the response's data payload into the class chosen at construction,
            // using the shared Gson.
            return fromJson(data.getData(), type, GSON);
        }

        @NonNull
        @Override
        RequestEndpoint getEndpoint() {
            return endpoint;
        }

        @Override
        void deliverResult(RequestResult<R, MppError> result) {
            // Same outcome rules as run, in callback form: e.g. a result with no error and no data
            // reaches onFailure with code 507 and "Empty response.", not onSuccess.
            if (result == null || (!result.hasError() && result.getData() == null)) {
                onFailure.accept(new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Empty response."));
            } else if (result.hasError()) {
                onFailure.accept(result.getError());
            } else {
                onSuccess.accept(result.getData());
            }
        }
    }

    /**
     * Body of the asset call: only the asset id, under the JSON key assetId.
     */
    private static class AssetRequestData extends RequestParameters<MppError> {

        @SerializedName("assetId")
        private final String assetId;

        AssetRequestData(String assetId) {
            this.assetId = assetId;
        }

        @Override
        MppError validate() {
            // A null or empty asset id yields INVALID_INPUT (505).
            return TextUtils.isEmpty(assetId) ? new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "Asset id is empty.") : null;
        }
    }

    /**
     * Decoded asset answer; both getAsset variants read mediaContents directly.
     */
    private static class AssetResponseData implements Validatable {

        @SerializedName("mediaContents")
        private MppMediaContent[] mediaContents;

        @Override
        public MppError validate() {
            // Null and zero-length arrays both count as invalid response data (507).
            return mediaContents == null || mediaContents.length == 0 ? new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Media contents are empty.") : null;
        }
    }

    private static class TokenRequestorIdsData extends RequestParameters<MppError> {

        @SerializedName("tokenRequestorIds")
        private final List<String> tokenRequestorIds;

        TokenRequestorIdsData(List<String> tokenRequestorIds) {
            this.tokenRequestorIds = tokenRequestorIds;
        }

        @Override
        MppError validate() {
            // A null or empty id list yields INVALID_INPUT (505); the ids themselves are not
            // checked.
            return tokenRequestorIds == null || tokenRequestorIds.isEmpty() ? new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "Token requestor ids are empty.") : null;
        }
    }

    /**
     * A card call: the card, the wallet it is for and this app's instance id.
     */
    private static class CardRequestData extends RequestParameters<MppError> {

        @SerializedName("cardInfo")
        private final MppCardDataParameters cardInfo;

        @SerializedName("wallet")
        private final MppSession wallet;

        @SerializedName("paymentAppInstanceId")
        private final String paymentAppInstanceId;

        /**
         * The five fields below are set only by the builder that needs them; in other calls they
         * stay null.
         */
        @SerializedName("tokenReferenceId")
        String tokenReferenceId;

        @SerializedName("activationInstanceId")
        String activationInstanceId;

        @SerializedName("geolocation")
        String geolocation;

        @SerializedName("userIdentification")
        String userIdentification;

        @SerializedName("deviceIdentification")
        String deviceIdentification;

        CardRequestData(MppSession wallet, MppCardDataParameters cardInfo, Context context) {
            this.wallet = wallet;
            this.cardInfo = cardInfo;
            // A null context leaves the instance id null instead of calling MppProvisioner.
            this.paymentAppInstanceId = context == null ? null : MppProvisioner.getInstanceId(context);
        }

        @Override
        MppError validate() {
            // Only the card id is checked: a null parameter object or an empty card id gives
            // INVALID_INPUT (505), while the secret, wallet and other fields are not validated.
            if (cardInfo == null || TextUtils.isEmpty(cardInfo.getCardId())) {
                return new MppErrorData(MppErrorCode.INVALID_INPUT.getCode(), "Card id is empty.");
            }
            return null;
        }
    }
}
