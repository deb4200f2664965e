/*
 * Immutable pair of card id and card secret, built only through withCardSecret; Gson writes both
 * under their JSON keys when it is sent as cardInfo.
 */
package com.sybetra.mpp;

import com.google.gson.annotations.SerializedName;

/**
 * Identifies the issuer's card to the token service.
 */
public class MppCardDataParameters {

    @SerializedName("cardId")
    private final String cardId;

    @SerializedName("cardSecret")
    private final String cardSecret;

    private MppCardDataParameters(String cardId, String cardSecret) {
        this.cardId = cardId;
        this.cardSecret = cardSecret;
    }

    public static MppCardDataParameters withCardSecret(String cardId, String cardSecret) {
        return new MppCardDataParameters(cardId, cardSecret);
    }

    public String getCardId() {
        return cardId;
    }

    @Override
    public String toString() {
        // Shows the card id only, so the secret stays out of log text.
        return "MppCardDataParameters[cardId: " + cardId + "]";
    }
}
