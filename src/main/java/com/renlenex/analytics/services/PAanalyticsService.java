/*
 * Runs as a background Android service that receives analytics events, user attributes and
 * network-request records as intents, stores them in a local database and posts them in batches.
 * onStartCommand turns each action into a configuration change or into a message for a handler on
 * the event-logging thread, whose handleMessage adds current state to each item and stores it, or
 * asks for a flush. Sending runs on a second thread: two self-rescheduling runnables load up to
 * 100 rows, post them through NetService and, through a result listener, drain the rest at once,
 * wait the base 120000 ms, or wait longer after a failure. Rows are deleted only after a
 * successful answer, using ids collected while the batch was built or loaded. Session ids,
 * foreground and background timestamps, the last version code and cached device data live in
 * shared preferences, so sessions and install or update detection survive a service restart.
 */
package com.renlenex.analytics.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.data.EventPayload;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.exception.CrashReporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import garteto.database.AnalyticsDatabaseHelper;
import garteto.network.ApiRequest;
import garteto.network.LocationResponse;
import garteto.network.NetService;
import garteto.network.ResponseCallback;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonFactory;

/**
 * Implements Handler.Callback for the event-logging thread and the Google API client callbacks
 * used to resolve the country from the last known location; onBind returns null, so clients reach
 * it only through started intents.
 */
