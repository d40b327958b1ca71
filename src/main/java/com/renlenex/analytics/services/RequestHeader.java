/*
 * Per-request metadata serialized with Gson into the "header" object of AnalyticsPayload. The JSON
 * keys come from the SerializedName annotations, so Java fields can be renamed freely but changing
 * an annotation changes the wire format. Fields are filled only through setters; reference-typed
 * fields never set stay null.
 */
package com.renlenex.analytics.services;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.Experiment;

import java.util.List;

public class RequestHeader {
    @SerializedName("session_id")
    protected String sessionId;

    @SerializedName("device_id")
    protected String deviceId;

    /**
     * Boxed Long so a request can carry no user id at all, unlike a primitive that would default
     * to zero.
     */
    @SerializedName("user_id")
    protected Long userId;

    @SerializedName("country_code")
    protected String countryCode;

    @SerializedName("language_code")
    protected String languageCode;

    @SerializedName("market")
    protected String market;

    @SerializedName("timezone")
    protected String timezone;

    /**
     * Serialized as "version", not "app_version"; it is distinct from apiVersion, which goes out
     * as "v".
     */
    @SerializedName("version")
    protected String appVersion;

    @SerializedName("v")
    protected String apiVersion;

    @SerializedName("platform")
    protected String platform;

    @SerializedName("app")
    protected String app;

    /**
     * Primitive, so it always has a value and defaults to false when setDebug is never called.
     */
    @SerializedName("debug")
    protected boolean debug;

    /**
     * Experiments list as sent; the header keeps whatever list reference the setter received.
     */
    @SerializedName("experiments")
    protected List<Experiment> experiments;

    @SerializedName("segments")
    protected List<String> segments;

    /**
     * Same "advertising_id" name that AdvertisingIdTask uses for its preference key and logged
     * attribute.
     */
    @SerializedName("advertising_id")
    protected String advertisingId;

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLanguageCode(final String languageCode) {
        this.languageCode = languageCode;
    }

    public void setMarket(final String market) {
        this.market = market;
    }

    public void setTimezone(final String timezone) {
        this.timezone = timezone;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    public void setApiVersion(final String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setPlatform(final String platform) {
        this.platform = platform;
    }

    public void setApp(final String app) {
        this.app = app;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public void setExperiments(final List<Experiment> experiments) {
        this.experiments = experiments;
    }

    public void setSegments(final List<String> segments) {
        this.segments = segments;
    }

    public void setAdvertisingId(final String advertisingId) {
        this.advertisingId = advertisingId;
    }
}
