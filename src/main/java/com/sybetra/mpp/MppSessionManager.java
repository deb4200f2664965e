/*
 * Wraps the TapAndPay client for one context. Static helpers deal with the default NFC payment
 * service and with opening the wallet app; instance methods query, push, tokenize, delete, select
 * and view tokens. Calls that need the token service go through ApiClient first and then pass its
 * answer to the wallet client. A push keeps its listener, last four digits and network in fields
 * until handleActivityResult consumes them, so a second push started before the result replaces
 * the first one's state.
 */
package com.sybetra.mpp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenInfo;
import com.google.android.gms.tapandpay.issuer.UserAddress;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Google Pay side of the library, through the TapAndPay client.
 */
class MppSessionManager {

    /**
     * Request code that the wallet's push result comes back with; handleActivityResult matches on
     * it, so the host activity must forward results carrying it.
     */
    static final int PUSH_TOKENIZE_REQUEST_CODE = 0x4D50;
    /**
     * Package checked for a launch intent, and used in the store link when there is none.
     */
    private static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.walletnfcrel";
    /**
     * The wallet's host card emulation service, compared with the system's default payment service
     * and offered as the new default.
     */
    private static final ComponentName GOOGLE_PAY_HCE_SERVICE =
            new ComponentName("com.google.android.gms", "com.google.android.gms.tapandpay.hce.service.TpHceService");

    private final Context context;
    private final TapAndPayClient client;
    /**
     * Keeps the wallet listener created for each caller listener, because removal must hand the
     * identical object back to the client.
     */
    private final Map<GooglePayDataChangedListener, TapAndPay.DataChangedListener> dataChangedListeners = new HashMap<>();

    /**
     * Pending push state: set just before pushTokenize, then read and cleared when the activity
     * result arrives.
     */
    private MppPushCardToGooglePayListener pushListener;
    private String pushLastFour;
    private MppPaymentNetwork pushNetwork;

    MppSessionManager(Context context) {
        this.context = context;
        this.client = TapAndPay.getClient(context);
    }

    /**
     * True when Google Pay is the default NFC payment service.
     */
    static boolean isDefaultPaymentApplication(Context context) {
        // No NFC adapter means no default payment service, so the result is false.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && CardEmulation.getInstance(adapter)
                .isDefaultServiceForCategory(GOOGLE_PAY_HCE_SERVICE, CardEmulation.CATEGORY_PAYMENT);
    }

