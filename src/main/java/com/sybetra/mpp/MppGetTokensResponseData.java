/*
 * Gson-mapped list of tokens, each with a reference id, payment network and last four digits;
 * validate rejects only a missing tokens array, so an empty list passes.
 */
package com.sybetra.mpp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Tokens the token service has issued for a card in one wallet.
 */
public class MppGetTokensResponseData implements Validatable {

    @SerializedName("tokens")
    private List<Token> tokens;

    public List<Token> getTokens() {
        return tokens;
    }

    @Override
    public MppError validate() {
        // Only null fails here; an empty list is valid, and MppSessionManager.checkTokens then
        // reports that Google Pay holds no token.
        return tokens == null ? new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(), "Tokens array is null.") : null;
    }

    @Override
    public String toString() {
        // Relies on List.toString for the bracketed element list, each Token printed by its own
        // toString.
        return "MppGetTokensResponseData" + tokens;
    }

    public static class Token {

        @SerializedName("tokenReferenceId")
        private String tokenReferenceId;

        /**
         * Gson maps the JSON value onto an enum constant by name; a value matching no constant
         * leaves this null.
         */
        @SerializedName("paymentNetwork")
        private MppPaymentNetwork paymentNetwork;

        @SerializedName("lastFourDigits")
        private String lastFourDigits;

        public String getTokenReferenceId() {
            return tokenReferenceId;
        }

        public MppPaymentNetwork getPaymentNetwork() {
            return paymentNetwork;
        }

        public String getLastFourDigits() {
            return lastFourDigits;
        }

        @Override
        public String toString() {
            return "[" + tokenReferenceId + ", " + paymentNetwork + ", " + lastFourDigits + "]";
        }
    }
}
