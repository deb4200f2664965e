package com.sybetra.mpp;

import com.google.gson.annotations.SerializedName;

/**
 * One rejected request field reported by the token service.
 */
class FieldError {

    @SerializedName("field")
    private String field;

    @SerializedName("description")
    private String description;

    @Override
    public String toString() {
        return field + ": " + description;
    }
}
