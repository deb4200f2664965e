package com.sybetra.mpp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Error reported by the library, to listeners or inside an {@link MppException}.
 */
public interface MppError {
    int getCode();

    @Nullable
    String getTraceId();

    int getGoogleApiErrorCode();

    @NonNull
    String getMessage();

    @NonNull
    String getName();
}
