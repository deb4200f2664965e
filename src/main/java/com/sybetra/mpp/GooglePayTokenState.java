/*
 * Mirrors the TapAndPay token state constants, plus one value for a token the wallet lacks, and
 * maps raw ints back to constants.
 */
package com.sybetra.mpp;

import com.google.android.gms.tapandpay.TapAndPay;

/**
 * State of a card's token in Google Pay; NOT_FOUND when the wallet has none.
 */
public enum GooglePayTokenState {
    TOKEN_STATE_NOT_FOUND(-1),
    TOKEN_STATE_UNTOKENIZED(TapAndPay.TOKEN_STATE_UNTOKENIZED),
    TOKEN_STATE_PENDING(TapAndPay.TOKEN_STATE_PENDING),
    TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION(TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION),
    TOKEN_STATE_SUSPENDED(TapAndPay.TOKEN_STATE_SUSPENDED),
    TOKEN_STATE_ACTIVE(TapAndPay.TOKEN_STATE_ACTIVE);

    private final int value;

    GooglePayTokenState(int value) {
        this.value = value;
    }

    /**
     * Linear search over the six constants; e.g. -1, or any int no constant holds, gives
     * TOKEN_STATE_NOT_FOUND.
     */
    static GooglePayTokenState fromValue(int value) {
        for (GooglePayTokenState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return TOKEN_STATE_NOT_FOUND;
    }
}
