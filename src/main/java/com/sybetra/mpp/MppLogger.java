/*
 * Thin wrappers over logcat: exceptions and coded errors log at warning level, plain and formatted
 * messages at debug level.
 */
package com.sybetra.mpp;

import android.util.Log;

/**
 * Library log output through logcat.
 */
class MppLogger {

    static void log(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }

    static void log(String tag, int code, String message) {
        // Prefixes the message with the error's name and its numeric code.
        Log.w(tag, MppErrorCode.getName(code) + "(" + code + "): " + message);
    }

    static void log(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
