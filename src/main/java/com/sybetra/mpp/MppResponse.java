/*
 * Gson-mapped envelope whose data stays raw JSON for later typed parsing, plus an optional error;
 * hasError tests only the error field.
 */
package com.sybetra.mpp;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every token service answer: a data section or an error.
 */
class MppResponse {

    @SerializedName("data")
    private JsonElement data;

    @SerializedName("error")
    private RemoteErrorData error;

    /**
     * Transient, so Gson neither reads nor writes it; it is set separately after parsing.
     */
    private transient String traceId;

    JsonElement getData() {
        return data;
    }

    RemoteErrorData getError() {
        return error;
    }

    boolean hasError() {
        return error != null;
    }

    String getTraceId() {
        return traceId;
    }

    void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
