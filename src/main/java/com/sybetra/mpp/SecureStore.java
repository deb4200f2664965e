/*
 * Process-wide singleton over a private SharedPreferences file; init must run before getInstance,
 * which returns null until then.
 */
package com.sybetra.mpp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's private key-value store in the app's private preferences.
 */
class SecureStore {

    private static SecureStore instance;
    private final SharedPreferences preferences;

    private SecureStore(Context context) {
        // Holds the application context, so the singleton keeps no activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("mpp_secure_store", Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (instance == null) {
            instance = new SecureStore(context);
        }
    }

    static SecureStore getInstance() {
        return instance;
    }

    boolean contains(String key) {
        return preferences.contains(key);
    }

    String getString(String key) {
        return preferences.getString(key, null);
    }

    void putString(String key, String value) {
        // apply writes to disk in the background; the new value can be read at once.
        preferences.edit().putString(key, value).apply();
    }

    void clear() {
        preferences.edit().clear().apply();
    }
}
