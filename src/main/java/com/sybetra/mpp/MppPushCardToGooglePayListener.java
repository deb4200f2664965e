/*
 * Outcome callback of a push to Google Pay: token details or an error.
 */
package com.sybetra.mpp;

public interface MppPushCardToGooglePayListener {

    void onSuccess(String tokenReferenceId, String cardLastFour, MppPaymentNetwork paymentNetwork);

    void onFailure(MppError error);
}
