/*
 * Turns a Location into an uppercase country code with Geocoder on the AsyncTask background thread
 * and hands it to a listener only when it is new. The caller supplies the currently known code; a
 * lookup that yields the same code, no code, or no network produces no callback.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renlenex.analytics.exception.CrashReporter;

import java.io.IOException;
import java.util.List;

import garteto.analytics.AnalyticsUtils;

public class ReverseGeocodeTask extends AsyncTask<Location, Void, Void> {

    public interface CountryListener {
        public void onCountryResolved(String countryCode);
    }

    /**
     * Country code known before this lookup; a resolved code equal to it is not reported.
     */
    private String previousCountryCode;
    private String logTag = ReverseGeocodeTask.class.getName();
    private Context context;
    private CountryListener listener;

    public ReverseGeocodeTask(final Context context, final String countryCode, final CountryListener listener) {
        this.context = context;
        this.previousCountryCode = countryCode;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Location... locations) {
        // Only the first location is used; execute must be passed at least one argument or
        // indexing fails.
        Location location = locations[0];
        if (location != null) {
            Geocoder geocoder = new Geocoder(context);
            List<Address> addresses;
            try {
                // Without a network connection the lookup is skipped and the listener is never
                // called.
                if (AnalyticsUtils.isNetworkConnected(context)) {
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0
                            && addresses.get(0) != null
                            && addresses.get(0).getCountryCode() != null) {
                        // Uppercased before comparing, so "de" becomes "DE"; previousCountryCode
                        // must also be uppercase for an unchanged country to be suppressed.
                        final String countryCode = addresses.get(0).getCountryCode().toUpperCase();
                        if (!TextUtils.isEmpty(countryCode)
                                && !countryCode.equals(previousCountryCode)
                                && listener != null) {
                            // Runs on the background thread, so the listener must not touch views
                            // directly.
                            listener.onCountryResolved(countryCode);
                        }
                    }
                }
            } catch (IOException e) {
                // Geocoder I/O failures are only logged and reported; the listener hears nothing.
                AnalyticsUtils.logDebug(logTag, e.getMessage());
                CrashReporter.reportCrash(context, e, true);
            }
        }
        return null;
    }
}
