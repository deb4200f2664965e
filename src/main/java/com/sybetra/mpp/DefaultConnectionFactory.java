/*
 * Opens a connection for a URL without connecting yet; the connect and read phases each get their
 * own 30-second limit.
 */
package com.sybetra.mpp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class DefaultConnectionFactory {

    private static final int TIMEOUT_MS = 30000;

    HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
