package com.sybetra.mpp;

import com.google.gson.annotations.SerializedName;

/**
 * A card payload shared with another app, or sent to find the token requestors it can go to.
 */
public class ShareCardInfo {

    @SerializedName("payload")
    private final String payload;

    @SerializedName("packageName")
    private final String packageName;

    public ShareCardInfo(String payload, String packageName) {
        this.payload = payload;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "ShareCardInfo[" + packageName + "]";
    }
}
