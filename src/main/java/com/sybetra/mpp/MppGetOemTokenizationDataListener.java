/*
 * Receives the OEM tokenization response spread into five values, as ApiClient passes them, or an
 * error.
 */
package com.sybetra.mpp;

import java.util.List;

public interface MppGetOemTokenizationDataListener {

    void onSuccess(String tokenizationData, String lastFourDigits, MppPaymentNetwork paymentNetwork, MppBillingAddress billingAddress, List<String> tokenReferenceIds);

    void onFailure(MppError error);
}
