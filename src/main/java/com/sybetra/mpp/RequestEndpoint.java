/*
 * Supplies the URL path of one remote request's endpoint.
 */
package com.sybetra.mpp;

import androidx.annotation.NonNull;

interface RequestEndpoint {

    @NonNull
    String getPath();
}
