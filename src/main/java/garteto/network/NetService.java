/*
 * Sends JSON POST and plain GET requests described by ApiRequest through one shared OkHttp client
 * and reports each outcome asynchronously to a ResponseCallback. initialize must run before
 * getInstance, which otherwise only logs and returns null. Every request passes the network
 * monitor and install date interceptors, then a step that swaps the scheme, host and port of
 * .example hosts for the server set with setLocalServer. Successful bodies reach onSuccess as
 * text; transport errors, read errors and non-2xx codes reach onFailure, and a null request is
 * dropped without any callback.
 */
package garteto.network;

import android.content.Context;

import com.google.gson.Gson;
import com.renlenex.analytics.InstallDateInterceptor;
import com.renlenex.analytics.NetworkMonitorInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonFactory;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetService {
    /**
     * Replaced on each initialize call, so callers holding an older instance keep using its
     * client.
     */
    private static NetService instance;
    private static final String TAG = NetService.class.getSimpleName();
    private OkHttpClient client;
    private Gson gson;
    /**
     * Where the hosts the code names under the reserved .example domain (analytics.example,
     * api.example, appserver.example) are reached; null sends requests to the hosts as named.
     */
    private static volatile HttpUrl localServer;

    /**
     * Points every request to a .example host at a server on this machine, e.g.
     * "http://127.0.0.1:8080", keeping its path and query. The interceptors still see the named
     * host, since the request is redirected after them.
     */
    public static void setLocalServer(String baseUrl) {
        localServer = baseUrl == null ? null : HttpUrl.parse(baseUrl);
    }

    public static NetService getInstance() {
        // Only logs here; the caller still receives null and must check it.
        if (instance == null) {
            AnalyticsUtils.logDebug(TAG, "NetService is not initialized!!");
        }
        return instance;
    }

    public static void initialize(Context context) {
        // Each call builds a new client with its own connection pool and interceptors.
        instance = new NetService(context);
    }

    private NetService(Context context) {
        client = new OkHttpClient.Builder()
                .addInterceptor(new NetworkMonitorInterceptor())
                .addInterceptor(new InstallDateInterceptor(context))
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // The volatile field is read once, so the null check and the rewrite see
                        // the same server even if setLocalServer runs concurrently.
                        HttpUrl server = localServer;
                        if (server != null && request.url().host().endsWith(".example")) {
                            request = request.newBuilder().url(request.url().newBuilder()
                                    .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .followSslRedirects(false)
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES).build();

        gson = GsonFactory.getGson();

    }

    public void postRequest(final ApiRequest request, final ResponseCallback callback) {
        if (request != null) {
            String url = request.getUrl();

            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK);

            // A null body is serialized by Gson as the JSON text null.
            builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    gson.toJson(request.getBody())));

            Request req = builder.build();

            // enqueue returns at once; both callback methods run on OkHttp's dispatcher thread,
            // not the caller's thread.
            client.newCall(req).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure(callback, e, request);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = null;
                        try {
                            responseBody = response.body();
                            String body = responseBody.string();
                            // Serializing the string gives a quoted JSON string and parsing it
                            // back gives the same text, so for a body {"a":1} responseMessage is
                            // again {"a":1}.
                            String responseMessage = gson.fromJson(gson.toJson(body), String.class);
                            notifySuccess(callback, responseMessage, request);
                        } catch (IOException e) {
                            // A body that fails while being read is reported as a failure even
                            // though the status code was successful.
                            notifyFailure(callback, e, request);
                        } finally {
                            // Closing in finally frees the connection on both the success and the
                            // read-error paths.
                            if (responseBody != null) {
                                responseBody.close();
                            }
                        }
                    } else {
                        // The body is closed before notifying; the status code is still readable
                        // afterwards for the message.
                        response.close();
                        notifyFailure(callback, new Exception("response is not successful code :" + response.code()), request);
                    }
                }
            });
        }
    }

    public void getRequest(final ApiRequest request, final ResponseCallback callback) {
        if (request != null) {
            String url = request.getUrl();

            // GET sends no body and sets no cache control, so the client's default caching
            // applies, unlike POST.
            Request req = new Request.Builder().
                    url(url).
                    get().
                    build();

            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure(callback, e, request);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        ResponseBody body = null;
                        try {
                            body = response.body();
                            String responseBody = body.string();
                            String responseMessage = gson.fromJson(gson.toJson(responseBody), String.class);
                            notifySuccess(callback, responseMessage, request);
                        } catch (IOException e) {
                            notifyFailure(callback, e, request);
                        } finally {
                            if (body != null) {
                                body.close();
                            }
                        }
                    } else {
                        response.close();
                        notifyFailure(callback, new Exception("response is not successful code :" + response.code()), request);
                    }
                }
            });
        }
    }

    /**
     * With a null callback the outcome is silently dropped.
     */
    private void notifyFailure(ResponseCallback callback, Exception error, ApiRequest request) {
        if (callback != null) {
            callback.onFailure(error, request);
        }
    }

    private void notifySuccess(ResponseCallback callback, String body, ApiRequest request) {
        if (callback != null) {
            callback.onSuccess(body, request);
        }
    }
}
