package com.sybetra.mpp;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Internal data class that represents remote error that was received from the Remote Mpp service.
 *
 * {@hide}
 */
class RemoteErrorData {

    /**
     * Filled by Gson, so any field absent from the JSON stays null. An unrecognised code value
     * also maps to null.
     */
    @SerializedName("code")
    private MppRemoteErrorCode code;

    @SerializedName("description")
    private String description;

    @SerializedName("fieldErrors")
    private FieldError[] fieldErrors;

    @Nullable
    MppRemoteErrorCode getCode() {
        return code;
    }

    @Nullable
    String getDescription() {
        return description;
    }

    @Nullable
    FieldError[] getFieldErrors() {
        return fieldErrors;
    }
}
