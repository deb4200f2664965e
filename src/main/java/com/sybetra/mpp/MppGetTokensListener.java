/*
 * Callback receiving either the parsed token list or an error.
 */
package com.sybetra.mpp;

public interface MppGetTokensListener {

    void onSuccess(MppGetTokensResponseData responseData);

    void onFailure(MppError error);
}
