/*
 * Builds a new mutable header map on each call: JSON body and accept types plus the SDK version
 * name.
 */
package com.sybetra.mpp;

import java.util.HashMap;
import java.util.Map;

class DefaultHeaderProvider {

    Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Mea-Sdk-Version", MeaPushProvisioning.Configuration.versionName());
        return headers;
    }
}
