/*
 * Holds one process-wide loader created by init, which keeps the application context and a Gson.
 * load reads a named raw resource whose JSON wraps the client configuration as a string, verifies
 * it and parses that string into Configuration, which getConfiguration then hands out. init must
 * run before load or getInstance, which otherwise throw NOT_INITIALIZED (101).
 */
package com.sybetra.mpp;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads a named config shipped as a raw resource, checks its hash and keeps it.
 */
class ConfigLoader {

    private static ConfigLoader instance;

    private final Context context;
    private final Gson gson;
    private Configuration configuration;

    private ConfigLoader(Context context, Gson gson) {
        this.context = context;
        this.gson = gson;
    }

    /**
     * Only the first call creates the loader; later calls are ignored, even with another context
     * or Gson.
     */
    static void init(Context context, Gson gson) {
        if (instance == null) {
            instance = new ConfigLoader(context.getApplicationContext(), gson);
        }
    }

    static boolean isInitialized() {
        return instance != null;
    }

    static ConfigLoader getInstance() throws MppException {
        if (instance == null) {
            throw new MppException("MeaPushProvisioning is not initialized", MppErrorCode.NOT_INITIALIZED.getCode());
        }
        return instance;
    }

    /**
     * A config that is missing, unreadable or fails its hash leaves the loaded one in place.
     */
    static void load(String bundleId) throws MppException {
        ConfigLoader loader = getInstance();
        if (TextUtils.isEmpty(bundleId)) {
            throw new MppException("Config name is empty", MppErrorCode.INVALID_INPUT.getCode());
        }
        // getIdentifier returns 0 when no raw resource has this name, e.g. a misspelled bundle id.
        int resourceId = loader.context.getResources().getIdentifier(bundleId, "raw", loader.context.getPackageName());
        if (resourceId == 0) {
            throw new MppException("Config not found: " + bundleId, MppErrorCode.CONFIG_ERROR.getCode());
        }
        try (InputStream in = loader.context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the resource in 4096-byte chunks until read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The outer JSON is parsed once to reach configClientJson, a string that is parsed
            // again below into Configuration.
            Config config = loader.gson.fromJson(out.toString(StandardCharsets.UTF_8.name()), Config.class);
            if (config == null || config.getConfigClientJson() == null) {
                throw new MppException("Config has no content: " + bundleId, MppErrorCode.CONFIG_ERROR.getCode());
            }
            config.verifyIntegrity();
            loader.configuration = loader.gson.fromJson(config.getConfigClientJson(), Configuration.class);
        } catch (IOException | JsonParseException e) {
            throw new MppException("Config could not be read: " + e.getMessage(), MppErrorCode.CONFIG_ERROR.getCode());
        }
    }

    /**
     * Throws CONFIG_ERROR until a load has succeeded.
     */
    Configuration getConfiguration() throws MppException {
        if (configuration == null) {
            throw new MppException("Config is not loaded", MppErrorCode.CONFIG_ERROR.getCode());
        }
        return configuration;
    }

    static class Configuration {

        @SerializedName("remote")
        private RemoteConfiguration remote;

        RemoteConfiguration getRemoteConfiguration() {
            return remote;
        }
    }

    static class RemoteConfiguration {

        @SerializedName("baseUrl")
        private String baseUrl;

        String getBaseUrl() {
            return baseUrl;
        }
    }
}
