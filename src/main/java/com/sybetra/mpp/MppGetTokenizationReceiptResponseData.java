/*
 * Gson-mapped response data holding a provisioning receipt and the token reference it belongs to;
 * validate checks only the receipt, so a missing token reference id still passes.
 */
package com.sybetra.mpp;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Receipt of a token's provisioning, to hand to the token requestor.
 */
public class MppGetTokenizationReceiptResponseData implements Validatable {

    @SerializedName("receipt")
    private String receipt;

    @SerializedName("tokenReferenceId")
    private String tokenReferenceId;

    public String getReceipt() {
        return receipt;
    }

    public String getTokenReferenceId() {
        return tokenReferenceId;
    }

    @Override
    public MppError validate() {
        // Null means valid; a null or empty receipt gives an INVALID_RESPONSE error.
        return TextUtils.isEmpty(receipt) ? new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Receipt is empty.") : null;
    }

    @Override
    public String toString() {
        return "MppGetTokenizationReceiptResponseData[" + tokenReferenceId + ", " + receipt + "]";
    }
}
