/*
 * Gson-mapped response body for the token requestors request. BaseMppRequest calls validate after
 * parsing and reports any returned error instead of the data.
 */
package com.sybetra.mpp;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class to map JSON response from token requestors request
 *
 * {@hide}
 */
class TokenRequestorsResponseData implements Validatable {

    @SerializedName("tokenRequestors")
    private List<MppTokenRequestor> tokenRequestors;

    List<MppTokenRequestor> getTokenRequestors() {
        return tokenRequestors;
    }

    @Override
    public MppError validate() {
        // A null list fails, but an empty list is accepted as valid.
        if (tokenRequestors == null) {
            return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Token Requestors array is null.");
        }

        // Each entry must have a non-empty id and name, a type, and a non-empty consumer-facing
        // name, checked in that order. The first missing field stops the loop and its error is
        // returned. For example, an entry with an id, an empty name and a null type reports the
        // name error.
        for (MppTokenRequestor requestor : tokenRequestors) {
            if (TextUtils.isEmpty(requestor.getTokenRequestorId())) {
                return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Token Requestor Id value is empty.");
            }

            if (TextUtils.isEmpty(requestor.getName())) {
                return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Token Requestor name is empty.");
            }

            if (requestor.getTokenRequestorType() == null) {
                return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Token Requestor type is empty.");
            }

            if (TextUtils.isEmpty(requestor.getConsumerFacingEntityName())) {
                return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Token Requestor Consumer Facing Entity Name is empty.");
            }
        }

        return null;
    }
}
