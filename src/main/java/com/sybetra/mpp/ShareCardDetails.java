/*
 * Adds a description and image URL to the shared card payload; Gson serializes them next to the
 * parent's fields.
 */
package com.sybetra.mpp;

import com.google.gson.annotations.SerializedName;

/**
 * A shared card payload with the card's description and image.
 */
public class ShareCardDetails extends ShareCardInfo {

    @SerializedName("cardDescription")
    private final String cardDescription;

    @SerializedName("cardImageUrl")
    private final String cardImageUrl;

    public ShareCardDetails(String payload, String packageName, String cardDescription, String cardImageUrl) {
        super(payload, packageName);
        this.cardDescription = cardDescription;
        this.cardImageUrl = cardImageUrl;
    }
}
