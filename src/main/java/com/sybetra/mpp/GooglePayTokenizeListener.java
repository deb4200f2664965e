/*
 * Delivers the token reference id from tokenization, or an error.
 */
package com.sybetra.mpp;

public interface GooglePayTokenizeListener {

    void onSuccess(String tokenReferenceId);

    void onFailure(MppError error);
}
