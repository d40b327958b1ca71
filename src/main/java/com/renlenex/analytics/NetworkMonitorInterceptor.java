/*
 * OkHttp interceptor that times each call and hands the measurement on for analytics. Requests to
 * the monitoring URL, or marked no-cache, pass through untouched; the rest are timed, and those to
 * the app's own servers get a random Ray-Id header. A socket timeout is logged at once as a
 * NetRequest through PAanalytics and rethrown. A completed response has its body replaced by a
 * TrackingResponseBody carrying status, content type, HTTP version, start time and Ray-Id. The
 * static debugMode flag, shared by every instance, also attaches captured request and response
 * headers and bodies.
 */
package com.renlenex.analytics;

import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;
import com.renlenex.analytics.services.PAanalyticsService;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import garteto.network.TrackingResponseBody;
import garteto.analytics.AnalyticsUtils;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class NetworkMonitorInterceptor implements Interceptor {
    private static final String logTag = NetworkMonitorInterceptor.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Initialised once when the class loads and shared across instances; setDebugMode changes it
     * for all later calls.
     */
    private static boolean debugMode = PAanalytics.INSTANCE.isNetworkMonitoringDebugMode();

    public static void setDebugMode(boolean debugMode) {
        NetworkMonitorInterceptor.debugMode = debugMode;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final Request.Builder requestBuilder = request.newBuilder();
        Response response;

        final String url = request.url().toString();
        if (url.equals(PAanalyticsService.getNetMonitoringUrl()) ||
                request.cacheControl().noCache()) {
            // Skip the request to monitoring server and requests with the cache control flag set
            response = chain.proceed(request);

        } else {
            final UUID rayId;

            if (url.contains("appserver.example")) {
                // Adding Ray-Id header only to requests to the app's own servers
                rayId = UUID.randomUUID();
                requestBuilder.addHeader("Ray-Id", rayId.toString());
            } else {
                // For the timeout record, NetRequest's constructor substitutes a random id when
                // this is null.
                rayId = null;
            }
            // Taken just before proceeding, so the measured time covers the network exchange and
            // any interceptors further down the chain.
            final long tsLong = System.currentTimeMillis();
            try {
                // Only SocketTimeoutException is recorded; any other IOException propagates
                // without a monitoring record.
                response = chain.proceed(requestBuilder.build());
            } catch (SocketTimeoutException e) {
                final NetRequest netRequest = new NetRequest(rayId,
                        System.currentTimeMillis() - tsLong, url);
                // Log the failed request
                PAanalytics.INSTANCE.logRequest(netRequest);

                throw e;
            }
            int responseCode = response.code();

            float httpVersion = parseProtocolVersion(response.protocol());

            String contentType = response.headers().get("Content-Type");

            NetRequestDebug requestDebug = null, responseDebug = null;

            if (debugMode) {
                // Captured from the original request, so the Ray-Id header added above is not
                // among the debug headers.
                requestDebug = buildRequestDebug(request);
                // This buffers the whole response body before the wrap, and because it reads only
                // a clone, the wrapped body can still read every byte.
                responseDebug = buildResponseDebug(response);
            }

            // Replace response body with wrapped response body
            response = response.newBuilder().body(new TrackingResponseBody(response.body(), url, responseCode,
                    contentType, httpVersion, tsLong, rayId, debugMode, requestDebug, responseDebug)).build();
        }
        return response;
    }

    /**
     * Known enum values map directly; any other protocol name is stripped of everything except
     * digits and dots that precede a digit, so "spdy/3.1" becomes "3.1" and "h2_prior_knowledge"
     * becomes "2".
     */
    private float parseProtocolVersion(Protocol protocol) {
        switch (protocol) {
            case HTTP_1_0:
                return 1.0f;
            case HTTP_1_1:
                return 1.1f;
            case HTTP_2:
                return 2.0f;
            default:
                String protocolString = protocol.toString().replaceAll("[^\\d.]+|\\.(?!\\d)", "");
                return Float.valueOf(protocolString);
        }
    }

    private NetRequestDebug buildResponseDebug(Response response) {

        // Despite its name, this map holds the response headers; being a HashMap, a repeated
        // header name keeps only its last value.
        Map<String, String> requestHeaders = new HashMap<>();
        String body = "";

        // Get response headers
        Headers headers = response.headers();
        for (int headerIndex = 0, headersSize = headers.size();
             headerIndex < headersSize; headerIndex++) {
            requestHeaders.put(headers.name(headerIndex), headers.value(headerIndex));
        }

        ResponseBody responseBody = response.body();

        BufferedSource source = responseBody.source();
        try {
            // Requesting Long.MAX_VALUE bytes reads until the source is exhausted, leaving the
            // entire body in the source's buffer.
            source.request(Long.MAX_VALUE); // Buffer the entire body

            Buffer buffer = source.buffer();

            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }

            if (isPrintable(buffer)) {
                // Get response body
                body = buffer.clone().readString(charset);
            }

        } catch (IOException e) {
            AnalyticsUtils.logDebug(logTag, e.getLocalizedMessage());
        }

        return new NetRequestDebug(requestHeaders, body);
    }

    /**
     * Decodes at most 16 code points from a copy of the first 64 bytes; any control character
     * other than whitespace marks the data as non-text, and a code point cut off at the copy's end
     * throws EOFException, also giving false. An empty buffer counts as printable.
     */
    private static boolean isPrintable(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false;
        }
    }

    private NetRequestDebug buildRequestDebug(Request request) {

        Map<String, String> requestHeaders = new HashMap<>();

        // Get request headers
        Headers headers = request.headers();
        for (int headerIndex = 0, headersSize = headers.size();
             headerIndex < headersSize; headerIndex++) {
            requestHeaders.put(headers.name(headerIndex), headers.value(headerIndex));
        }

        // The body is written into a fresh buffer and decoded as UTF-8 whatever its content type;
        // if writing fails partway, the bytes written so far are still returned. A request without
        // a body yields a null body.
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            try {
                request.body().writeTo(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Get request body
            return new NetRequestDebug(requestHeaders, buffer.readUtf8());
        }
        return new NetRequestDebug(requestHeaders, null);
    }
}
