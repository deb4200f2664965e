/*
 * Confirms a Google Pay token selection, or reports an error.
 */
package com.sybetra.mpp;

public interface GooglePayTokenSelectListener {

    void onSuccess();

    void onFailure(MppError error);
}
