package com.sybetra.mpp;

import java.util.List;
import java.util.Map;

/**
 * Status, headers and body text of an HTTP answer.
 */
class RemoteResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String body;

    RemoteResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    int getStatusCode() {
        return statusCode;
    }

    Map<String, List<String>> getHeaders() {
        return headers;
    }

    String getBody() {
        return body;
    }
}
