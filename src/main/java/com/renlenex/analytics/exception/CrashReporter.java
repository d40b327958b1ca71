/*
 * Builds a CrashLog from a throwable and posts it to a fixed crash endpoint. reportCrash,
 * reportThrowable, sendCrashLog and sendToDefaultUrl all end in sendCrashLogTo, which logs the
 * data as JSON and sends the request only when analytics debug mode is off.
 */
package com.renlenex.analytics.exception;

import android.content.Context;

import com.renlenex.analytics.PAanalytics;

import garteto.network.ApiRequest;
import garteto.network.NetService;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonFactory;

public class CrashReporter {
	private static final String TAG = CrashReporter.class.getSimpleName();
	private static String crashUrl = "https://analytics.example/crash";

	public static void reportCrash(Context context, Throwable throwable, boolean fatal) {
		CrashLog cl = CrashLog.create(context, throwable, fatal);
		sendToDefaultUrl(cl);
	}
	
	public static void reportThrowable(Throwable throwable, boolean fatal) {
		CrashLog cl = CrashLog.create(throwable, fatal);
		sendToDefaultUrl(cl);
	}

	public static void sendCrashLog(CrashLog cl) {
		sendToDefaultUrl(cl);
	}

	public static void sendToDefaultUrl(CrashLog cl) {
		sendCrashLogTo(crashUrl, cl);
	}

	public static void sendCrashLogTo(String url, CrashLog cl) {
		// A null log is ignored, with no logging and no request.
		if(cl == null)
			return;
		AnalyticsUtils.logDebug(TAG, "sending crash: " + GsonFactory.getGson().toJson(cl.getData()));
		// In debug mode the crash is only written to the debug log and never posted.
		if (!PAanalytics.INSTANCE.isAnalyticsDebugMode()) {
			ApiRequest request = new ApiRequest(url);
			request.setBody(cl);
			NetService.getInstance().postRequest(request, null);
		}
	}

}
