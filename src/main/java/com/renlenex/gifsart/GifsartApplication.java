/*
 * Sets up the app process at launch. It runs a series of library initializers, starts the Facebook
 * SDK and app-event logging, and connects the PAanalytics library to a sink that sends each
 * analytics event to both a Facebook AppEventsLogger and a Google Analytics tracker. The tracker
 * is created on the first event that reaches the sink and is then kept in a static field, so every
 * later event reuses it. The crash handler is installed last, so an exception thrown earlier in
 * this method does not reach it.
 */
package com.renlenex.gifsart;

import android.app.Application;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renlenex.analytics.AnalyticsSink;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.gifsart.analytics.CrashReportHandler;
import com.renlenex.gifsart.analytics.ExceptionReportActivity;

import java.util.HashMap;

import garteto.animation.EffectsRegistrar;
import garteto.app.ApplicationSetup;
import garteto.common.AppInitializer;
import garteto.common.ComponentInitializer;
import garteto.common.ContextInitializer;
import garteto.common.ModuleInitializer;

public class GifsartApplication extends Application {

    /**
     * Stays null until the first event reaches sendEvent, which builds it from the global_tracker
     * configuration and stores it here.
     */
    private static Tracker tracker;
    private static GoogleAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        EffectsRegistrar.register();
        AppInitializer.init(this);
        ContextInitializer.init(this);
        ModuleInitializer.init(this);
        ComponentInitializer.init(this);
        ApplicationSetup.init(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        analytics = GoogleAnalytics.getInstance(this);
        // The sink below captures this logger, so it has to exist before PAanalytics.init is
        // called.
        final AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(this);

        PAanalytics.INSTANCE.init(this, "google", new AnalyticsSink() {
            @Override
            public void sendEventParam(EventParam eventParam) {

            }

            @Override
            public void sendEvent(AnalyticsEvent event) {
                if (tracker == null) {
                    tracker = GoogleAnalytics.getInstance(GifsartApplication.this).newTracker(R.xml.global_tracker);
                }
                // With properties, each value becomes a string in a Bundle for Facebook, and the
                // toString of the whole map, e.g. {source=gallery}, becomes the Google Analytics
                // action. Every value must be non-null, since toString is called on each one.
                if (!event.getProperties().isEmpty()) {
                    Bundle bundle = new Bundle();
                    HashMap<String, Object> map = new HashMap<>(event.getProperties());
                    for (String key : map.keySet()) {
                        bundle.putString(key, map.get(key).toString());
                    }
                    appEventsLogger.logEvent(event.getEventName(), bundle);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(event.getEventName())
                            .setAction(map.toString())
                            .build());
                } else {
                    // Events without properties are logged by name alone, and the Google Analytics
                    // hit gets a category but no action.
                    appEventsLogger.logEvent(event.getEventName());
                    tracker.send(new HitBuilders.EventBuilder().setCategory(event.getEventName()).build());
                }
            }

            @Override
            public void sendNetRequest(NetRequest netRequest) {

            }
        });
        // Skips installation when a CrashReportHandler is already the default, so a second
        // instance never replaces the first.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(GifsartApplication.this, ExceptionReportActivity.class));
        }

    }
}
