/*
 * Static helpers that gather device, network, locale and location details for analytics. The
 * country code, location data and device id are each cached in two places: in static fields for
 * the running process, and in the private shared preferences file "com.renlenex.analytics". The
 * getters read that file when the field is empty, and the setters write through to it with apply.
 * getCountryCode falls back from the stored values to the telephony network country and then to
 * the stored location data.
 */
package garteto.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import garteto.network.CountryCode;

/**
 * Some commonly used methods to get device information
 */
public class AnalyticsUtils {

    private static String TAG = AnalyticsUtils.class.getSimpleName();
    private  static String deviceId;
    /**
     * Public switch read by logDebug; while it is false, debug logging stays silent.
     */
    public static boolean debugEnabled = false;

    /**
     * Location data loaded lazily from preferences by getLocationData and replaced by
     * setLocationData.
     */
    private static CountryCode locationData;
    private static String countryCode;

    public static String formatTimestamp(long eventTimestamp) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // Formats to minute precision in UTC with a numeric offset, e.g. timestamp 0 formats as
        // 1970-01-01T00:00+0000.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
        df.setTimeZone(tz);
        return df.format(new Date(eventTimestamp));
    }

    public static void logDebug(String TAG, String logInfo){
        if(debugEnabled)
            Log.d(TAG, logInfo);
    }

    public static String getNetworkType(Context context) {
        String networkType = null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // The connectivity check runs before the type is examined, so a network that is neither
        // connected nor connecting yields null.
        if (!isNetworkConnected(context)) return null;
        if (netInfo == null) return null;
        int nType = netInfo.getType();
        String nTypeName = netInfo.getSubtypeName();
        // Mobile returns the subtype name reported by the system, Wi-Fi the fixed "WIFI", and any
        // other type null.
        switch (nType) {
            case ConnectivityManager.TYPE_MOBILE:
                networkType = nTypeName;
                break;
            case ConnectivityManager.TYPE_WIFI:
                networkType = "WIFI";
                break;
        }
        return networkType;
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public static String getCountryCode(Context context) {
        // Order: in-memory value, then the stored preference, then the telephony network country
        // unless the phone type is 2, then the location data's code, else null; only the
        // stored-preference path fills the static cache.
        if (countryCode != null && !countryCode.isEmpty()) {
            return countryCode;
        } else if (!context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("utils_country_code", "").isEmpty()) {
            countryCode = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("utils_country_code", "");
            return countryCode;
        } else {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = mTelephonyMgr.getNetworkCountryIso();
            // Network ISO codes are uppercased, e.g. "us" becomes "US".
            if (!countryCode.isEmpty() && mTelephonyMgr.getPhoneType() !=2) {
                return countryCode.toUpperCase();
            } else if ((locationData != null || getLocationData(context) != null) && locationData.getCountryCode() != null && !locationData.getCountryCode().isEmpty()) {
                return locationData.getCountryCode();
            } else {
                return null;
            }
        }
    }

    public static void setCountryCode(String countryCode, Context context){
        // The code is uppercased before it is both cached and stored; a null code throws
        // NullPointerException.
        AnalyticsUtils.countryCode = countryCode.toUpperCase();
        context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit()
                .putString("utils_country_code", AnalyticsUtils.countryCode).apply();
    }

    public static void setLocationData(CountryCode locationData, Context context) {
        AnalyticsUtils.locationData = locationData;
        context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit()
                .putString("location_data", GsonFactory.getGson().toJson(locationData)).apply();
    }

    public static CountryCode getLocationData(Context context){
        // Preferences are read only while nothing is cached in memory; a missing key leaves the
        // result null.
        if (locationData == null && context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).contains("location_data")) {
            locationData = GsonFactory.getGson().fromJson(context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE)
                    .getString("location_data", ""), CountryCode.class);
        }
        return locationData;
    }

    public static Locale getLocale(Context context){
        // From Android N the configuration holds a locale list, and its first entry is the primary
        // locale.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        }else{
            return context.getResources().getConfiguration().locale;
        }
    }

    public static String getLanguage2(Context context) {
        Locale locale = getLocale(context);
        return locale.getLanguage();
    }

    public static String getOsVersion() {
        // Each non-ASCII character becomes one underscore, so the string keeps its length.
        return Build.VERSION.RELEASE.replaceAll("[^\\p{ASCII}]", "_");
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER.replaceAll("[^\\p{ASCII}]", "_");
    }

    public static String getModel() {
        return Build.MODEL.replaceAll("[^\\p{ASCII}]", "_");
    }

    public static String getDeviceId(Context context) {
        // Returns the process-cached id if there is one; otherwise it loads the stored id, and
        // only when none is stored creates "andy-" plus a random UUID and persists it, so the id
        // stays the same across launches.
        if(deviceId != null) return deviceId;

        deviceId = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "andy-" + UUID.randomUUID().toString();
            context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }
}
