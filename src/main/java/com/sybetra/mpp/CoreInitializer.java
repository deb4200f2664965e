/*
 * prepare only checks that a usable application context exists; initialize returns 0 when the
 * secure store and config loader both exist, and 510 otherwise.
 */
package com.sybetra.mpp;

import android.content.Context;

class CoreInitializer {

    static boolean prepare(Context context, CoreListener listener) {
        return context != null && context.getApplicationContext() != null;
    }

    static int initialize(Context context, CoreListener listener) {
        return SecureStore.getInstance() != null && ConfigLoader.isInitialized()
                ? MppErrorCode.SUCCESS.getCode() : MppErrorCode.INTERNAL_ERROR.getCode();
    }
}
