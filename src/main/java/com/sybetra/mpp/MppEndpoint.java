package com.sybetra.mpp;

import androidx.annotation.NonNull;

/**
 * Paths of the token service, relative to the configured base URL.
 */
enum MppEndpoint implements RequestEndpoint {
    GET_ASSET("getAsset"),
    GET_TOKENIZATION_RECEIPT("getTokenizationReceipt"),
    TOKEN_REQUESTORS("getTokenRequestors"),
    GET_TOKENS("getTokens"),
    GET_OEM_TOKENIZATION_DATA("getOemTokenizationData");

    private final String path;

    MppEndpoint(String path) {
        this.path = path;
    }

    @NonNull
    @Override
    public String getPath() {
        return path;
    }
}