public final class PAanalyticsService extends Service implements Handler.Callback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = PAanalyticsService.class.getSimpleName();
    public static final String DEBUG_TAG = TAG + "_DEBUG";

    /**
     * Static, so one value is shared by every instance and read by getNetMonitoringUrl; the
     * endpoint action overwrites it for the whole process.
     */
    private static String netMonitoringEndpoint = "https://analytics.example/requests";

    /**
     * A return from background that took at least this long starts a new session; the session
     * timeout action replaces the value.
     */
    private long sessionTimeoutMs = 15_000; // 15sec
    private Gson gson;
    private SharedPreferences preferences;
    /**
     * Count of stored events, raised on each insert and re-read from the database after each
     * successful post; reaching 100 asks for an immediate send.
     */
    private AtomicLong pendingEventCount;
    private AtomicLong pendingNetRequestCount;
    private Handler eventHandler;
    /**
     * Wait before the next periodic event send; increaseEventBackoff doubles it on each failure
     * (120000, 240000, 480000 ms) and a success or a skipped post sets it back to 120000.
     */
    private long eventRetryDelayMs = 120_000L;
    /**
     * Net-request counterpart; no failure path in this class doubles it, so failed net sends retry
     * after the current value.
     */
    private long netRetryDelayMs = 120_000L;
    private String deviceId;
    private String sessionId;

    private String packageName;
    private String versionName;
    private int versionCode;
    private long firstInstallTime;
    private long lastUpdateTime;
    private String networkType;
    private String languageCode;
    private String countryCode;
    private String carrierName;
    private Handler scheduleHandler;
    /**
     * Both runnables are created in scheduleSending and run only on scheduleHandler's thread,
     * where they reschedule themselves.
     */
    private Runnable eventSendRunnable;
    private Runnable netSendRunnable;
    private String market;
    private List<String> segments;
    private List<Experiment> experiments;
    /**
     * Row ids of events in the batches being posted, filled by buildEventBatch and deleted from
     * the database by onEventBatchSent.
     */
    private List<String> sentEventIds = new ArrayList<>();
    private List<String> sentAttributeIds = new ArrayList<>();
    /**
     * Sequence numbers recorded by loadPendingNetRequests, deleted after a successful net post and
     * cleared after a failed one.
     */
    private List<String> sentNetRequestIds = new ArrayList<>();
    /**
     * 1 stands for no user: fillEventFields sends only ids above 1.
     */
    private long userId;
    /**
     * Set while a drain cycle started by triggerEventSend runs; the result listener clears it when
     * nothing is left or a post failed.
     */
    private boolean eventSendInProgress = false;
    private boolean netSendInProgress = false;
    /**
     * True from the moment a post is made until its callback runs on the schedule thread; runnable
     * runs in between return without loading anything.
     */
    private boolean eventBatchInFlight = false;
    private boolean netBatchInFlight = false;
    private boolean debugMode = false;
    private boolean directSendEnabled = false;
    /**
     * True until the first app start after service creation; the app_started case logs app_open
     * while it is set, and onAppStarted clears it.
     */
    private boolean appOpenPending = true;
    private boolean enabled = true;
    private boolean netMonitoringEnabled = false;
    /**
     * Set by a failed post; while set, only forced triggers (the flush actions) start a send, and
     * the next success clears it.
     */
    private boolean eventSendBackedOff = false;
    private boolean netSendBackedOff = false;

    private String sdkVersion;
    private String serverUrl = "https://analytics.example/";

    /**
     * Counted per app_started and app_stopped intent; equal counts mean no started activity is
     * left, which is when onAppStopped runs.
     */
    private long stoppedActivityCount;
    private long startedActivityCount;
    private TelephonyManager telephonyManager;
    private AnalyticsDatabaseHelper database;
    /**
     * Rows still to drain in the current cycle; null before the first run, and 0 makes the
     * runnable re-read the count from the database.
     */
    private Long unsentEventCount;
    private Long unsentNetRequestCount;
    private GoogleApiClient googleApiClient;

    /**
     * userId begins at 1, the no-user value, until onCreate reads the saved one.
     */
    public PAanalyticsService() {
        this.userId = 1l;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        gson = GsonFactory.getGson();

        // Same preference file that checkAppVersion and checkPlayServicesState open again by name.
        preferences = this.getApplicationContext().getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        deviceId = AnalyticsUtils.getDeviceId(getApplicationContext());
        // The user id PAanalytics stored survives a restart; 1 still means "no user".
        userId = preferences.getLong("user_id", 1l);

        // The session starts before the handler threads exist, so handleMessage always finds a
        // session id.
        startNewSession();

        String experimentAsStr = preferences.getString("experiments_service_key", "");
        // Absent keys keep the lists null, so fillEventFields leaves segments and experiments out
        // of the header.
        if (!experimentAsStr.equalsIgnoreCase("")) {
            experiments = gson.fromJson(experimentAsStr, new TypeToken<List<Experiment>>() {
            }.getType());
        }

        String segmentAsStr = preferences.getString("segments_service_key", "");
        if (!segmentAsStr.equalsIgnoreCase("")) {
            segments = gson.fromJson(segmentAsStr, new TypeToken<List<String>>() {
            }.getType());
        }

        // Connection is asynchronous; onConnected later tries to resolve the country from the last
        // location.
        googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        googleApiClient.connect();

        // Two background threads: eventHandler runs handleMessage so parsing and inserts happen
        // off the main thread in arrival order, and scheduleHandler runs the send runnables and
        // the batch-send callbacks, which keeps the send flags and counters on one thread.
        HandlerThread eventLoggingThread = new HandlerThread("EventLoggingThread", Process.THREAD_PRIORITY_BACKGROUND);
        eventLoggingThread.start();
        HandlerThread scheduleHandlerThread = new HandlerThread("ScheduleHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        scheduleHandlerThread.start();
        eventHandler = new Handler(eventLoggingThread.getLooper(), this);
        scheduleHandler = new Handler(scheduleHandlerThread.getLooper());

        // Cached here and refreshed by the receivers and the phone listener, so handlers read
        // fields instead of querying the system for each item.
        networkType = AnalyticsUtils.getNetworkType(getApplicationContext());
        carrierName = AnalyticsUtils.getCarrierName(getApplication());
        languageCode = AnalyticsUtils.getLanguage2(getApplicationContext());
        countryCode = AnalyticsUtils.getCountryCode(getApplicationContext());

        // NetService is a shared instance that may already exist; it is initialized only when
        // missing.
        if (NetService.getInstance() == null) {
            NetService.initialize(getApplicationContext());
        }

        // internet
        IntentFilter intentFilter = new IntentFilter();
        // Connectivity and Wi-Fi state changes refresh the cached carrier name and network type.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);

        // locale
        IntentFilter localeIntentFilter = new IntentFilter();
        localeIntentFilter.addAction("android.intent.action.LOCALE_CHANGED");
        registerReceiver(localeReceiver, localeIntentFilter);

        // on storage low
        IntentFilter storageIntentFilter = new IntentFilter();
        storageIntentFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        registerReceiver(storageLowReceiver, storageIntentFilter);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // check if has phone state permission
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Data-connection updates need READ_PHONE_STATE; without it the network type is
            // refreshed only by the connectivity receiver.
            telephonyManager.listen(dataConnectionListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }

        // init must run before getInstance returns the helper used everywhere below.
        AnalyticsDatabaseHelper.init(getApplicationContext());
        database = AnalyticsDatabaseHelper.getInstance();

        // check if db is writable for sure
        if (!database.isWritable()) {
            // When the database cannot be written, a crash report is filed and the helper is
            // switched to its in-memory mode, so inserts still have somewhere to go.
            CrashReporter.reportCrash(getApplicationContext(), new Exception("Analytics db is not writable"), true);
            database.enableInMemoryMode();
        }
        if (database != null) {
            // Initial counts come from rows left by earlier runs; scheduleSending reads them
            // again.
            pendingEventCount = new AtomicLong(database.getEventCount());
            pendingNetRequestCount = new AtomicLong(database.getRequestCount());
        }

        // Sent in every header as the API version field.
        sdkVersion = "3.1.3";
        // If the package lookup fails, versionCode and the install times stay 0 and the names
        // null; versionCode 0 keeps the version out of headers and attributes.
        try {
            packageName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            firstInstallTime = packageInfo.firstInstallTime;
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.logDebug(TAG, e.getMessage());
        }

        // Must follow the package lookup, since it compares versionCode and the install and update
        // times.
        checkAppVersion();

        // Last, because the send runnables use the database and counters set up above.
        scheduleSending();
    }

    /**
     * Asks a location endpoint for the country and, when the answer has a country code, stores it
     * through AnalyticsUtils and copies the stored value into countryCode; without a connection
     * nothing is requested, and failures are only logged, so countryCode keeps its earlier value.
     */
    private void fetchLocation() {
        if (AnalyticsUtils.isNetworkConnected(getApplicationContext())) {
            ApiRequest locationRequest = new ApiRequest("https://api.example/location");

            NetService.getInstance().getRequest(locationRequest, new ResponseCallback() {
                @Override
                public void onSuccess(String body, ApiRequest request) {
                    LocationResponse response = GsonFactory.getGson().fromJson(body, LocationResponse.class);

                    if (response.getLocation() != null && response.getLocation().getCountryCode() != null) {
                        AnalyticsUtils.setLocationData(response.getLocation(), PAanalyticsService.this.getApplicationContext());
                        PAanalyticsService.this.countryCode = AnalyticsUtils.getCountryCode(PAanalyticsService.this.getApplicationContext());
                    }
                }

                @Override
                public void onFailure(Exception e, ApiRequest request) {
                    String strEx = e.toString();
                    AnalyticsUtils.logDebug(TAG, strEx);
                }
            });
        }
    }

    /**
     * Dispatches on the intent action: logging actions become messages for the event thread, flush
     * actions ask for a forced send, and the rest change configuration fields on the calling
     * thread. A null intent or action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                //make request to our internal service for location
                case "renlenex.analytics.service.init.action":
                    // The market is only stored here and sent in every header.
                    this.market = intent.getStringExtra("market");
                    fetchLocation();
                    break;
                case "renlenex.analytics.log.event.action":
                    if (enabled) {
                        // With sending disabled the item is dropped, not stored.
                        queueEvent(intent);
                    }
                    break;
                case "renlenex.analytics.log.attribute.action":
                    if (enabled) {
                        queueAttribute(intent);
                    }
                    break;
                case "renlenex.analytics.log.request.action":
                    // Net requests are queued only when sending and net monitoring are both on.
                    if (enabled & netMonitoringEnabled) {
                        queueNetRequest(intent);
                    }
                    break;
                case "flash_events":
                    if (enabled) {
                        // Flush posts message 4, whose forced trigger starts a send even while
                        // backed off.
                        flushEvents();
                    }
                    break;
                case "flash_net_requests":
                    if (enabled) {
                        flushNetRequests();
                    }
                    break;
                case "renlenex.analytics.session.timeout.action":
                    // Bundle.getInt returns 0 for a missing key, and a timeout of 0 makes any
                    // return from background start a new session.
                    this.sessionTimeoutMs = intent.getExtras().getInt("session_timeout");
                    break;
                case "renlenex.analytics.configurable.action":
                    // A missing key reads as false and turns logging and sending off.
                    this.enabled = intent.getExtras().getBoolean("is_enabled");
                    break;
                case "renlenex.analytics.netrequest.enabled.action":
                    this.netMonitoringEnabled = intent.getBooleanExtra("net_monitoring_enabled", false);
                    break;
                case "renlenex.analytics.netrequest.endpoint.action":
                    netMonitoringEndpoint = intent.getStringExtra("net_monitoring_endpoint_url");
                    break;
                case "renlenex.analytics.endpoint.action":
                    this.serverUrl = intent.getExtras().getString("analytics_url");
                    break;
                case "renlenex.analytics.debug.mode.action":
                    this.debugMode = intent.getBooleanExtra("debug_mode", false);
                    // Shared static switch for AnalyticsUtils debug logging.
                    AnalyticsUtils.debugEnabled = debugMode;
                    break;
                case "renlenex.analytics.direct.send.action":
                    // With direct send on, handleMessage posts each event at once instead of
                    // storing it, and sendEventBatch skips batch posts.
                    this.directSendEnabled = intent.getBooleanExtra("direct_send", false);
                    break;
                case "renlenex.analytics.update.user.action":
                    // Falls back to 1, the no-user value, when the extra is missing.
                    this.userId = intent.getLongExtra("user_id", 1l);
                    break;
                case "renlenex.analytics.update.segment.action":
                    this.segments = intent.getStringArrayListExtra("segments");
                    // Saved as JSON so onCreate restores them after a restart; experiments below
                    // are saved the same way.
                    preferences.edit().putString("segments_service_key", this.gson.toJson(this.segments)).apply();
                    break;
                case "renlenex.analytics.update.experiments.action":
                    this.experiments = intent.getParcelableArrayListExtra("experiments");
                    preferences.edit().putString("experiments_service_key", this.gson.toJson(this.experiments)).apply();
                    break;
                case "app_started":
                    // app_open is logged before onAppStarted runs, because onAppStarted clears
                    // appOpenPending.
                    startedActivityCount++;
                    if (appOpenPending) {
                        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("app_open"));
                    }
                    onAppStarted();
                    break;
                case "app_stopped":
                    stoppedActivityCount++;
                    // Runs only once every started activity has stopped, for example after three
                    // starts and three stops.
                    if (startedActivityCount == stoppedActivityCount) {
                        onAppStopped();
                    }
                    break;
            }
        }

        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes scheduled sends before quitting both loopers, then disconnects the API client,
     * unregisters the three receivers, resets the database helper and stops phone-state updates;
     * messages still queued on a looper are not processed after quit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduleHandler.removeCallbacksAndMessages(null);
        eventHandler.getLooper().quit();
        scheduleHandler.getLooper().quit();
        googleApiClient.disconnect();
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(storageLowReceiver);
        database.reset();
        telephonyManager.listen(dataConnectionListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Needs both fine and coarse location permission; otherwise nothing happens. The last location
     * goes to ReverseGeocodeTask with the current countryCode, and a non-empty result replaces
     * countryCode, is saved through AnalyticsUtils and is logged as an attribute only if it
     * differs from the saved country_code preference.
     */
    @Override
    public void onConnected(Bundle mConnectionHint) {
        AnalyticsUtils.logDebug(TAG, "Google Api client connected");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            ReverseGeocodeTask reverseGeocodeTask = new ReverseGeocodeTask(getApplicationContext(), countryCode, new ReverseGeocodeTask.CountryListener() {
                @Override
                public void onCountryResolved(String countryCode) {
                    if (countryCode != null && !countryCode.isEmpty()) {
                        PAanalyticsService.this.countryCode = countryCode;
                        AnalyticsUtils.setCountryCode(PAanalyticsService.this.countryCode, getApplicationContext());
                        updateCountryCode(false);
                    }
                }
            });
            // getLastLocation can return null when no fix is known; the task receives it as is.
            reverseGeocodeTask.execute(mLastLocation);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        AnalyticsUtils.logDebug(TAG, "Google Api client connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AnalyticsUtils.logDebug(TAG, "Google Api client connection failed");
    }

// a receiver for getting updated data connection type
    // to be added to payload
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Carrier and network type are re-read on each broadcast; later headers and net requests
        // pick up the new values.
        @Override
        public void onReceive(Context context, Intent intent) {
            carrierName = AnalyticsUtils.getCarrierName(getApplication());
            networkType = AnalyticsUtils.getNetworkType(getApplicationContext());
        }
    };

    // a listener for getting updated data connection type
    // to be added to payload

    private PhoneStateListener dataConnectionListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // Ignores the callback's networkType argument and re-reads the type through
            // AnalyticsUtils, keeping the same format as the connectivity receiver.
            PAanalyticsService.this.networkType = AnalyticsUtils.getNetworkType(getApplicationContext());
        }

    };

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the cached language changes; the language_code attribute itself is logged on
            // install or update.
            languageCode = AnalyticsUtils.getLanguage2(getApplicationContext());
        }
    };

    // a receiver for getting storage low callback
    private BroadcastReceiver storageLowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Low storage moves the database helper to in-memory mode; nothing in this class
            // switches it back.
            database.enableInMemoryMode();
        }
    };

    /**
     * Runs on the event-logging thread, one message at a time. Codes 1 to 3 parse the JSON carried
     * in the bundle and add current state before storing; 4 and 5 are the flush requests and force
     * a send. Returning false lets the plain Handler's own handleMessage run, which does nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Bundle data = msg.getData();

                String eventAsString = data.getString("analytics_event");
                // Gson returns null for a missing or empty string, in which case the event is
                // dropped.
                AnalyticsEvent event = gson.fromJson(eventAsString, AnalyticsEvent.class);
                if (event != null) {
                    AnalyticsUtils.logDebug(TAG, "writing event to db " + event.getEventName());
                    // The payload takes the session id current when the message is handled, not
                    // when the event was logged.
                    EventPayload payload = new EventPayload(sessionId, event);
                    // Direct send bypasses the database, so these events are never batched or
                    // retried.
                    if (directSendEnabled) {
                        sendDebugEvent(payload);
                    } else {
                        storeEvent(payload);
                    }
                }
                break;
            case 2:
                Bundle msgData = msg.getData();

                String attributeAsString = msgData.getString("attribute");
                EventParam attribute = gson.fromJson(attributeAsString, EventParam.class);
                if (attribute != null) {
                    // The category field carries the session id: storeAttribute drops attributes
                    // without one, and loadAttributesForSession finds them by it.
                    attribute.setCategory(sessionId);
                    AnalyticsUtils.logDebug(TAG, "writing attribute to db " + attribute.getName() + " [" + attribute.getValue() + "]");
                    storeAttribute(attribute);
                }
                break;
            case 3:
                Bundle requestData = msg.getData();

                String requestAsString = requestData.getString("network_request");
                NetRequest request = gson.fromJson(requestAsString, NetRequest.class);
                if (request != null) {
                    // Network type, country, carrier and version code are the values cached when
                    // the message is handled.
                    request.setRadioType(networkType);
                    request.setCountryCode(countryCode);
                    request.setOperator(carrierName);
                    request.setVersion(Integer.toString(versionCode));
                    AnalyticsUtils.logDebug(TAG, "writing request to db " + request.getUrl() + " [" + request.getResponseStatus() + "]");
                    storeNetRequest(request);
                }
                break;
            case 4:
                // Forced, so it runs even after a failed post has set the backoff flag.
                triggerEventSend(true);
                break;
            case 5:
                triggerNetSend(true);
                break;
        }
        return false;
    }

    /**
     * Stamps the foreground start once and, if a background timestamp exists, uses the time away
     * to decide whether to log app_open (30 minutes or more) and whether to start a new session
     * (sessionTimeoutMs or more). Away 40 minutes with the 15000 ms timeout gives 2400000 ms, so
     * both happen; away 20 seconds only starts a session. The appOpenPending checks skip both on
     * the first start after service creation, where app_open was just logged and onCreate already
     * opened a session.
     */
    private void onAppStarted() {
        // put start time
        if (preferences.getLong("app_start_timestamp", 0) == 0) {
            // Written only if no start time is pending, so a second started activity does not
            // restart the in-app timer.
            preferences.edit().putLong("app_start_timestamp", System.currentTimeMillis()).apply();
            AnalyticsUtils.logDebug(TAG, "Putting app start time");
        }
        long resumeTime = preferences.getLong("app_background_timestamp", 0);
        if (resumeTime == 0) {
            appOpenPending = false;
        } else {
            // elapsed time between pause and resume
            long elapsedTime = System.currentTimeMillis() - resumeTime;

            if (elapsedTime >= 30 * 60 * 1000 && !appOpenPending) {
                // log app open
                PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("app_open"));
            }
            if (elapsedTime >= sessionTimeoutMs && !appOpenPending) {
                startNewSession();
            }
            // Clearing the stamp lets the next onAppStopped record a fresh background time.
            preferences.edit().putLong("app_background_timestamp", 0).apply();
            appOpenPending = false;
        }
    }

    /**
     * Records when the app went to background, keeping an earlier stamp if one is set, and turns
     * the pending start stamp into seconds in the app. A start 95400 ms ago gives 95 seconds,
     * logged as a $inc time_in_app attribute; under 1000 ms gives 0 and nothing is logged. The
     * start stamp is cleared so the next onAppStarted begins a new interval.
     */
    private void onAppStopped() {
        if (preferences.getLong("app_background_timestamp", 0) == 0) {
            preferences.edit().putLong("app_background_timestamp", System.currentTimeMillis()).apply();
            AnalyticsUtils.logDebug(TAG, "Putting app background time");
        }
        long startTime = preferences.getLong("app_start_timestamp", 0);
        if (startTime != 0) {
            preferences.edit().putLong("app_start_timestamp", 0).apply();
            AnalyticsUtils.logDebug(TAG, "Clearing app start time");
            AnalyticsUtils.logDebug(TAG, "Tracking time in app");
            long inAppTimeInSeconds = (System.currentTimeMillis() - startTime) / 1000;

            if (inAppTimeInSeconds != 0) {
                // track app usage
                PAanalytics.INSTANCE.logAttribute(new EventParam().withName("time_in_app").withType("$inc").withValue(inAppTimeInSeconds));
            }
        }
    }

    /**
     * Copies only the JSON extra into a message with code 1 for handleMessage; nothing is queued
     * before onCreate has made the handler.
     */
    private void queueEvent(Intent intent) {
        if (eventHandler != null) {
            Message msg = eventHandler.obtainMessage(1);
            Bundle msgData = new Bundle();
            msgData.putString("analytics_event", intent.getStringExtra("analytics_event"));
            msg.setData(msgData);
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Code 2, carrying the attribute JSON.
     */
    private void queueAttribute(Intent intent) {
        if (eventHandler != null) {
            Message msg = eventHandler.obtainMessage(2);
            Bundle msgData = new Bundle();
            msgData.putString("attribute", intent.getStringExtra("attribute"));
            msg.setData(msgData);
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Code 3, carrying the network request JSON.
     */
    private void queueNetRequest(Intent intent) {
        if (eventHandler != null) {
            Message msg = eventHandler.obtainMessage(3);
            Bundle msgData = new Bundle();
            msgData.putString("network_request", intent.getStringExtra("network_request"));
            msg.setData(msgData);
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Code 4 goes through the event thread, so it is handled after every item queued before it and
     * those items are already stored.
     */
    private void flushEvents() {
        if (eventHandler != null) {
            Message msg = eventHandler.obtainMessage(4);
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Code 5, queued behind earlier items in the same way.
     */
    private void flushNetRequests() {
        if (eventHandler != null) {
            Message msg = eventHandler.obtainMessage(5);
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Compares the stored version code with the current one. On a change, equal install and update
     * times mean a fresh install (app_install plus app attributes), and an update time after the
     * install time means an update (app_update, update date and app attributes); the new code is
     * saved either way. With no change only the country is checked. The advertising id task then
     * runs, with forceSendAttribute true after an install or update, and the Play services state
     * is checked.
     */
    private void checkAppVersion() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.renlenex.analytics", MODE_PRIVATE);
        boolean forceSendAttribute = false;

        // Nothing stored yet reads as -1, so the first run takes the change branch.
        int lastCode = sharedPreferences.getInt("app_version_code", -1);
        if (lastCode != versionCode) {
            if (firstInstallTime == lastUpdateTime) {
                stampInstallTime(new AnalyticsEvent("app_install"));
                logAppAttributes();
                forceSendAttribute = true;
            } else if (firstInstallTime < lastUpdateTime) {
                stampUpdateTime(new AnalyticsEvent("app_update"));
                logLatestUpdateDate();
                logAppAttributes();
                forceSendAttribute = true;
            }

            sharedPreferences.edit().putInt("app_version_code", versionCode).apply();
        } else {
            updateCountryCode(false);
        }

        AdvertisingIdTask task = new AdvertisingIdTask(getApplicationContext(), forceSendAttribute);
        task.execute();

        // check play services state
        checkPlayServicesState();
    }

    /**
     * Logs the Play services availability code as an attribute only when it differs from the
     * stored code, then stores it; an unchanged state logs nothing.
     */
    private void checkPlayServicesState() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.renlenex.analytics", MODE_PRIVATE);
        int lastPlayServicesState = sharedPreferences.getInt("play_services_state", -1);
        int newPlayServicesState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        if (newPlayServicesState != lastPlayServicesState) {
            sharedPreferences.edit().putInt("play_services_state", newPlayServicesState).apply();

            EventParam attribute = new EventParam();
            attribute.withName("play_services_state");
            attribute.withValue(newPlayServicesState);

            PAanalytics.INSTANCE.logAttribute(attribute);
        }
    }

    /**
     * Copies the country stored by AnalyticsUtils into countryCode and logs it as a country_code
     * attribute when forced or when it differs from the last logged value: saved DE and current FR
     * logs FR and saves it, while FR and FR logs nothing. A missing or empty stored country
     * changes nothing.
     */
    private void updateCountryCode(boolean isInstalled) {
        if (AnalyticsUtils.getCountryCode(getApplicationContext()) != null && !AnalyticsUtils.getCountryCode(getApplicationContext()).isEmpty()) {

            countryCode = AnalyticsUtils.getCountryCode(getApplicationContext());

            if (isInstalled || !preferences.getString("country_code", "").equals(countryCode)) {
                preferences.edit().putString("country_code", countryCode).apply();
                EventParam eventParam = new EventParam().withName("country_code").withValue(countryCode);
                PAanalytics.INSTANCE.logAttribute(eventParam);
            }
        }
    }

    /**
     * Sets the event's ordinal to the package's first install time before logging it.
     */
    private void stampInstallTime(AnalyticsEvent installEvent) {
        installEvent.setOrdinal(firstInstallTime);
        PAanalytics.INSTANCE.logEvent(installEvent);
    }

    /**
     * Same for an update, using the last update time.
     */
    private void stampUpdateTime(AnalyticsEvent apkUpdateEvent) {
        apkUpdateEvent.setOrdinal(lastUpdateTime);
        PAanalytics.INSTANCE.logEvent(apkUpdateEvent);
    }

    /**
     * Builds the two result listeners and two runnables, schedules the first run of each after the
     * base delay, re-reads both stored counts and, if 100 or more rows are already waiting, starts
     * a non-forced send at once. Needs the database from onCreate.
     */
    public void scheduleSending() {
        // trigger for resend
        final ResultListener eventListener = new ResultListener() {
            @Override
            public void onResult(boolean b) {
                // A failure resets unsentEventCount to 0 so the next run re-reads the count from
                // the database; increaseEventBackoff has already doubled the delay, so the first
                // failure waits 240000 ms.
                if (!b) {
                    // network error, retry after delay

                    eventSendBackedOff = true;
                    eventSendInProgress = false;
                    unsentEventCount = 0l;

                    scheduleHandler.postDelayed(eventSendRunnable, eventRetryDelayMs);
                } else {
                    eventSendBackedOff = false;
                    // Nothing left in this cycle and fewer than 100 stored goes back to the
                    // regular delay. Otherwise, as when 250 stored leave 150 after a batch, the
                    // next batch runs at once; removeCallbacks drops the pending delayed run so
                    // only one run is queued.
                    if (unsentEventCount == 0 && pendingEventCount.get() < 100) {
                        // no events left, regular attempts continue
                        eventSendInProgress = false;

                        scheduleHandler.postDelayed(eventSendRunnable, eventRetryDelayMs);
                    } else {
                        // trigger network request immediately
                        scheduleHandler.removeCallbacks(eventSendRunnable);
                        scheduleHandler.post(eventSendRunnable);
                    }
                }
            }
        };

        eventSendRunnable = new Runnable() {
            @Override
            public void run() {
                // While a batch is in flight its answer schedules the next run; collecting ids now
                // would delete rows that were never posted.
                if (eventBatchInFlight) {
                    return;
                }
                // A null or 0 count means a new cycle, so it is read from the database; otherwise
                // the remainder left by the last success is used.
                if (unsentEventCount == null || unsentEventCount == 0) {
                    unsentEventCount = database.getEventCount();
                }

                List<EventPayload> payloads;
                // At most 100 rows per batch: 250 waiting loads 100, leaving 150 for the next run.
                if (unsentEventCount > 100) {
                    payloads = loadPendingEvents(100l);
                } else {
                    payloads = loadPendingEvents(unsentEventCount);
                }
                if (payloads.isEmpty()) {
                    scheduleHandler.postDelayed(eventSendRunnable, eventRetryDelayMs);
                } else {
                    List<AnalyticsPayload> batches = new ArrayList<>();
                    // One batch per distinct session id among the loaded events, each with that
                    // session's stored attributes, all posted in one request.
                    for (String sessionId : extractSessionIds(payloads)) {
                        AnalyticsPayload batch = buildEventBatch(sessionId, filterEventsBySession(sessionId, payloads), loadAttributesForSession(sessionId));
                        batches.add(batch);
                    }

                    // Empty when every loaded event lacks a session id.
                    if (batches.isEmpty()) {
                        scheduleHandler.postDelayed(eventSendRunnable, eventRetryDelayMs);
                    } else {
                        sendEventBatch(batches, eventListener);
                    }
                }
            }
        };

        // trigger for resend
        final ResultListener netListener = new ResultListener() {
            @Override
            public void onResult(boolean b) {
                if (!b) {
                    // network error, retry after delay

                    netSendBackedOff = true;
                    netSendInProgress = false;
                    unsentNetRequestCount = 0l;

                    // The retry waits the current netRetryDelayMs, since this path leaves it
                    // unchanged.
                    scheduleHandler.postDelayed(netSendRunnable, netRetryDelayMs);
                    return;
                }
                netSendBackedOff = false;

                // Same rule as for events: nothing left and fewer than 100 stored returns to the
                // regular delay, otherwise the next batch runs now.
                if (unsentNetRequestCount == 0 && pendingNetRequestCount.get() < 100) {
                    // no events left, regular attempts continue
                    netSendInProgress = false;

                    scheduleHandler.postDelayed(netSendRunnable, netRetryDelayMs);
                } else {
                    // trigger network request immediately
                    scheduleHandler.removeCallbacks(netSendRunnable);
                    scheduleHandler.post(netSendRunnable);
                }
            }
        };

        netSendRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips while a post is outstanding; its answer schedules the next run.
                if (netBatchInFlight) {
                    return;
                }
                // A null or 0 remainder starts a new cycle from the stored request count.
                if (unsentNetRequestCount == null || unsentNetRequestCount == 0) {
                    unsentNetRequestCount = database.getRequestCount();
                }

                List<NetRequest> payloads;
                if (unsentNetRequestCount > 100) {
                    payloads = loadPendingNetRequests(100l);
                } else {
                    payloads = loadPendingNetRequests(unsentNetRequestCount);
                }
                if (payloads.isEmpty()) {
                    scheduleHandler.postDelayed(netSendRunnable, netRetryDelayMs);
                } else {
                    // Net requests are posted as one flat list, not grouped by session.
                    sendNetRequestBatch(payloads, netListener);
                }
            }
        };

        // do first schedule
        scheduleHandler.postDelayed(eventSendRunnable, eventRetryDelayMs);
        // First runs wait the base delay; a backlog of 100 or more is started below without
        // waiting.
        scheduleHandler.postDelayed(netSendRunnable, netRetryDelayMs);

        // Replaces the counters made in onCreate with fresh ones read from the database.
        pendingEventCount = new AtomicLong(database.getEventCount());
        pendingNetRequestCount = new AtomicLong(database.getRequestCount());

        // fire event send if count >= 100
        if (pendingEventCount.get() >= 100) {
            triggerEventSend(false);
        }

        // fire request send if count >= 100
        if (pendingNetRequestCount.get() >= 100) {
            triggerNetSend(false);
        }
    }

    /**
     * Moves onto the schedule thread if called elsewhere (storeEvent calls it from the event
     * thread), so the flags and counts change only there. A cycle starts only when none is running
     * and either no backoff is set or the call is forced; a stored count of 0 ends it at once,
     * otherwise any delayed run is replaced by an immediate one.
     */
    private void triggerEventSend(final boolean forced) {
        if (Looper.myLooper() != scheduleHandler.getLooper()) {
            scheduleHandler.post(new Runnable() {
                @Override
                public void run() {
                    triggerEventSend(forced);
                }
            });
            return;
        }
        // if send is not in progress also does not run backoff - ok, trigger send
        if (!eventSendInProgress && (!eventSendBackedOff || forced)) {
            eventSendInProgress = true;
            unsentEventCount = database.getEventCount();

            if (unsentEventCount == 0) {
                // no events left, regular attempts continue
                eventSendInProgress = false;
            } else {
                // trigger network request immediately
                scheduleHandler.removeCallbacks(eventSendRunnable);
                scheduleHandler.post(eventSendRunnable);
            }
        }
    }

    /**
     * Net-request counterpart of triggerEventSend, with the same thread hop and the same start
     * rules.
     */
    private void triggerNetSend(final boolean forced) {
        if (Looper.myLooper() != scheduleHandler.getLooper()) {
            scheduleHandler.post(new Runnable() {
                @Override
                public void run() {
                    triggerNetSend(forced);
                }
            });
            return;
        }
        // if send is not in progress also does not run backoff - ok, trigger send
        if (!netSendInProgress && (!netSendBackedOff || forced)) {
            netSendInProgress = true;
            unsentNetRequestCount = database.getRequestCount();

            if (unsentNetRequestCount == 0) {
                // no events left, regular attempts continue
                netSendInProgress = false;
            } else {
                // trigger network request immediately
                scheduleHandler.removeCallbacks(netSendRunnable);
                scheduleHandler.post(netSendRunnable);
            }
        }
    }

    // fills the analyticspayload to send to the server
    private AnalyticsPayload buildEventBatch(String sessionId, List<EventPayload> eventPayloads, List<EventParam> attributes) {
        // Each event's and attribute's order is added to the sent-id lists that onEventBatchSent
        // deletes after success; when one run builds several session batches, the lists gather the
        // ids of all of them. Empty lists leave events or attributes unset on the payload.
        AnalyticsPayload payload = new AnalyticsPayload();
        RequestHeader requestHeader = new RequestHeader();

        // add event fields
        fillEventFields(requestHeader, sessionId);
        payload.setHeader(requestHeader);

        if (eventPayloads.size() > 0) {
            for (EventPayload eventPayload : eventPayloads) {
                sentEventIds.add(Integer.toString(eventPayload.getOrder()));
            }

            payload.setEvents(eventPayloads);
        }

        if (attributes.size() > 0) {
            for (EventParam attr : attributes) {
                sentAttributeIds.add(Integer.toString(attr.getOrder()));
            }

            payload.setAttributes(attributes);
        }

        return payload;
    }

    /**
     * Logs the formatted last update time as the latest_update_date attribute.
     */
    private void logLatestUpdateDate() {
        EventParam param = new EventParam();
        param.withName("latest_update_date");
        param.withValue(AnalyticsUtils.formatTimestamp(lastUpdateTime));

        PAanalytics.INSTANCE.logAttribute(param);
    }

    /**
     * Logs app identity, version, OS, language and timezone attributes, then forces the country
     * attribute with updateCountryCode(true) and adds the one-time device attributes; versionCode
     * is sent only when above 0.
     */
    private void logAppAttributes() {
        PAanalytics.INSTANCE.logAttribute(new EventParam().withName("app").withValue(packageName));
        PAanalytics.INSTANCE.logAttribute(new EventParam().withName("app_version").withValue(versionName));
        if (versionCode > 0) {
            PAanalytics.INSTANCE.logAttribute(
                    new EventParam()
                            .withName("version")
                            .withValue(versionCode));
        }
        PAanalytics.INSTANCE.logAttribute(new EventParam().withName("os_version").withValue(AnalyticsUtils.getOsVersion()));
        PAanalytics.INSTANCE.logAttribute(
                new EventParam()
                        .withName("language_code")
                        .withValue(AnalyticsUtils.getLanguage2(getApplicationContext())
                        ));
        if (TimeZone.getDefault() != null) {
            PAanalytics.INSTANCE.logAttribute(
                    new EventParam()
                            .withName("timezone")
                            .withValue(
                                    TimeZone.getDefault().getID()));
        }

        updateCountryCode(true);
        logDeviceAttributes();
    }

// send attributes needed for install

    private void logDeviceAttributes() {
        // install_attributes_send defaults to true and is set false after the attributes are
        // logged, so later installs or updates do not log them again while the preference file is
        // kept.
        boolean sendInstallAttributes = preferences.getBoolean("install_attributes_send", true);
        if (sendInstallAttributes) {
            // send install attributes;
            Context context = getApplicationContext();
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("device_id").withValue(deviceId));
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("install_date").withValue(AnalyticsUtils.formatTimestamp(firstInstallTime)));
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("platform").withValue("android"));
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("device_model").withValue(AnalyticsUtils.getModel()));
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("manufacturer").withValue(AnalyticsUtils.getManufacturer()));

            // get screen resolution
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            // Display.getSize gives the usable size in pixels, which can be smaller than the
            // physical screen.
            display.getSize(point);
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("screen_resolution_x").withValue(point.x));
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("screen_resolution_y").withValue(point.y));

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            PAanalytics.INSTANCE.logAttribute(new EventParam().withName("dpi").withValue(displayMetrics.densityDpi));

            preferences.edit().putBoolean("install_attributes_send", false).apply();
        }
    }

