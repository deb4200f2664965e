/*
 * Immutable holder pairing an HTTP answer's header map with its body text, as
 * DefaultResponseReader produces it for processResponse.
 */
package com.sybetra.mpp;

import java.util.List;
import java.util.Map;

/**
 * Headers and body text of an HTTP answer.
 */
class RemoteResponse {

    private final Map<String, List<String>> headers;
    private final String body;

    RemoteResponse(Map<String, List<String>> headers, String body) {
        this.headers = headers;
        this.body = body;
    }

    Map<String, List<String>> getHeaders() {
        return headers;
    }

    String getBody() {
        return body;
    }
}
