/*
 * Captures one crash as a value object. The private constructor stamps the Android release,
 * manufacturer plus model and the current time; create or attachThrowable then fills in the fatal
 * flag and the stack trace text, and the context overload adds the package name and a version
 * string. The same seven fields leave in three forms: Gson uses the serialized names, getData
 * builds a map with matching keys, and the Parcel constructor reads them back in the exact order
 * writeToParcel writes them.
 */
package com.renlenex.analytics.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One crash: the app and device it happened on and the throwable's stack trace. Gson writes it
 * under the serialized names when CrashReporter posts it; getData gives the same values as a map.
 */
public class CrashLog implements Parcelable {

    @SerializedName("package_name")
    private String packageName;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("android_version")
    private String androidVersion;

    @SerializedName("model")
    private String model;

    @SerializedName("fatal")
    private boolean fatal;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("details")
    private String details;

    /**
     * Device and time are taken when the log is built, not when it is sent; both create overloads
     * go through here.
     */
    private CrashLog() {
        androidVersion = Build.VERSION.RELEASE;
        model = Build.MANUFACTURER + " " + Build.MODEL;
        timestamp = System.currentTimeMillis();
    }

    /**
     * Without a context the package and app version stay null.
     */
    public static CrashLog create(Throwable throwable, boolean fatal) {
        CrashLog crashLog = new CrashLog();
        crashLog.attachThrowable(throwable, fatal);
        return crashLog;
    }

    /**
     * Builds on the context-free create, so the throwable is attached before the package lookup; a
     * failed lookup leaves appVersion null while the package name stays set.
     */
    public static CrashLog create(Context context, Throwable throwable, boolean fatal) {
        CrashLog crashLog = create(throwable, fatal);
        crashLog.packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(crashLog.packageName, 0);
            // For versionName 2.1 and versionCode 34 this gives "2.1 (34)".
            crashLog.appVersion = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            crashLog.appVersion = null;
        }
        return crashLog;
    }

    /**
     * May be called again to replace fatal and details; a null throwable sets details to null
     * rather than throwing.
     */
    public void attachThrowable(Throwable throwable, boolean fatal) {
        this.fatal = fatal;
        this.details = throwable == null ? null : Log.getStackTraceString(throwable);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getModel() {
        return model;
    }

    public String getDetails() {
        return details;
    }

    /**
     * A LinkedHashMap keeps insertion order, so the keys come out in field order; fatal and
     * timestamp are boxed as Boolean and Long.
     */
    public Map<String, Object> getData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("package_name", packageName);
        data.put("app_version", appVersion);
        data.put("android_version", androidVersion);
        data.put("model", model);
        data.put("fatal", fatal);
        data.put("timestamp", timestamp);
        data.put("details", details);
        return data;
    }

    /**
     * Reads in the same order writeToParcel writes, so adding or reordering a field means changing
     * both; fatal arrives as an int where 1 means true.
     */
    protected CrashLog(Parcel in) {
        packageName = in.readString();
        appVersion = in.readString();
        androidVersion = in.readString();
        model = in.readString();
        fatal = in.readInt() == 1;
        timestamp = in.readLong();
        details = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appVersion);
        dest.writeString(androidVersion);
        dest.writeString(model);
        // The boolean travels as an int, 1 or 0, matching the read in the Parcel constructor.
        dest.writeInt(fatal ? 1 : 0);
        dest.writeLong(timestamp);
        dest.writeString(details);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CrashLog> CREATOR = new Creator<CrashLog>() {
        @Override
        public CrashLog createFromParcel(Parcel in) {
            return new CrashLog(in);
        }

        @Override
        public CrashLog[] newArray(int size) {
            return new CrashLog[size];
        }
    };
}
