/*
 * Base class for one HTTP call to the token service. execute validates the parameters, opens a
 * connection, sets the method and headers, writes the parameters as JSON and reads the answer; the
 * subclass's processResponse then turns it into a RequestResult. executeAsync runs execute on a
 * shared thread pool and posts the result to the main thread for the subclass's deliverResult.
 * Subclasses supply the URL, method, endpoint and response handling, and parse with readJson and
 * fromJson.
 */
package com.sybetra.mpp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One call of the token service: {@link #execute} blocks, {@link #executeAsync} runs in the
 * background and hands the result to {@link #deliverResult} on the main thread.
 */
abstract class RemoteRequest<R, E extends MppError> {

    /**
     * Shared by all requests; a cached pool starts a new thread when none is idle, so concurrent
     * requests do not wait in a queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final RequestParameters<E> parameters;
    private final DefaultHeaderProvider headerProvider;
    private final DefaultConnectionFactory connectionFactory;
    private final DefaultResponseReader responseReader;
    /**
     * The Gson this request was built with; subclasses parse their responses with it too.
     */
    final Gson gson;

    RemoteRequest(RequestParameters<E> parameters, DefaultHeaderProvider headerProvider, DefaultConnectionFactory connectionFactory,
                  DefaultResponseReader responseReader, Gson gson) {
        this.parameters = parameters;
        this.headerProvider = headerProvider;
        this.connectionFactory = connectionFactory;
        this.responseReader = responseReader;
        this.gson = gson;
    }

    @Nullable
    abstract RequestResult<R, E> processResponse(RemoteResponse remoteData);

    @NonNull
    abstract String getUrl();

    @NonNull
    abstract MeaHttpMethod getHttpMethod();

    @NonNull
    abstract RequestEndpoint getEndpoint();

    abstract void deliverResult(@Nullable RequestResult<R, E> result);

    /**
     * Invalid parameters are reported without a call; a failed connection gives NETWORK_ERROR.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    RequestResult<R, E> execute() {
        E invalid = parameters.validate();
        if (invalid != null) {
            return new RequestResult<R, E>().setError(invalid);
        }
        try {
            HttpURLConnection connection = connectionFactory.open(getUrl());
            connection.setRequestMethod(getHttpMethod().name());
            for (Map.Entry<String, String> header : headerProvider.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body is written for every method, as JSON of the whole parameters object.
            connection.setDoOutput(true);
            // try-with-resources closes the stream, ending the body, before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(parameters).getBytes(StandardCharsets.UTF_8));
            }
            RemoteResponse response = responseReader.read(connection);
            connection.disconnect();
            return processResponse(response);
        } catch (IOException e) {
            // The unchecked cast holds only if E accepts MppErrorData; the text is the exception's
            // toString, which names its class.
            return new RequestResult<R, E>().setError((E) new MppErrorData(MppErrorCode.NETWORK_ERROR.getCode(), e.toString()));
        }
    }

    void executeAsync() {
        // Created on the calling thread but bound to the main looper, so executeAsync may be
        // called from any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            // Runs on a pool thread; a null result from execute is still posted and delivered.
            RequestResult<R, E> result = execute();
            mainHandler.post(() -> deliverResult(result));
        });
    }

    <T> T readJson(String body, Class<T> type, Gson gson) throws IOException {
        // A null or empty body becomes an IOException rather than a null result, since Gson
        // returns null for empty input.
        if (TextUtils.isEmpty(body)) {
            throw new IOException("Empty response body");
        }
        return gson.fromJson(body, type);
    }

    <T> T fromJson(JsonElement element, Class<T> type, Gson gson) {
        return gson.fromJson(element, type);
    }
}