// fills the header fields of the payload

    private void fillEventFields(RequestHeader header, String sessionId) {
        // Fills every batch and debug header from cached state. Optional fields are set only when
        // present: country if non-empty, debug only when on, app version when versionCode is above
        // 0, segments and experiments when not null, user id when above 1, advertising id when the
        // stored preference is non-empty. Market is set even when null.
        if (countryCode != null && !countryCode.isEmpty()) {
            header.setCountryCode(countryCode);
        }
        header.setApp(packageName);
        header.setDeviceId(deviceId);
        header.setApiVersion(sdkVersion);
        header.setSessionId(sessionId);
        header.setLanguageCode(languageCode);
        if (TimeZone.getDefault() != null) {
            header.setTimezone(TimeZone.getDefault().getID());
        }
        if (debugMode) {
            header.setDebug(true);
        }
        if (versionCode > 0) {
            header.setAppVersion(Integer.toString(versionCode));
        }
        header.setPlatform("android");
        header.setMarket(market);

        if (this.segments != null) {
            header.setSegments(segments);
        }

        if (userId > 1) {
            header.setUserId(userId);
        }

        if (experiments != null) {
            header.setExperiments(experiments);
        }

        String advertisingId = preferences.getString("advertising_id", "");

        if (!advertisingId.isEmpty()) {
            header.setAdvertisingId(advertisingId);
        }
    }

    private void startNewSession() {
        // The session id is the current millisecond time, an underscore and the device id; it is
        // also saved under session_id.
        sessionId = new Date().getTime() + "_" + deviceId;
        preferences.edit().putString("session_id", sessionId).apply();
    }

    // to send single events for debug
    private void sendDebugEvent(final EventPayload eventPayload) {
        // Posts one event in a one-element batch list to serverUrl right away; the event is not
        // stored, so a failed post is only logged.
        final RequestHeader requestHeader = new RequestHeader();
        AnalyticsPayload payload = new AnalyticsPayload();

        fillEventFields(requestHeader, sessionId);

        List<EventPayload> eventPayloads = new ArrayList<>();
        eventPayloads.add(eventPayload);

        payload.setEvents(eventPayloads);

        payload.setHeader(requestHeader);

        ApiRequest eventRequest = new ApiRequest(serverUrl);

        List<AnalyticsPayload> payloads = new ArrayList<>();
        payloads.add(payload);
        eventRequest.setBody(payloads);

        NetService.getInstance().postRequest(eventRequest, new ResponseCallback() {
            @Override
            public void onSuccess(String body, ApiRequest request) {
                AnalyticsUtils.logDebug(DEBUG_TAG, "DEBUG request succeded : " + body);
            }

            @Override
            public void onFailure(Exception e, ApiRequest request) {
                String strEx = e.getMessage();
                AnalyticsUtils.logDebug(DEBUG_TAG, "DEBUG request failed : " + strEx);
            }
        });

        AnalyticsUtils.logDebug(DEBUG_TAG, "DEBUG EVENT : " + gson.toJson(eventPayload));
    }

