/*
 * Copies a tap-and-pay TokenInfo once, at construction, into final fields with library types: the
 * state goes through GooglePayTokenState and the network through MppPaymentNetwork.
 */
package com.sybetra.mpp;

import com.google.android.gms.tapandpay.issuer.TokenInfo;

/**
 * A token as Google Pay holds it.
 */
public class GooglePayTokenInfo {

    private final String tokenReferenceId;
    private final GooglePayTokenState tokenState;
    private final MppPaymentNetwork paymentNetwork;
    private final String fpanLastFour;
    private final String issuerName;
    private final boolean defaultToken;

    GooglePayTokenInfo(TokenInfo token) {
        // The issuer token id is what this library calls the token reference id.
        tokenReferenceId = token.getIssuerTokenId();
        // A state value not listed in GooglePayTokenState becomes TOKEN_STATE_NOT_FOUND.
        tokenState = GooglePayTokenState.fromValue(token.getTokenState());
        paymentNetwork = MppPaymentNetwork.fromNetwork(token.getNetwork());
        fpanLastFour = token.getFpanLastFour();
        issuerName = token.getIssuerName();
        defaultToken = token.getIsDefaultToken();
    }

    public String getTokenReferenceId() {
        return tokenReferenceId;
    }

    public GooglePayTokenState getTokenState() {
        return tokenState;
    }

    public MppPaymentNetwork getPaymentNetwork() {
        return paymentNetwork;
    }

    public String getFpanLastFour() {
        return fpanLastFour;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public boolean isDefaultToken() {
        return defaultToken;
    }

    @Override
    public String toString() {
        // The issuer name is left out, and ", default" is added only for the default token, e.g. a
        // default token ending in 1234 prints "..., 1234, default]".
        return "GooglePayTokenInfo[" + tokenReferenceId + ", " + tokenState + ", " + paymentNetwork + ", " + fpanLastFour
                + (defaultToken ? ", default" : "") + "]";
    }
}
