/*
 * Request parameters that hold the cards to send, serialized under "cards", plus a validate check
 * on that list.
 */
package com.sybetra.mpp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class CardsRequestData extends RequestParameters<MppError> {

    @SerializedName("cards")
    private List<ShareCardInfo> cards;

    CardsRequestData(@NonNull List<ShareCardInfo> cardList) {
        cards = cardList;
    }

    @Nullable
    @Override
    MppError validate() {
        // A null or empty list fails with INVALID_INPUT and no extra message.
        if (cards != null && !cards.isEmpty()) {
            return null;
        }

        return new MppErrorData(MppErrorCode.INVALID_INPUT.getCode());
    }
}
