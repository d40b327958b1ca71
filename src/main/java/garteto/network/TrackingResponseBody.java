/*
 * Wraps an OkHttp response body so that reading it through source reports a NetRequest to
 * PAanalytics when a read hits end of stream. The record carries the request id, name, time since
 * startTime, content length, status code, URL and sample rate, plus the request and response debug
 * data when debug is on. Content type and length come straight from the wrapped body, and a body
 * closed before reaching its end is never reported.
 */
package garteto.network;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a response body and logs the request once its body has been read to the end.
 */
public class TrackingResponseBody extends ResponseBody {
    private String url;
    private String name;
    private int statusCode;
    private BufferedSource source;
    /**
     * In milliseconds on the System.currentTimeMillis clock, since the elapsed time is computed
     * against that clock.
     */
    private long startTime;
    private final ResponseBody upstream;
    private float sampleRate;
    private UUID requestId;
    private boolean debugEnabled;
    private NetRequestDebug requestDebug;
    private NetRequestDebug responseDebug;

    public TrackingResponseBody(ResponseBody responseBody, String url, int statusCode, String name, float sampleRate, long startTime, UUID requestId,
                                boolean debugEnabled, NetRequestDebug requestDebug, NetRequestDebug responseDebug) {
        this.upstream = responseBody;
        this.url = url;
        this.name = name;
        this.sampleRate = sampleRate;
        this.statusCode = statusCode;
        this.startTime = startTime;
        this.requestId = requestId;
        this.debugEnabled = debugEnabled;
        this.requestDebug = requestDebug;
        this.responseDebug = responseDebug;
    }

    @Override
    public MediaType contentType() {
        return upstream.contentType();
    }

    @Override
    public long contentLength() {
        return upstream.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The buffered source is created once and cached, so repeated calls share one buffer and
        // the upstream source is wrapped only once.
        if (source == null) {
            source = Okio.buffer(wrapSource(upstream.source()));
        }
        return source;
    }

    private Source wrapSource(Source delegate) {
        return new ForwardingSource(delegate) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // end of stream reached: log the network request
                if (bytesRead == -1) {
                    // Elapsed milliseconds until the body was fully read; with startTime 1000 and
                    // a current time of 1350 this gives 350.
                    long endTime = System.currentTimeMillis() - startTime;
                    long contentLength = upstream.contentLength();
                    // OkHttp uses -1 for an unknown length, which is recorded as null rather than
                    // as a negative size.
                    Long length = contentLength == -1 ? null : contentLength;
                    NetRequest result = new NetRequest(requestId, name, endTime, length, statusCode, url, sampleRate);
                    result.setDebug(debugEnabled);
                    // The debug payloads are attached only when debug is enabled; otherwise only
                    // the flag is set.
                    if (debugEnabled) {
                        result.setRequest(requestDebug);
                        result.setResponse(responseDebug);
                    }
                    // Runs on every read that returns -1, so reading again after the end logs the
                    // request again.
                    PAanalytics.INSTANCE.logRequest(result);
                }
                return bytesRead;
            }
        };
    }
}
