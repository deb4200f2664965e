/*
 * Delivers one GooglePayTokenInfo, or an error.
 */
package com.sybetra.mpp;

public interface GooglePayTokenListener {

    void onSuccess(GooglePayTokenInfo tokenInfo);

    void onFailure(MppError error);
}
