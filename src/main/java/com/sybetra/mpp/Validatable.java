package com.sybetra.mpp;

import androidx.annotation.Nullable;

/**
 * Parsed response data that can tell whether it is complete.
 */
interface Validatable {

    @Nullable
    MppError validate();
}
