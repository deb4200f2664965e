/*
 * Gson-decoded answer of the OEM tokenization call, read through getters; validate accepts it only
 * when tokenization data and payment network are present.
 */
package com.sybetra.mpp;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data a wallet needs to add the card: the opaque tokenization data and what it shows.
 */
public class MppGetOemTokenizationDataResponseData implements Validatable {

    @SerializedName("tokenizationData")
    private String tokenizationData;

    @SerializedName("lastFourDigits")
    private String lastFourDigits;

    @SerializedName("paymentNetwork")
    private MppPaymentNetwork paymentNetwork;

    @SerializedName("billingAddress")
    private MppBillingAddress billingAddress;

    /**
     * May hold several ids; ApiClient passes the list to the listener as decoded.
     */
    @SerializedName("tokenReferenceIds")
    private List<String> tokenReferenceIds;

    public String getTokenizationData() {
        return tokenizationData;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }

    public MppPaymentNetwork getPaymentNetwork() {
        return paymentNetwork;
    }

    public MppBillingAddress getBillingAddress() {
        return billingAddress;
    }

    public List<String> getTokenReferenceIds() {
        return tokenReferenceIds;
    }

    @Override
    public MppError validate() {
        // Checks stop at the first failure: with both fields missing, the error is "Tokenization
        // data is empty." with code 507.
        if (TextUtils.isEmpty(tokenizationData)) {
            return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Tokenization data is empty.");
        }
        if (paymentNetwork == null) {
            return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Payment network is empty.");
        }
        // Last four digits, billing address and token reference ids are not checked and may be
        // null.
        return null;
    }
}
