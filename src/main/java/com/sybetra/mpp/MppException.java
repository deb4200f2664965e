package com.sybetra.mpp;

import androidx.annotation.NonNull;

/**
 * Public exception of the library; its {@link MppError} has the same code and message.
 */
public class MppException extends BaseMppException {

    public MppException(@NonNull String message, int errorCode) {
        super(message, errorCode);
    }

    @NonNull
    @Override
    public MppError getMppError() {
        return mMppError;
    }

    @Override
    public String toString() {
        return mMppError.toString();
    }
}
