/*
 * Single no-argument callback for a change in Google Pay data.
 */
package com.sybetra.mpp;

public interface GooglePayDataChangedListener {

    void onDataChanged();
}