// sends the event batch

    public void sendEventBatch(final List<AnalyticsPayload> batches, final ResultListener listener) {

        // A second call while a post is outstanding returns at once and does not call the
        // listener. When sending is disabled, or direct send is on, nothing is posted: the rows
        // stay stored, the collected ids are dropped and the counts lowered, and success is
        // reported. This keeps the periodic timer running at the base delay.
        if (eventBatchInFlight) {
            return;
        } else if (!enabled || directSendEnabled) {
            sentEventIds.clear();
            sentAttributeIds.clear();
            unsentEventCount = 0l;
            pendingEventCount.set(0);
            if (listener != null) {
                eventRetryDelayMs = 120 * 1000;
                listener.onResult(true);
            }
            return;
        }
        // Set before posting and cleared on the schedule thread by either callback, so runs in
        // between return early.
        eventBatchInFlight = true;
        ApiRequest eventRequest = new ApiRequest(serverUrl);
        eventRequest.setBody(batches);

        AnalyticsUtils.logDebug(TAG, "Trying to send batch to server:");
        for (AnalyticsPayload p : batches) {
            AnalyticsUtils.logDebug(TAG, "event count :" + p.events.size());
        }
        AnalyticsUtils.logDebug(TAG, gson.toJson(batches));

        NetService.getInstance().postRequest(eventRequest, new ResponseCallback() {
            @Override
            public void onSuccess(final String body, ApiRequest request) {
                // The answer is handled on the schedule thread, where the flags and counters are
                // kept.
                scheduleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventBatchInFlight = false;
                        // Only this exact body counts as success; any other text, even with
                        // different spacing, goes through backoff and the rows stay stored.
                        if (!body.equals("{\"status\": \"OK\"}")) {
                            AnalyticsUtils.logDebug(TAG, "response is not ok:" + body);
                            increaseEventBackoff(listener);
                        } else {
                            AnalyticsUtils.logDebug(TAG, "request succeeded");
                            onEventBatchSent(listener);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e, ApiRequest request) {
                String strEx = e.toString();
                AnalyticsUtils.logDebug(TAG, "request failed exception:" + strEx);
                scheduleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventBatchInFlight = false;
                        increaseEventBackoff(listener);
                    }
                });
            }
        });

    }

    /**
     * Doubles the event delay and reports failure; with no listener nothing changes.
     */
    private void increaseEventBackoff(ResultListener listener) {
        if (listener != null) {
            eventRetryDelayMs *= 2;
            listener.onResult(false);
        }

    }

    /**
     * Deletes the rows recorded for the posted batches, lowers the cycle remainder by the batch
     * size of 100 (230 becomes 130, 80 becomes 0), resets the delay to 120000 ms and re-reads the
     * stored count before telling the listener.
     */
    private void onEventBatchSent(ResultListener listener) {
        if (sentEventIds != null && sentEventIds.size() > 0) {
            deleteSentEvents(sentEventIds);
            sentEventIds.clear();
        }
        if (sentAttributeIds != null && sentAttributeIds.size() > 0) {
            deleteSentAttributes(sentAttributeIds);
            sentAttributeIds.clear();
        }
        if (unsentEventCount > 100) {
            unsentEventCount = unsentEventCount - 100;
        } else {
            unsentEventCount = 0l;
        }

        eventRetryDelayMs = 120 * 1000;

        pendingEventCount.set(database.getEventCount());

        if (listener != null) {
            listener.onResult(true);
        }
    }

    public void sendNetRequestBatch(final List<NetRequest> requests, final ResultListener listener) {

        // With monitoring off or sending disabled, nothing is posted (the rows stay, the collected
        // ids are dropped and the counts lowered) but success is reported, which resets the delay
        // to the base 120000 ms.
        if (netBatchInFlight) {
            return;
        } else if (!enabled || !netMonitoringEnabled) {
            sentNetRequestIds.clear();
            unsentNetRequestCount = 0l;
            pendingNetRequestCount.set(0);
            if (listener != null) {
                netRetryDelayMs = 120 * 1000;
                listener.onResult(true);
            }
            return;
        }
        // Same in-flight guard as for events: set before posting, cleared in either callback.
        netBatchInFlight = true;
        ApiRequest netRequests = new ApiRequest(netMonitoringEndpoint);
        netRequests.setBody(requests);

        AnalyticsUtils.logDebug(TAG, "Trying to send requests to server:");
        AnalyticsUtils.logDebug(TAG, "count :" + requests.size());
        AnalyticsUtils.logDebug(TAG, gson.toJson(requests));

        // Any answer that reaches onSuccess is taken as success; the body is not checked.
        NetService.getInstance().postRequest(netRequests, new ResponseCallback() {
            @Override
            public void onSuccess(String body, ApiRequest request) {
                scheduleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        netBatchInFlight = false;
                        AnalyticsUtils.logDebug(TAG, "request succeeded");
                        onNetRequestBatchSent(listener);
                    }
                });
            }

            @Override
            public void onFailure(Exception e, ApiRequest request) {
                AnalyticsUtils.logDebug(TAG, "request failed exception: " + e.toString());
                scheduleHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        netBatchInFlight = false;
                        // The loaded ids are dropped, so the next load records its own ids afresh.
                        sentNetRequestIds.clear();
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                });
            }
        });

    }

    /**
     * Deletes the posted requests by sequence number, lowers the remainder by 100 with a floor of
     * 0, re-reads the stored count and, with a listener, resets the delay and reports success.
     */
    private void onNetRequestBatchSent(ResultListener listener) {
        if (sentNetRequestIds != null && sentNetRequestIds.size() > 0) {
            deleteSentNetRequests(sentNetRequestIds);
            sentNetRequestIds.clear();
        }
        if (unsentNetRequestCount > 100) {
            unsentNetRequestCount = unsentNetRequestCount - 100;
        } else {
            unsentNetRequestCount = 0l;
        }

        pendingNetRequestCount.set(database.getRequestCount());

        if (listener != null) {
            netRetryDelayMs = 120 * 1000;
            listener.onResult(true);
        }
    }

    /**
     * Returns the distinct values of getEventId in first-seen order, skipping nulls: ids A, B, A,
     * null give A then B.
     */
    public List<String> extractSessionIds(List<EventPayload> events) {
        List<String> sessionIds = new ArrayList<>();
        for (EventPayload event : events) {
            String sessionId = event.getEventId();
            if (sessionId == null) {
                AnalyticsUtils.logDebug(TAG, "Found null session id");
                continue;
            }

            if (!sessionIds.contains(sessionId)) {
                sessionIds.add(sessionId);
            }
        }
        return sessionIds;
    }

