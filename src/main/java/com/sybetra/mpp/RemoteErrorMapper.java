package com.sybetra.mpp;

import java.util.Arrays;

/**
 * Turns a token service error into the library's error, field errors appended to the text.
 */
class RemoteErrorMapper {

    static MppError map(RemoteErrorData error, String traceId) {
        int code = error.getCode() != null ? error.getCode().getErrorCode() : MppErrorCode.REMOTE_ERROR.getCode();
        String message = error.getDescription();
        if (error.getFieldErrors() != null) {
            message = message + " " + Arrays.toString(error.getFieldErrors());
        }
        return new MppErrorData(code, message, traceId);
    }
}
