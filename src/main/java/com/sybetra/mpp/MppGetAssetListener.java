/*
 * Delivers the asset's media contents, or an error.
 */
package com.sybetra.mpp;

public interface MppGetAssetListener {

    void onSuccess(MppMediaContent[] mediaContents);

    void onFailure(MppError error);
}
