/*
 * Keeps analytics settings in a private preferences file and hands most write operations to
 * PAanalyticsService. It does this by starting the service with an Intent whose action names the
 * operation and whose extras carry the data, often as Gson JSON. init must run first with the
 * Application: it stores the context, starts the service, registers lifecycle callbacks that
 * report start and stop and mark the load start, and re-sends the stored settings. Setters pass
 * through checkLock, so values set with lock true override later unlocked calls until unlock.
 * Experiments are cached in a map mirrored to preferences and drive runExperiment, and
 * forceDisable turns everything off for the rest of the process.
 */
package com.renlenex.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.services.PAanalyticsService;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enum singleton holding the analytics state for the process. Settings persist in the
 * "com.renlenex.analytics" preferences, and most calls are forwarded to PAanalyticsService as
 * Intent actions.
 */
public enum PAanalytics {

    INSTANCE;

    public static final String TAG = PAanalytics.class.getSimpleName();

    private static final String APP_LOAD_EVENT = "_app_load";
    /**
     * Static start mark for the app load time. It is set when the first activity is created and is
     * null once logAppLoad has reported.
     */
    private static Long startTime = null;
    private static final String PREFERENCE_KEY_LOCKED = "locked";
    private static final String PREFERENCE_KEY_ANALYTICS_ENABLED = "analytics_enabled";
    private static final String PREFERENCE_KEY_NETWORK_MONITORING_ENABLED = "network_monitoring_enabled";
    private static final String PREFERENCE_KEY_DIRECT_SEND_MODE = "direct_send_mode";
    private static final String PREFERENCE_KEY_SEGMENTS = "segments";
    private static final String PREFERENCE_KEY_EXPERIMENTS_MAP = "experiments_key";
    private static final String PREFERENCE_KEY_USER_ID = "user_id";
    private static final String PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED = "analytics_debug_mode_enabled";
    private static final String PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE = "network_monitoring_debug_mode";
    private static final String PARTICIPATE_EVENT = "_experiment_participate";
    private static final String EXPERIMENT_VARIANT_ORIGINAl = "original";


    public final String INCREMENTAL_ATTRIBUTE_TYPE = "$inc";
    public final String OVERWRITE_ATTRIBUTE_TYPE = "$overwrite";


    /**
     * init sets isInitialized. isServiceInited requires it to be true and forceDisable to be
     * false, and the logging, flush and setter calls do nothing otherwise.
     */
    private boolean isInitialized = false;
    private boolean forceDisable = false;
    private Context context;
    private JsonParser jsonParser = new JsonParser();
    private Gson gson = GsonFactory.getGson();
    /**
     * Name-to-experiment cache; it is empty after a process start until checkExperimentsMap
     * reloads it from the JSON stored by initExperimentsMap.
     */
    private Map<String, Experiment> experimentsMap = new HashMap<>();
    private SharedPreferences sharedPreferences;
    /**
     * Cached lock flag; null means it has not yet been read from preferences.
     */
    private Boolean locked;
    /**
     * Optional in-process receiver that gets a copy of each event, attribute and request after it
     * is sent to the service; may be null.
     */
    private AnalyticsSink listener;