// get events from db

    public List<EventPayload> loadPendingEvents(Long count) {
        // Returns up to count rows, or an empty list without a database; event ids are recorded
        // later, in buildEventBatch.
        return database != null ? database.getEvents(count) : new ArrayList<EventPayload>();
    }

// get requests from db

    public List<NetRequest> loadPendingNetRequests(Long count) {
        // Records each request's sequence number as it is loaded, so every row returned here is
        // deleted after the next successful net post, and stamps the package name on each request.
        if (database == null) {
            return new ArrayList<>();
        } else {
            List<NetRequest> requests = database.getRequests(count);
            for (NetRequest req : requests) {
                sentNetRequestIds.add(Integer.toString(req.getSequenceNumber()));
                req.setApp(packageName);
            }

            return requests;
        }
    }

// store event in db

    private void storeEvent(EventPayload event) {
        // Drops payloads with no event id after logging them; otherwise inserts and, once the
        // stored count reaches 100 and no cycle is running, asks for a non-forced send.
        if (database != null) {
            if (event.getEventId() == null) {
                AnalyticsUtils.logDebug(TAG, "session id is null event: " + gson.toJson(event.getData().toString()));
            } else {
                database.insertEvent(event);

                if (pendingEventCount.incrementAndGet() >= 100 && !eventSendInProgress) {
                    triggerEventSend(false);
                }
            }
        }
    }

