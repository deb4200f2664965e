package com.sybetra.mpp;

import androidx.annotation.Nullable;

/**
 * Body of a remote request, sent as JSON; checked before anything is sent.
 */
abstract class RequestParameters<E> {

    @Nullable
    abstract E validate();
}
