package com.sybetra.mpp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

class TokenRequestorsRequest extends BaseMppRequest<TokenRequestorsResponseData> {

    /**
     * Keeps this instance's Gson, because the base class field is static and can be replaced by
     * later requests.
     */
    private Gson gson2;
    private MppGetTokenRequestorsListener listener;

    TokenRequestorsRequest(List<ShareCardInfo> cards, Gson gson, MppGetTokenRequestorsListener listener) {
        super(new CardsRequestData(cards), gson);
        this.gson2 = gson;
        this.listener = listener;
    }

    /**
     * A null response reports success with a null list. A result with no error and null data calls
     * neither callback.
     */
    @Override
    void deliverResult(@Nullable RequestResult<TokenRequestorsResponseData, MppError> response) {
        if (listener == null) {
            return;
        }

        if (response != null) {
            if (response.hasError()) {
                MppError data = response.getError();
                listener.onFailure(data);
                return;
            }

            TokenRequestorsResponseData data = response.getData();
            if (data != null) {
                listener.onSuccess(data.getTokenRequestors());
            }
        } else {
            listener.onSuccess(null);
        }
    }


    /**
     * Parses only the data section of the response envelope.
     */
    @Override
    TokenRequestorsResponseData parseBody(@NonNull MppResponse b) throws JsonSyntaxException {
        return super.fromJson(b.getData(), TokenRequestorsResponseData.class, gson2);
    }

    @NonNull
    @Override
    RequestEndpoint getEndpoint() {
        return MppEndpoint.TOKEN_REQUESTORS;
    }
}
