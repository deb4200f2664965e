/*
 * Immutable MppError value. The chained constructors default the message and trace id to null and
 * the Google API error code to 0, while getMessage, getName and toString derive their text from
 * the code through MppErrorCode.
 */
package com.sybetra.mpp;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implementation of the public {@link MppError} interface.
 *
 * {@hide}
 */
class MppErrorData implements MppError {

    private final int code;
    private final String message;
    private final String traceId;
    private final int googleApiErrorCode;

    MppErrorData(int code) {
        this(code, null);
    }

    MppErrorData(int code, String message) {
        this(code, message, null);
    }

    MppErrorData(int code, String message, String traceId) {
        this(code, message, traceId, 0);
    }

    MppErrorData(int code, String message, String traceId, int googleApiErrorCode) {
        this.code = code;
        this.message = message;
        this.traceId = traceId;
        this.googleApiErrorCode = googleApiErrorCode;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Nullable
    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public int getGoogleApiErrorCode() {
        return googleApiErrorCode;
    }

    @NonNull
    @Override
    public String getMessage() {
        // The code's description comes first, and a non-empty message is appended after a space.
        // The message stands alone when the description is empty. For description "D" and message
        // "M" the result is "D M"; with an empty message it is just "D".
        String text = MppErrorCode.getDescription(code);
        if (!TextUtils.isEmpty(message)) {
            text = text.length() > 0 ? text + " " + message : message;
        }
        return text;
    }

    @NonNull
    @Override
    public String getName() {
        return MppErrorCode.getName(code);
    }

    @Override
    public String toString() {
        return "MppError[" + "\n\tcode: " + getName() + "(" + code + ")" + "\n\tmessage: " + getMessage() + "\n\ttraceId: "
                + traceId + "\n\tGoogle Pay error code: " + googleApiErrorCode + "\n" + "]";
    }
}
