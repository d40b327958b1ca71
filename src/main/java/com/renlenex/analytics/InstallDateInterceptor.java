/*
 * OkHttp interceptor that tags requests to the app's own servers with an "install-date" header
 * holding the package's first install time in epoch milliseconds.
 */
package com.renlenex.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;

import garteto.analytics.AnalyticsUtils;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class InstallDateInterceptor implements Interceptor {
    private final String logTag = InstallDateInterceptor.class.getSimpleName();
    private Long installDate;

    /**
     * The install time is read once here; if the package lookup fails the error is only logged,
     * installDate stays null and no request ever gets the header.
     */
    public InstallDateInterceptor(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installDate = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.logDebug(logTag, e.getLocalizedMessage());
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final Request.Builder requestBuilder = request.newBuilder();
        // The host test is a substring match on the whole URL, so that text anywhere in a path or
        // query also matches.
        if (request.url().toString().contains("appserver.example") && installDate != null) {
            requestBuilder.addHeader("install-date", String.valueOf(installDate));
            return chain.proceed(requestBuilder.build());
        } else {
            return chain.proceed(request);
        }
    }
}
