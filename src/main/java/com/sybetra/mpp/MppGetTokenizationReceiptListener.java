/*
 * Delivers the decoded tokenization receipt, or an error.
 */
package com.sybetra.mpp;

public interface MppGetTokenizationReceiptListener {

    void onSuccess(MppGetTokenizationReceiptResponseData responseData);

    void onFailure(MppError error);
}
