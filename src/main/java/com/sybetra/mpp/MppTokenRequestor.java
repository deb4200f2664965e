/*
 * Gson-mapped description of a token requestor, read only through getters; its image is referenced
 * by an asset id rather than carried inline.
 */
package com.sybetra.mpp;

import com.google.gson.annotations.SerializedName;

/**
 * A party (merchant or wallet) that a card can be pushed to.
 */
public class MppTokenRequestor {

    @SerializedName("tokenRequestorId")
    private String tokenRequestorId;

    @SerializedName("name")
    private String name;

    @SerializedName("tokenRequestorType")
    private String tokenRequestorType;

    @SerializedName("consumerFacingEntityName")
    private String consumerFacingEntityName;

    /**
     * An asset id, not image data.
     */
    @SerializedName("imageAssetId")
    private String imageAssetId;

    public String getTokenRequestorId() {
        return tokenRequestorId;
    }

    public String getName() {
        return name;
    }

    public String getTokenRequestorType() {
        return tokenRequestorType;
    }

    public String getConsumerFacingEntityName() {
        return consumerFacingEntityName;
    }

    public String getImageAssetId() {
        return imageAssetId;
    }

    @Override
    public String toString() {
        // Leaves out the consumer-facing name and the image asset id.
        return "MppTokenRequestor[" + tokenRequestorId + ", " + name + ", " + tokenRequestorType + "]";
    }
}
