/*
 * Delivers the token requestors found, or an error.
 */
package com.sybetra.mpp;

import java.util.List;

public interface MppGetTokenRequestorsListener {

    void onSuccess(List<MppTokenRequestor> tokenRequestors);

    void onFailure(MppError error);
}
