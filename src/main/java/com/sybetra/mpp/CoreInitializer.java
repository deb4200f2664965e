package com.sybetra.mpp;

import android.content.Context;

/**
 * Checks that the library's parts are set up before a provisioner is created.
 */
class CoreInitializer {

    /**
     * False when there is no application context to prepare with.
     */
    static boolean prepare(Context context, CoreListener listener) {
        return context != null && context.getApplicationContext() != null;
    }

    /**
     * SUCCESS once the secure store and the config loader are set up, else INTERNAL_ERROR.
     */
    static int initialize(Context context, CoreListener listener) {
        return SecureStore.getInstance() != null && ConfigLoader.isInitialized()
                ? MppErrorCode.SUCCESS.getCode() : MppErrorCode.INTERNAL_ERROR.getCode();
    }
}
