/*
 * Fetches the advertising id off the main thread, keeps the last seen value in the shared
 * "com.renlenex.analytics" preferences, and reports it to PAanalytics as an "advertising_id"
 * attribute. The stored value is the only state between runs; comparing against it is what keeps
 * an unchanged id from being re-reported on every launch.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.exception.CrashReporter;

import java.io.IOException;

import garteto.analytics.AnalyticsUtils;

/**
 * Reads the advertising id on the AsyncTask background thread. It saves the id under
 * "advertising_id" in the "com.renlenex.analytics" preferences and logs it as an attribute when it
 * changed or when forceLog is set.
 */
public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {
    private final String logTag = AdvertisingIdTask.class.getName();

    private Context context;
    private boolean forceLog;

    /**
     * forceLog only matters when the fetched id equals the stored one; a changed id is always
     * logged.
     */
    public AdvertisingIdTask(final Context context, boolean forceLog) {
        this.context = context;
        this.forceLog = forceLog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Stays null if the lookup throws, which skips saving and logging entirely for this run.
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException
                | IOException e) {
            AnalyticsUtils.logDebug(logTag, e.toString());
            CrashReporter.reportCrash(context, e, true);
        }
        if (adInfo != null) {
            String advertisingIdString = adInfo.getId();
            // A null or empty id is ignored, so the previously stored id is kept rather than
            // overwritten with blank.
            if (!TextUtils.isEmpty(advertisingIdString)) {
                SharedPreferences preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
                // The "" default means the first non-empty id ever seen always counts as changed:
                // "" versus "abc-123" differs, so it is saved and logged.
                if (!preferences.getString("advertising_id", "").equals(advertisingIdString)) {
                    // Saving happens before logging, so the next run treats this id as known.
                    preferences.edit().putString("advertising_id", advertisingIdString).apply();
                    PAanalytics.INSTANCE.logAttribute(new EventParam()
                            .withName("advertising_id")
                            .withValue(advertisingIdString));
                } else if (forceLog) {
                    // an unchanged id is logged again only when forced
                    PAanalytics.INSTANCE.logAttribute(new EventParam()
                            .withName("advertising_id")
                            .withValue(advertisingIdString));
                }
            }
        }
        return null;
    }
}