    /**
     * Asks the user to make Google Pay the default payment service; the answer comes to the
     * activity with requestCode.
     */
    static void setAsDefaultPaymentApplication(Activity activity, int requestCode) {
        Intent intent = new Intent(CardEmulation.ACTION_CHANGE_DEFAULT)
                .putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT)
                .putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, GOOGLE_PAY_HCE_SERVICE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens Google Pay, or its store page when it is not installed.
     */
    static void sendUserToGooglePay(Activity activity) {
        // Null when the wallet app is not installed or has no launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GOOGLE_PAY_PACKAGE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PAY_PACKAGE));
        }
        activity.startActivity(intent);
    }

    /**
     * The card's tokens from the token service, then the first that Google Pay holds; 702 when it
     * holds none.
     */
    void getToken(MppCardDataParameters parameters, GooglePayTokenListener listener) {
        // The token list comes from the token service; a failure there is passed on without asking
        // the wallet.
        ApiClient.getTokens(MppSession.GOOGLE_PAY, parameters, null, null, context, new MppGetTokensListener() {
            @Override
            public void onSuccess(MppGetTokensResponseData responseData) {
                checkTokens(responseData.getTokens().iterator(), listener);
            }

            @Override
            public void onFailure(MppError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Asks Google Pay for each token in turn, after the previous answer.
     */
    private void checkTokens(Iterator<MppGetTokensResponseData.Token> tokens, GooglePayTokenListener listener) {
        // Reached when the list was empty or every token failed its wallet lookup.
        if (!tokens.hasNext()) {
            listener.onFailure(new MppErrorData(MppErrorCode.TOKEN_NOT_FOUND.getCode(), "Google Pay holds no token of the card."));
            return;
        }
        MppGetTokensResponseData.Token token = tokens.next();
        // Lookups run one after another: the failure callback recurses with the same iterator, so
        // three tokens make at most three wallet calls, stopping at the first success. Any
        // failure, not only an unknown token, moves on to the next token.
        client.getTokenStatus(token.getPaymentNetwork().getTokenServiceProvider(), token.getTokenReferenceId())
                .addOnSuccessListener(info -> listener.onSuccess(new GooglePayTokenInfo(info)))
                .addOnFailureListener(e -> checkTokens(tokens, listener));
    }

    void getTokenById(MppPaymentNetwork network, String tokenId, GooglePayTokenListener listener) {
        // Every failure is reported as TOKEN_NOT_FOUND carrying the exception's message.
        client.getTokenStatus(network.getTokenServiceProvider(), tokenId)
                .addOnSuccessListener(token -> listener.onSuccess(new GooglePayTokenInfo(token)))
                .addOnFailureListener(e -> listener.onFailure(new MppErrorData(MppErrorCode.TOKEN_NOT_FOUND.getCode(), e.getMessage())));
    }

    void getRegisteredTokens(GooglePayRegisteredTokensListener listener) {
        // Wraps each wallet TokenInfo in GooglePayTokenInfo and keeps the wallet's order; an empty
        // wallet gives an empty list, not an error.
        client.listTokens().addOnSuccessListener(tokens -> {
            List<GooglePayTokenInfo> result = new ArrayList<>();
            for (TokenInfo token : tokens) {
                result.add(new GooglePayTokenInfo(token));
            }
            listener.onSuccess(result);
        }).addOnFailureListener(e -> listener.onFailure(walletError(e)));
    }

    /**
     * Whether Google Pay holds a token of the card whose mpan (its last four digits) is given, on this network.
     */
    void isTokenized(String mpan, String brand, MppPaymentNetwork network, GooglePayIsTokenizedListener listener) {
        client.isTokenized(mpan, network.getNetwork(), network.getTokenServiceProvider())
                .addOnSuccessListener(listener::onSuccess)
                .addOnFailureListener(e -> listener.onFailure(walletError(e)));
    }

    /**
     * Tokenization data from the token service, then push-tokenize in Google Pay; the wallet's
     * answer arrives through handleActivityResult.
     */
    void pushCardToGooglePay(MppCardDataParameters parameters, String cardDisplayName, UserAddress address, Activity activity,
                             MppPushCardToGooglePayListener listener) {
        // The token service supplies opaque card data, last four digits and network; a failure
        // there ends the push before the wallet is involved.
        ApiClient.getOemTokenizationData(MppSession.GOOGLE_PAY, parameters, null, null, context, new MppGetOemTokenizationDataListener() {
            @Override
            public void onSuccess(String tokenizationData, String lastFourDigits, MppPaymentNetwork paymentNetwork,
                                  MppBillingAddress billingAddress, List<String> tokenReferenceIds) {
                // Tokenization data goes to the wallet as its UTF-8 bytes; network, provider and
                // last digits come from the token service, display name and address from the
                // caller.
                PushTokenizeRequest request = new PushTokenizeRequest.Builder()
                        .setOpaquePaymentCard(tokenizationData.getBytes(StandardCharsets.UTF_8))
                        .setNetwork(paymentNetwork.getNetwork())
                        .setTokenServiceProvider(paymentNetwork.getTokenServiceProvider())
                        .setDisplayName(cardDisplayName)
                        .setLastDigits(lastFourDigits)
                        .setUserAddress(address)
                        .build();
                // Stored before pushTokenize so the state is in place when the activity result
                // returns; the billing address and token reference ids are not kept.
                pushListener = listener;
                pushLastFour = lastFourDigits;
                pushNetwork = paymentNetwork;
                // The outcome reaches that activity's onActivityResult with
                // PUSH_TOKENIZE_REQUEST_CODE.
                client.pushTokenize(activity, request, PUSH_TOKENIZE_REQUEST_CODE);
            }

            @Override
            public void onFailure(MppError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * True when the result answers a pending push; the push listener then gets the outcome.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // False leaves the result to other handlers: a different request code, or no push pending,
        // as with a repeated delivery after the first was handled.
        if (requestCode != PUSH_TOKENIZE_REQUEST_CODE || pushListener == null) {
            return false;
        }
        MppPushCardToGooglePayListener listener = pushListener;
        // Cleared before calling back, so a second result with this code returns false instead of
        // answering the same push twice.
        pushListener = null;
        // A missing intent or a missing token id extra counts as failure.
        String tokenId = data == null ? null : data.getStringExtra(TapAndPay.EXTRA_ISSUER_TOKEN_ID);
        // Success needs both RESULT_OK and a token id; for example RESULT_CANCELED (0) gives
        // PUSH_CANCELLED with the text "Result code 0".
        if (resultCode == Activity.RESULT_OK && tokenId != null) {
            listener.onSuccess(tokenId, pushLastFour, pushNetwork);
        } else {
            listener.onFailure(new MppErrorData(MppErrorCode.PUSH_CANCELLED.getCode(), "Result code " + resultCode));
        }
        return true;
    }

    boolean isPushCardRequestCode(int requestCode) {
        return requestCode == PUSH_TOKENIZE_REQUEST_CODE;
    }

    void tokenize(GooglePayTokenInfo token, String otp, Activity activity, GooglePayTokenizeListener listener) {
        // Asks the wallet to finish tokenizing a token it already holds, using its id, provider,
        // issuer name and network; success reports the token id back.
        client.tokenize(activity, token.getTokenReferenceId(), token.getPaymentNetwork().getTokenServiceProvider(), token.getIssuerName(),
                token.getPaymentNetwork().getNetwork())
                .addOnSuccessListener(ignored -> listener.onSuccess(token.getTokenReferenceId()))
                .addOnFailureListener(e -> listener.onFailure(walletError(e)));
    }

    void deleteToken(Activity activity, GooglePayTokenInfo token, GooglePayTokenDeleteListener listener) {
        client.requestDeleteToken(activity, token.getTokenReferenceId(), token.getPaymentNetwork().getTokenServiceProvider())
                .addOnSuccessListener(ignored -> listener.onSuccess())
                .addOnFailureListener(e -> listener.onFailure(walletError(e)));
    }

    void selectToken(Activity activity, GooglePayTokenInfo token, GooglePayTokenSelectListener listener) {
        client.requestSelectToken(activity, token.getTokenReferenceId(), token.getPaymentNetwork().getTokenServiceProvider())
                .addOnSuccessListener(ignored -> listener.onSuccess())
                .addOnFailureListener(e -> listener.onFailure(walletError(e)));
    }

    void getPendingIntent(String tokenReferenceId, MppPaymentNetwork network, GooglePayPendingIntentListener listener) {
        // Uses the manager's stored context, not an activity; the listener gets the wallet's
        // pending intent for viewing the token.
        client.viewToken(context, tokenReferenceId, network.getTokenServiceProvider())
                .addOnSuccessListener(listener::onSuccess)
                .addOnFailureListener(e -> listener.onFailure(walletError(e)));
    }

    void addDataChangedListener(GooglePayDataChangedListener listener) {
        // Adapts the caller listener to the wallet's interface; this adapter object is the one the
        // map stores.
        TapAndPay.DataChangedListener walletListener = listener::onDataChanged;
        dataChangedListeners.put(listener, walletListener);
        client.registerDataChangedListener(walletListener);
    }

    void removeDataChangedListener(GooglePayDataChangedListener listener) {
        // Removing a listener that was never added, or was already removed, does nothing.
        TapAndPay.DataChangedListener walletListener = dataChangedListeners.remove(listener);
        if (walletListener != null) {
            client.removeDataChangedListener(walletListener);
        }
    }

    /**
     * Every wallet failure maps to GOOGLE_PAY_ERROR, keeping only the exception message.
     */
    private static MppError walletError(Exception e) {
        return new MppErrorData(MppErrorCode.GOOGLE_PAY_ERROR.getCode(), e.getMessage());
    }
}
