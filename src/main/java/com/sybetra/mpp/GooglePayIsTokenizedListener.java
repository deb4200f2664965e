/*
 * Reports whether a card is tokenized in Google Pay, or an error.
 */
package com.sybetra.mpp;

public interface GooglePayIsTokenizedListener {

    void onSuccess(boolean isTokenized);

    void onFailure(MppError error);
}
