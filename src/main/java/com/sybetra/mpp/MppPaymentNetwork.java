/*
 * Maps each supported card network to the two Google Pay TapAndPay constants the wallet calls
 * need: the card network and the token service provider.
 */
package com.sybetra.mpp;

import com.google.android.gms.tapandpay.TapAndPay;

/**
 * Card network, with its Google Pay network and token service provider values.
 */
public enum MppPaymentNetwork {
    MASTERCARD(TapAndPay.CARD_NETWORK_MASTERCARD, TapAndPay.TOKEN_PROVIDER_MASTERCARD),
    VISA(TapAndPay.CARD_NETWORK_VISA, TapAndPay.TOKEN_PROVIDER_VISA),
    AMEX(TapAndPay.CARD_NETWORK_AMEX, TapAndPay.TOKEN_PROVIDER_AMEX),
    DISCOVER(TapAndPay.CARD_NETWORK_DISCOVER, TapAndPay.TOKEN_PROVIDER_DISCOVER);

    private final int network;
    private final int tokenServiceProvider;

    MppPaymentNetwork(int network, int tokenServiceProvider) {
        this.network = network;
        this.tokenServiceProvider = tokenServiceProvider;
    }

    public int getNetwork() {
        return network;
    }

    public int getTokenServiceProvider() {
        return tokenServiceProvider;
    }

    /**
     * Reverse lookup by TapAndPay network constant through a linear scan; a network not listed
     * gives null, so callers must handle that case.
     */
    static MppPaymentNetwork fromNetwork(int network) {
        for (MppPaymentNetwork value : values()) {
            if (value.network == network) {
                return value;
            }
        }
        return null;
    }
}