    public void init(Context context, final String market, AnalyticsSink listener) {
        // forceDisable wins over everything, and a second init is ignored, so the context,
        // listener and callbacks are set up at most once.
        if (forceDisable) {
            AnalyticsUtils.logDebug(TAG, "PAanalyticsService is force disabled!!");
            return;
        } else if (isInitialized) {
            AnalyticsUtils.logDebug(TAG, "PAanalyticsService is initialized!!");
            return;
        } else {
            isInitialized = true;
        }
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        sharedPreferences = getSharedPreferences();

        Intent serviceIntent = new Intent(context, PAanalyticsService.class)
                .putExtra("market", market)
                .setAction("renlenex.analytics.service.init.action");
        context.startService(serviceIntent);

        // The passed context is cast to Application, so callers must pass the Application itself;
        // any other context fails here.
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            // Only the first activity created after init sets startTime, which logAppLoad later
            // turns into the load duration.
            private boolean firstActivityPending = true;
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (firstActivityPending) {
                    firstActivityPending = false;
                    startTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Sent for every activity start, including moves between activities of the app, so
                // the service sees each one.
                Intent starServiceIntent = new Intent(context, PAanalyticsService.class)
                        .setAction("app_started");
                context.startService(starServiceIntent);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Paired with app_started; switching between activities produces both a start of
                // the new one and a stop of the old one.
                Intent stopServiceIntent = new Intent(context, PAanalyticsService.class)
                        .setAction("app_stopped");
                context.startService(stopServiceIntent);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // Re-sends each stored value to the service. Passing the current lock state keeps a locked
        // set locked and an unlocked set unlocked. checkLock never skips these calls, since
        // isInitialized is already true and lock matches the stored flag whenever that flag is
        // set.
        setAnalyticsEnabled(isAnalyticsEnabled(), isLocked());
        setNetworkMonitoringEnabled(isNetworkMonitoringEnabled(), isLocked());
        setAnalyticsDebugMode(isAnalyticsDebugMode(), isLocked());
        setNetworkMonitoringDebugMode(isNetworkMonitoringDebugMode(), isLocked());
        setDirectSendMode(isDirectSendMode(), isLocked());
    }

    private boolean isServiceInited() {
        if (forceDisable) {
            AnalyticsUtils.logDebug(TAG, "PAanalyticsService is force disabled!!");
            return false;
        } else if (!isInitialized) {
            AnalyticsUtils.logDebug(TAG, "PAanalyticsService is not initialized!!");
            return false;
        } else {
            return true;
        }
    }

    //Configurations
    //locked
    private SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null)
            sharedPreferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    private void lockValues(boolean lock) {
        // Memory and preferences are updated together, so isLocked stays consistent after a
        // restart.
        locked = lock;
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_LOCKED, lock).apply();
    }

    private boolean isLocked() {
        if (locked == null)
            locked = getSharedPreferences().getBoolean(PREFERENCE_KEY_LOCKED, false);
        return locked;
    }

    public void unlock() {
        lockValues(false);
    }

    // Returns true when the change must be skipped; a locking change also locks the values
    private boolean checkLock(boolean lock) {
        boolean needReturn;
        if (!isServiceInited()) {
            needReturn = true;
        } else if (isLocked() && !lock) {
            needReturn = true;
        } else {
            if (lock) {
                lockValues(true);
            }
            needReturn = false;
        }

        return needReturn;
    }

    //setAnalyticsEnabled
    public void setAnalyticsEnabled(boolean enabled, boolean lock) {
        if (checkLock(lock))
            return;
        // The preference is written before the service is told, so isAnalyticsEnabled reflects the
        // change even while the service handles the Intent.
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_ANALYTICS_ENABLED, enabled).apply();
        Intent configurableIntent = new Intent(context, PAanalyticsService.class)
                .putExtra("is_enabled", enabled)
                .setAction("renlenex.analytics.configurable.action");
        context.startService(configurableIntent);
    }

    public boolean isAnalyticsEnabled() {
        // Defaults to true, so analytics is on until turned off. This getter reads the field
        // directly, so it requires init to have run.
        return sharedPreferences.getBoolean(PREFERENCE_KEY_ANALYTICS_ENABLED, true);
    }

    //setAnalyticsDebugMode
    public void setAnalyticsDebugMode(boolean enabled, boolean lock) {
        if (checkLock(lock))
            return;
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED, enabled).apply();
        Intent configurableIntent = new Intent(context, PAanalyticsService.class)
                .putExtra("debug_mode", enabled)
                .setAction("renlenex.analytics.debug.mode.action");
        context.startService(configurableIntent);
    }

    public boolean isAnalyticsDebugMode() {
        return sharedPreferences.getBoolean(PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED, false);
    }

    //setNetworkMonitoringEnabled
    public void setNetworkMonitoringEnabled(boolean enabled, boolean lock) {
        if (checkLock(lock))
            return;
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_NETWORK_MONITORING_ENABLED, enabled).apply();
        Intent configurableIntent = new Intent(context, PAanalyticsService.class)
                .putExtra("net_monitoring_enabled", enabled)
                .setAction("renlenex.analytics.netrequest.enabled.action");
        context.startService(configurableIntent);
    }

    public boolean isNetworkMonitoringEnabled() {
        return sharedPreferences.getBoolean(PREFERENCE_KEY_NETWORK_MONITORING_ENABLED, false);
    }

    //setNetworkMonitoringDebugMode
    public void setNetworkMonitoringDebugMode(boolean enabled, boolean lock) {
        if (checkLock(lock))
            return;
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE, enabled).apply();
        // Unlike the other settings, this one goes straight to NetworkMonitorInterceptor in this
        // process instead of through the service.
        NetworkMonitorInterceptor.setDebugMode(enabled);
    }

    public boolean isNetworkMonitoringDebugMode() {
        // The only getter with a null check, so it returns false instead of failing before init.
        return sharedPreferences != null && sharedPreferences.getBoolean(PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE, false);
    }

    //setDirectSendMode
    public void setDirectSendMode(boolean enabled, boolean lock) {
        if (checkLock(lock))
            return;
        getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_DIRECT_SEND_MODE, enabled).apply();
        Intent configurableIntent = new Intent(context, PAanalyticsService.class)
                .putExtra("direct_send", enabled)
                .setAction("renlenex.analytics.direct.send.action");
        context.startService(configurableIntent);
    }

    public boolean isDirectSendMode() {
        return sharedPreferences.getBoolean(PREFERENCE_KEY_DIRECT_SEND_MODE, false);
    }

    //setSegments
    public void setSegments(List<String> segments, boolean lock) {
        if (checkLock(lock))
            return;

        // Stored as a JSON array for getSegments; the same list goes to the service as an extra,
        // and the cast requires callers to pass an ArrayList.
        getSharedPreferences().edit().putString(PREFERENCE_KEY_SEGMENTS, gson.toJson(segments)).apply();
        Intent updateSegmentsIntent = new Intent(context, PAanalyticsService.class)
                .setAction("renlenex.analytics.update.segment.action")
                .putStringArrayListExtra("segments", (ArrayList<String>) segments);
        context.startService(updateSegmentsIntent);
    }

    public List<String> getSegments() {
        // Parses the JSON written by setSegments back into a list of strings.
        return gson.fromJson(sharedPreferences.getString(PREFERENCE_KEY_SEGMENTS, ""), new TypeToken<List<String>>(){}.getType());
    }

    public void logAppLoad() {
        // startTime is non-null only between the first activity creation and the first report, so
        // the load event is sent at most once per mark.
        if (startTime != null) {
            // Milliseconds from the first activity creation to this call; for example, a mark at
            // 10000 and a call at 12500 give 2500.
            Long loadTime = System.currentTimeMillis() - startTime;
            AnalyticsEvent event = new AnalyticsEvent(APP_LOAD_EVENT)
                    .putProperty("load_time", loadTime)
                    .putProperty("device_manufacturer", AnalyticsUtils.getManufacturer())
                    .putProperty("device_model", AnalyticsUtils.getModel())
                    .putProperty("mobile_connection", AnalyticsUtils.getNetworkType(context));
            logEvent(event);
            startTime = null;
        }
    }

    //setInvolvedExperiments
    public void setInvolvedExperiments(List<Experiment> experiments, boolean lock) {
        if (checkLock(lock))
            return;

        // Replaces the cached map and its stored copy before the service is told; the extra
        // requires an ArrayList, as the cast shows.
        initExperimentsMap(experiments);

        Intent updateSegmentsIntent = new Intent(context, PAanalyticsService.class)
                .setAction("renlenex.analytics.update.experiments.action")
                .putExtra("experiments", (ArrayList<Experiment>) experiments);
        context.startService(updateSegmentsIntent);
    }

    private void initExperimentsMap(List<Experiment> experiments) {
        if (experimentsMap == null) {
            experimentsMap = new HashMap<>();
        }
        // Cleared rather than merged, so experiments missing from the new list are dropped;
        // duplicate names keep the last entry.
        experimentsMap.clear();

        for (Experiment experiment : experiments) {
            experimentsMap.put(experiment.getName(), experiment);
        }
        getSharedPreferences().edit().putString(PREFERENCE_KEY_EXPERIMENTS_MAP, gson.toJson(experimentsMap)).apply();
    }

    private void checkExperimentsMap() {
        // Reloads only when the cache is empty, such as after a process restart. A non-empty map
        // is kept as it is, and a missing stored value leaves the map unchanged.
        if (experimentsMap == null || experimentsMap.isEmpty()) {
            String json = getSharedPreferences().getString(PREFERENCE_KEY_EXPERIMENTS_MAP, "");
            if (!json.equalsIgnoreCase("")) {
                Type typeOfHashMap = new TypeToken<Map<String, Experiment>>(){}.getType();
                experimentsMap = gson.fromJson(json, typeOfHashMap);
            }
        }
    }

    // Experiments
    public String getExperimentVariant(String experimentName) {
        checkExperimentsMap();

        // Returns null for an experiment not in the list, which isExperimentOriginalVariant treats
        // like the original.
        return experimentsMap.containsKey(experimentName) ? experimentsMap.get(experimentName).getVariant() : null;
    }

    public boolean isExperimentOriginalVariant(String expVariant) {
        return expVariant == null || EXPERIMENT_VARIANT_ORIGINAl.equals(expVariant);
    }

    private void trackExperimentParticipation(Experiment experiment) {
        SharedPreferences sharedPreferences = getSharedPreferences();

        // The experiment name itself is the preference key, so participation is reported once per
        // name for as long as the preferences last, whatever variant later applies.
        if (!sharedPreferences.getBoolean(experiment.getName(), false)) {
            AnalyticsEvent event = new AnalyticsEvent(PARTICIPATE_EVENT)
                    .putProperty("experiment_id", experiment.getName())
                    .putProperty("variant", experiment.getVariant());
            logEvent(event);
            sharedPreferences.edit().putBoolean(experiment.getName(), true).apply();
        }
    }

    public void runExperiment(String experimentName, Runnable originalAction, Map<String, Runnable> variantsActionMap) {
        String expVariant = getExperimentVariant(experimentName);

        // Participation is tracked only for experiments in the list, including those on the
        // original variant.
        if (expVariant != null) {
            Experiment experiment = experimentsMap.get(experimentName);
            trackExperimentParticipation(experiment);
        }

        // Examples: variant B with an action for B runs that action; variant C with no action logs
        // and runs the original; an unknown experiment runs the original without a participation
        // event.
        if (isExperimentOriginalVariant(expVariant)) {
            originalAction.run();
        } else {
            if(!variantsActionMap.containsKey(expVariant)) {
                AnalyticsUtils.logDebug(TAG, "VariantsActionMap doesn't contain action for variant: " + expVariant);
                originalAction.run();
            } else {
                variantsActionMap.get(expVariant).run();
            }
        }
    }

    public int getInvolvedExperimentsCount() {
        // Reloads first, so the count is right after a restart even before any experiment lookup.
        checkExperimentsMap();
        return experimentsMap.size();
    }
    // Experiments end

    public void logEvent(AnalyticsEvent event) {
        if (isServiceInited()) {
            // Events without an ordinal get the current time in milliseconds; an ordinal set by
            // the caller is kept.
            if (!event.hasOrdinal()) {
                event.setOrdinal(System.currentTimeMillis());
            }

            Iterator<Map.Entry<String, Object>> iterator = event.getProperties().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> pair = iterator.next();
                Object value = pair.getValue();

                // org.json values are reparsed into Gson elements so that gson.toJson writes them
                // as nested JSON rather than as the objects' fields.
                if(value instanceof JSONObject || value instanceof JSONArray) {
                    pair.setValue(jsonParser.parse(value.toString()));
                }
            }

            Intent serviceIntent = new Intent(context, PAanalyticsService.class)
                    .setAction("renlenex.analytics.log.event.action")
                    .putExtra("analytics_event", gson.toJson(event));
            context.startService(serviceIntent);

            // The listener is called after the service Intent is sent, and only when the service
            // is initialized.
            if (listener != null) {
                listener.sendEvent(event);
            }
        }
    }

    public void logTimedEvent(AnalyticsEvent event, Long startTime) {
        // Uses the caller's start time as the event timestamp before logging.
        logEvent(event.setTimestamp(startTime));
    }

    public void logTimedEvent(AnalyticsEvent event, TimeInterval timeInterval) {
        logEvent(event.setTimestamp(timeInterval.getElapsedSeconds()));
    }

    public void logAttribute(final EventParam eventParam) {
        if (isServiceInited()) {
            final Object value = eventParam.getValue();

            if (value instanceof JSONObject || value instanceof JSONArray) {
                // Same conversion as in logEvent for org.json values, applied through withValue.
                eventParam.withValue(jsonParser.parse(value.toString()));
            }

            Intent serviceIntent = new Intent(context, PAanalyticsService.class)
                    .setAction("renlenex.analytics.log.attribute.action")
                    .putExtra("attribute", gson.toJson(eventParam));
            context.startService(serviceIntent);

            if (listener != null) {
                listener.sendEventParam(eventParam);
            }
        }
    }

    public void logRequest(NetRequest netRequest) {
        if (isServiceInited()) {
            Intent serviceIntent = new Intent(context, PAanalyticsService.class)
                    .setAction("renlenex.analytics.log.request.action")
                    .putExtra("network_request", gson.toJson(netRequest));
            context.startService(serviceIntent);

            if (listener != null) {
                listener.sendNetRequest(netRequest);
            }
        }
    }

    public void setSessionTimeOut(int timeOut) {
        if (isServiceInited()) {
            Intent performIntent = new Intent(context, PAanalyticsService.class)
                    .putExtra("session_timeout", timeOut)
                    .setAction("renlenex.analytics.session.timeout.action");
            context.startService(performIntent);
        }
    }

    public void setEndpoint(final String analyticsEndpoint) {
        if (isServiceInited()) {
            Intent performIntent = new Intent(context, PAanalyticsService.class)
                    .putExtra("analytics_url", analyticsEndpoint)
                    .setAction("renlenex.analytics.endpoint.action");
            context.startService(performIntent);
        }
    }

    public void setNetworkMonitoringEndpoint(final String analyticsEndpoint) {
        if (isServiceInited()) {
            Intent performIntent = new Intent(context, PAanalyticsService.class)
                    .putExtra("net_monitoring_endpoint_url", analyticsEndpoint)
                    .setAction("renlenex.analytics.netrequest.endpoint.action");
            context.startService(performIntent);
        }
    }

    public void forceDisable() {

        if (forceDisable) {
            AnalyticsUtils.logDebug(TAG, "PAanalyticsService is already force disabled!!");
            return;
        } else {
            // These run before the flag is set because isServiceInited rejects every call once
            // forceDisable is true. If the values are locked, checkLock skips them, but the
            // service is still stopped below.
            setAnalyticsEnabled(false, false);
            setNetworkMonitoringEnabled(false, false);
            forceDisable = true;
        }

        Intent intent = new Intent(context, PAanalyticsService.class);
        // No action is set, since stopService only needs the component. Nothing resets
        // forceDisable, so later init and other calls stay no-ops.
        context.stopService(intent);
    }

    public void flushEvents() {
        if (isServiceInited()) {
            Intent intent = new Intent(context, PAanalyticsService.class)
                    .setAction("flash_events");
            context.startService(intent);
        }
    }

    public void flushNetRequest() {
        if (isServiceInited()) {
            Intent intent = new Intent(context, PAanalyticsService.class)
                    .setAction("flash_net_requests");
            context.startService(intent);
        }
    }

    public void setUserId(long id) {
        if (isServiceInited()) {
            // Stored before the service is told; this uses the field directly, which init has set.
            sharedPreferences.edit().putLong(PREFERENCE_KEY_USER_ID, id).apply();

            Intent intent = new Intent(context, PAanalyticsService.class)
                    .setAction("renlenex.analytics.update.user.action")
                    .putExtra("user_id", id);
            context.startService(intent);
        }
    }

    public Long getUserId() {
        // Returns -1 when no id has been stored.
        return sharedPreferences.getLong(PREFERENCE_KEY_USER_ID, -1);
    }

}
