/*
 * Delivers the list of Google Pay tokens, or an error.
 */
package com.sybetra.mpp;

import java.util.List;

public interface GooglePayRegisteredTokensListener {

    void onSuccess(List<GooglePayTokenInfo> tokens);

    void onFailure(MppError error);
}
