/*
 * Shared base for the library's POST requests: it plugs the default header provider, connection
 * factory and response reader into RemoteRequest, and builds the URL from the configured base URL
 * plus each subclass's endpoint path. processResponse reads the trace id from the headers and
 * parses the body as MppResponse. A remote error is mapped and returned as the result's error.
 * Otherwise the subclass's parseBody produces the typed body, which is validated before it is
 * returned as data. Remote errors and parse failures become MppErrors that carry the trace id.
 */
package com.sybetra.mpp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

abstract class BaseMppRequest<R> extends RemoteRequest<R, MppError> {

    private static final String TAG = BaseMppRequest.class.getSimpleName();

    BaseMppRequest(RequestParameters<MppError> parameters, Gson gson) {
        super(parameters, new DefaultHeaderProvider(), new DefaultConnectionFactory(), new DefaultResponseReader(), gson);
    }

    @Override
    @Nullable
    RequestResult<R, MppError> processResponse(RemoteResponse remoteData) {
        // A missing response gives a null result, so a subclass's deliverResult has to handle
        // null.
        if (remoteData == null) {
            return null;
        }

        // The trace id is read before parsing, so the error still carries it when the body cannot
        // be read.
        String traceId = getTraceId(remoteData.getHeaders());
        try {
            MppResponse data = readJson(remoteData.getBody(), MppResponse.class, gson);
            data.setTraceId(traceId);

            // A remote error ends processing here, and parseBody is never called.
            if (data.hasError()) {
                MppError error = RemoteErrorMapper.map(data.getError(), traceId);
                return new RequestResult<R, MppError>().setError(error);
            }

            return parseResponse(data);
        } catch (JsonSyntaxException | IOException e) {
            MppLogger.log(TAG, e);
            return new RequestResult<R, MppError>().setError(new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(),
                    "Failed to process received remote response. " + e.getMessage(), traceId));
        }
    }

    @NonNull
    @Override
    String getUrl() {
        String baseUrl = getBaseUrl();
        // getBaseUrl returns null when the configuration cannot be loaded, which selects the
        // built-in default.
        if (baseUrl == null) {
            baseUrl = "https://mpp.vendor.example/mpp/tokenmanage/v1";
        }

        return baseUrl + "/" + getEndpoint().getPath();
    }

    @NonNull
    @Override
    MeaHttpMethod getHttpMethod() {
        return MeaHttpMethod.POST;
    }

    @Nullable
    String getBaseUrl() {
        try {
            return ConfigLoader.getInstance().getConfiguration().getRemoteConfiguration().getBaseUrl();
        } catch (MppException e) {
            return null;
        }
    }

    private RequestResult<R, MppError> parseResponse(@NonNull MppResponse data) {
        try {
            R body = parseBody(data);

            // The body type must implement Validatable for this cast. A validation error replaces
            // the data in the result.
            MppError error = ((Validatable) body).validate();
            if (error != null) {
                return new RequestResult<R, MppError>().setError(error);
            }

            return new RequestResult<R, MppError>().setData(body);
        } catch (JsonSyntaxException e) {
            MppLogger.log(TAG, e);

            return new RequestResult<R, MppError>().setError(new MppErrorData(MppErrorCode.INVALID_RESPONSE.getCode(),
                    "Failed to parse received response data. " + e.getMessage(), data.getTraceId()));
        }
    }

    @Nullable
    abstract R parseBody(@NonNull MppResponse data) ;

    @Nullable
    protected String getTraceId(@Nullable Map<String, List<String>> map) {
        if (map != null) {
            List<String> traceIdList = map.get("Mea-Trace-Id");
            if (traceIdList != null && traceIdList.size() > 0) {
                return traceIdList.get(0);
            }
        }
        return null;
    }
}
