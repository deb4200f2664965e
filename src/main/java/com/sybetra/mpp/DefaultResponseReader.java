/*
 * read waits for the status, then buffers the whole body and the headers into a RemoteResponse.
 */
package com.sybetra.mpp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads an answer, the error stream included, so that error envelopes reach the request.
 */
class DefaultResponseReader {

    RemoteResponse read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Statuses from 400 up, e.g. 404 or 500, are read from the error stream, which can be null
        // when there is no body.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        // Header names are matched ignoring case, as Android's HttpURLConnection does.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key, and the case-insensitive
            // TreeMap would throw on a null key.
            if (header.getKey() != null) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        // The body is decoded as UTF-8 whatever charset the headers name; with no stream it is
        // empty.
        return new RemoteResponse(headers, out.toString(StandardCharsets.UTF_8.name()));
    }
}
