/*
 * Gson-mapped holder for a tokenRequestors list, whose validate method checks that the list is
 * present and every entry is complete.
 */
package com.sybetra.mpp;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class to map JSON response from token requestors request
 *
 * {@hide}
 */
class TokenRequestorsData implements Validatable {

    @Nullable
    @SerializedName("tokenRequestors")
    private List<MppTokenRequestor> tokenRequestors;

    @Nullable
    List<MppTokenRequestor> getTokenRequestors() {
        return tokenRequestors;
    }

    @Nullable
    @Override
    public MppError validate() {
        // A missing list is an error, but an empty list passes because the loop never runs.
        if (tokenRequestors == null) {
            return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Token Requestors array is null.");
        }

        // Each entry is checked for id, then type, then consumer-facing name. The first failure is
        // returned and later entries are not examined. Unlike TokenRequestorsResponseData, the
        // requestor name is not checked.
        for (MppTokenRequestor requestor : tokenRequestors) {
            if (TextUtils.isEmpty(requestor.getTokenRequestorId())) {
                return new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Token Requestor Id value is empty.");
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
