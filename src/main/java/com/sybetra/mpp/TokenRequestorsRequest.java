/*
 * POST request to the TOKEN_REQUESTORS endpoint. The cards are wrapped in CardsRequestData, and
 * BaseMppRequest handles transport and validation. parseBody maps the data field to
 * TokenRequestorsResponseData, and deliverResult hands the outcome to the listener.
 */
package com.sybetra.mpp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

class TokenRequestorsRequest extends BaseMppRequest<TokenRequestorsResponseData> {

    private MppGetTokenRequestorsListener listener;

    TokenRequestorsRequest(List<ShareCardInfo> cards, Gson gson, MppGetTokenRequestorsListener listener) {
        super(new CardsRequestData(cards), gson);
        this.listener = listener;
    }

    @Override
    void deliverResult(@Nullable RequestResult<TokenRequestorsResponseData, MppError> response) {
        // Without a listener the result is dropped.
        if (listener == null) {
            return;
        }

        if (response != null) {
            // Any error goes to onFailure, including a validation failure from
            // TokenRequestorsResponseData.
            if (response.hasError()) {
                MppError error = response.getError();
                listener.onFailure(error);
                return;
            }

            TokenRequestorsResponseData data = response.getData();
            // A result with neither an error nor data reaches neither callback.
            if (data != null) {
                listener.onSuccess(data.getTokenRequestors());
            }
        } else {
            // processResponse returns null for a null remote response, and that is reported as
            // success with a null list.
            listener.onSuccess(null);
        }
    }


    @Override
    TokenRequestorsResponseData parseBody(@NonNull MppResponse data) throws JsonSyntaxException {
        return super.fromJson(data.getData(), TokenRequestorsResponseData.class, gson);
    }

    @NonNull
    @Override
    RequestEndpoint getEndpoint() {
        return MppEndpoint.TOKEN_REQUESTORS;
    }
}
