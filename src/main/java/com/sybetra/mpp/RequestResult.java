/*
 * Mutable result whose setters return this for chaining; hasError checks only the error, so a
 * result with neither value set counts as success.
 */
package com.sybetra.mpp;

/**
 * Outcome of a request: data or an error.
 */
class RequestResult<R, E> {

    private R data;
    private E error;

    RequestResult<R, E> setData(R data) {
        this.data = data;
        return this;
    }

    RequestResult<R, E> setError(E error) {
        this.error = error;
        return this;
    }

    R getData() {
        return data;
    }

    E getError() {
        return error;
    }

    boolean hasError() {
        return error != null;
    }
}
