/*
 * Pairs a checked exception with an MppErrorData built from the same message and code, which
 * subclasses expose through getMppError.
 */
package com.sybetra.mpp;

import androidx.annotation.NonNull;

/**
 * Base exception that carries an {@link MppError}.
 */

abstract class BaseMppException extends Exception {

    protected final MppError mMppError;

    BaseMppException(@NonNull String message, int errorCode) {
        super(message);
        mMppError = new MppErrorData(errorCode, message);
    }

    @NonNull
    abstract MppError getMppError();
}