// store attribute in db

    private void storeAttribute(EventParam attribute) {
        // Attributes do not count toward the 100 threshold; they go out with the events of their
        // session.
        if (database != null) {
            if (attribute.getCategory() == null) {
                AnalyticsUtils.logDebug(TAG, "session id is null attribute: " + attribute.getName() + " " + attribute.getValue());
            } else {
                database.insertAttribute(attribute);
            }
        }
    }

// store net request in db

    private void storeNetRequest(NetRequest request) {
        // Net requests are stored without a null check and count toward their own 100 threshold.
        if (database != null) {
            database.insertRequest(request);
            if (pendingNetRequestCount.incrementAndGet() >= 100 && !netSendInProgress) {
                triggerNetSend(false);
            }
        }
    }

// filter events by the given session, to be used in scheduler

    public List<EventPayload> filterEventsBySession(String sessionId, List<EventPayload> events) {
        // Keeps events whose getEventId equals sessionId; since equals is called on sessionId,
        // events with a null id never match.
        List<EventPayload> sessionEvents = new ArrayList<>();
        for (EventPayload event : events) {
            if (sessionId.equals(event.getEventId())) {
                sessionEvents.add(event);
            }
        }
        return sessionEvents;
    }

// get attributes from db

    public List<EventParam> loadAttributesForSession(String sessionId) {
        return database == null ? new ArrayList<EventParam>() : database.getAttributes(sessionId);
    }

// delete events from db

    private void deleteSentEvents(List<String> rowIds) {
        // Removes rows of the events table whose ids were recorded for the posted batches.
        if (database != null) {
            database.deleteByIds("events", rowIds);
        }
    }

// delete attributes from db

    private void deleteSentAttributes(List<String> rowIds) {
        if (database != null) {
            database.deleteByIds("attributes", rowIds);
        }
    }

// delete net requests from db

    private void deleteSentNetRequests(List<String> rowIds) {
        if (database != null) {
            database.deleteByIds("requests", rowIds);
        }
    }

// returns the net monitoring endpoint url

    public static String getNetMonitoringUrl() {
        // Returns the endpoint last set through the endpoint action, or the built-in default.
        return netMonitoringEndpoint;
    }
}
