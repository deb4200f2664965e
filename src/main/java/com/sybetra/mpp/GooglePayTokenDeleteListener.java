/*
 * Confirms a Google Pay token deletion, or reports an error.
 */
package com.sybetra.mpp;

public interface GooglePayTokenDeleteListener {

    void onSuccess();

    void onFailure(MppError error);
}
