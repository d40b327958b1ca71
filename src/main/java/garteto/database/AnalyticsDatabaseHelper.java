/*
 * Persists analytics events, their attributes and network request records in a local SQLite store,
 * and reads them back in ascending id order. One shared instance is built by init and fetched
 * through getInstance, which returns null until init has run. The constructor chooses between an
 * on-disk database and an in-memory one. It falls back to memory when the storage-low broadcast is
 * sticky, when a saved preference asks for it, or when opening fails, and that preference then
 * keeps later launches in memory too. All reads and writes go through the private query, insert
 * and delete helpers, which do nothing while the database is closed and report SQLite errors to
 * CrashReporter instead of throwing them.
 */
package garteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.data.EventPayload;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;
import com.renlenex.analytics.exception.CrashReporter;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AnalyticsDatabaseHelper extends BaseDatabaseHelper {
    /**
     * Set by init; each call to init replaces it with a freshly built helper.
     */
    private static AnalyticsDatabaseHelper instance;
    private static final String TAG = AnalyticsDatabaseHelper.class.getSimpleName();
    private SQLiteDatabase database;
    private String deviceId;
    private Gson gson = GsonFactory.getGson();
    /**
     * Guards enableInMemoryMode so the database is swapped for an in-memory one at most once per
     * instance.
     */
    private boolean inMemoryFallback = false;
    /**
     * Holds the is_db_in_memory flag that carries the in-memory decision across launches.
     */
    private SharedPreferences prefs;

    private AnalyticsDatabaseHelper(Context context) {
        super(context, "eventBatcher", null, 7);
        this.deviceId = AnalyticsUtils.getDeviceId(context);
        this.prefs = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        // Registering a null receiver returns the current sticky intent for the filter, so a
        // non-null result means the storage-low broadcast is in effect.
        boolean deviceStorageLow = context.registerReceiver(null, new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW")) != null;
        // A flag saved by an earlier fallback forces in-memory mode even after storage has
        // recovered.
        if (this.prefs.getBoolean("is_db_in_memory", false)) {
            deviceStorageLow = true;
        }
        try {
            if (deviceStorageLow) {
                enableInMemoryMode();
            } else {
                this.database = openDatabase(false);
            }
        } catch (Throwable throwable) {
            CrashReporter.reportCrash(context, throwable, true);
            enableInMemoryMode();
        }
        // Applies to whichever database was opened above, disk or memory.
        this.database.enableWriteAheadLogging();
        // Prunes stale events on every construction, after a database exists so the delete can
        // actually run.
        deleteOldEvents();
    }

    /**
     * Each call builds a new helper, which reopens storage and prunes old events; getInstance is
     * only useful after this has run.
     */
    public static void init(Context context) {
        instance = new AnalyticsDatabaseHelper(context);
    }

    /**
     * Logs and returns null when init has not been called, so callers must handle a null helper.
     */
    public static synchronized AnalyticsDatabaseHelper getInstance() {
        AnalyticsDatabaseHelper analyticsDatabaseHelper;
        if (instance == null) {
            AnalyticsUtils.logDebug(TAG, "AnalyticsDatabaseHelper is not initialized!!");
            analyticsDatabaseHelper = null;
        } else {
            analyticsDatabaseHelper = instance;
        }
        return analyticsDatabaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the numeric cursor indexes used in getEvents, getAttributes
        // and getRequests, so adding or reordering columns means updating those reads too.
        db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY,session_id TEXT,event_id TEXT,data TEXT,timestamp INTEGER,duration INTEGER)");
        db.execSQL("CREATE TABLE attributes(id INTEGER PRIMARY KEY,session_id TEXT,attribute_name TEXT,attribute_type TEXT,attribute_value TEXT)");
        db.execSQL("CREATE TABLE requests(id INTEGER PRIMARY KEY,version TEXT,ray_id TEXT,url TEXT,country_code TEXT,radio_type TEXT,operator TEXT,dns_time INTEGER,response_status INTEGER, response_type TEXT,response_size INTEGER,response_time INTEGER, http_version REAL,debug INTEGER, request TEXT, response TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade discards every queued row: all three tables are dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS attributes");
        db.execSQL("DROP TABLE IF EXISTS requests");
        onCreate(db);
    }

    public void insertEvent(EventPayload event) {
        ContentValues values = new ContentValues();
        // The event id goes into session_id and the event type into event_id; getEvents reads
        // columns 1 and 2 back in the same pairing, so both sides must change together.
        values.put("session_id", event.getEventId());
        values.put("event_id", event.getEventType());
        // The data map is stored as Gson JSON and rebuilt as a HashMap<String, Object> in
        // getEvents.
        values.put("data", this.gson.toJson(event.getData()));
        values.put("timestamp", Long.valueOf(event.getTimestamp()));
        values.put("duration", Long.valueOf(event.getDuration()));
        insert("events", values);
    }

    public void insertAttribute(EventParam eventParam) {
        ContentValues values = new ContentValues();
        // The category is stored in session_id, the column getAttributes filters on, so attributes
        // are looked up by category.
        values.put("session_id", eventParam.getCategory());
        values.put("attribute_name", eventParam.getName());
        values.put("attribute_type", eventParam.getType());
        values.put("attribute_value", this.gson.toJson(eventParam.getValue()));
        insert("attributes", values);
    }

    public void insertRequest(NetRequest netRequest) {
        // Default for a missing dns time; -1 is the absent marker that getRequests recognises.
        long dnsTimeValue = -1;
        ContentValues values = new ContentValues();
        values.put("ray_id", netRequest.getRayId());
        values.put("version", netRequest.getVersion());
        values.put("url", netRequest.getUrl());
        Integer responseStatus = netRequest.getResponseStatus();
        // Null status, size, dns time and http version are all written as -1, and getRequests
        // leaves the matching field unset when it reads -1. For example, a request with no status
        // is stored as -1 and comes back with setResponseStatus never called, so -1 cannot serve
        // as a real value for these fields.
        values.put("response_status", Integer.valueOf(responseStatus == null ? -1 : responseStatus.intValue()));
        values.put("response_type", netRequest.getResponseType());
        Long responseSize = netRequest.getResponseSize();
        values.put("response_size", Long.valueOf(responseSize == null ? -1 : responseSize.longValue()));
        values.put("response_time", netRequest.getResponseTime());
        values.put("country_code", netRequest.getCountryCode());
        values.put("radio_type", netRequest.getRadioType());
        Long dnsTime = netRequest.getDnsTime();
        if (dnsTime != null) {
            dnsTimeValue = dnsTime.longValue();
        }
        values.put("dns_time", Long.valueOf(dnsTimeValue));
        values.put("operator", netRequest.getOperator());
        Float httpVersion = netRequest.getHttpVersion();
        // The float is widened to double for the REAL column; -1.0 survives the round trip
        // exactly, so the -1.0f comparison in getRequests still matches.
        values.put("http_version", Double.valueOf(httpVersion == null ? -1.0d : httpVersion.floatValue()));
        values.put("debug", netRequest.getDebug());
        // Request and response bodies are kept as Gson JSON and parsed back as NetRequestDebug.
        values.put("request", this.gson.toJson(netRequest.getRequest()));
        values.put("response", this.gson.toJson(netRequest.getResponse()));
        insert("requests", values);
    }

    /**
     * Returns 0 when the count query throws SQLiteException, so a result of 0 can also mean the
     * read failed.
     */
    public long getEventCount() {
        long result = 0;
        try {
            result = DatabaseUtils.queryNumEntries(this.database, "events");
        } catch (SQLiteException e) {
            AnalyticsUtils.logDebug(TAG, e.toString());
            CrashReporter.reportThrowable(e, true);
        }
        return result;
    }

    /**
     * Same fallback as getEventCount: a SQLiteException yields 0.
     */
    public long getRequestCount() {
        long result = 0;
        try {
            result = DatabaseUtils.queryNumEntries(this.database, "requests");
        } catch (SQLiteException e) {
            AnalyticsUtils.logDebug(TAG, e.toString());
            CrashReporter.reportThrowable(e, true);
        }
        return result;
    }

    /**
     * Returns at most count rows when count is non-null, otherwise all of them, oldest id first.
     * The list is empty when the database is closed, the query fails or the table has no rows.
     * Other throwables close the cursor and are rethrown.
     */
    public List<NetRequest> getRequests(Long count) {
        String selectQuery;
        Cursor cursor = null;
        List<NetRequest> netRequests = new ArrayList<>();
        if (count != null) {
            selectQuery = "SELECT  * FROM requests ORDER BY id ASC LIMIT " + count;
        } else {
            selectQuery = "SELECT  * FROM requests ORDER BY id ASC";
        }
        try {
            cursor = query(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    NetRequest netRequest = new NetRequest();
                    // The row id becomes the sequence number; the indexes follow the requests
                    // column order set in onCreate.
                    netRequest.setSequenceNumber(cursor.getInt(0));
                    netRequest.setVersion(cursor.getString(1));
                    netRequest.setRayId(cursor.getString(2));
                    netRequest.setUrl(cursor.getString(3));
                    netRequest.setCountryCode(cursor.getString(4));
                    netRequest.setRadioType(cursor.getString(5));
                    netRequest.setOperator(cursor.getString(6));
                    long dnsTime = cursor.getLong(7);
                    if (dnsTime != -1) {
                        netRequest.setDnsTime(Long.valueOf(dnsTime));
                    }
                    int responseStatus = cursor.getInt(8);
                    if (responseStatus != -1) {
                        netRequest.setResponseStatus(Integer.valueOf(responseStatus));
                    }
                    netRequest.setResponseType(cursor.getString(9));
                    long responseSize = cursor.getLong(10);
                    if (responseSize != -1) {
                        netRequest.setResponseSize(Long.valueOf(responseSize));
                    }
                    netRequest.setResponseTime(Long.valueOf(cursor.getLong(11)));
                    // The device id is not stored per row, so every returned request gets the id
                    // captured when this helper was built.
                    netRequest.setDeviceId(this.deviceId);
                    float httpVersion = cursor.getFloat(12);
                    if (httpVersion != -1.0f) {
                        netRequest.setHttpVersion(Float.valueOf(httpVersion));
                    }
                    // Any stored value other than 1 reads back as false.
                    netRequest.setDebug(Boolean.valueOf(cursor.getInt(13) == 1));
                    netRequest.setRequest(this.gson.fromJson(cursor.getString(14), NetRequestDebug.class));
                    netRequest.setResponse(this.gson.fromJson(cursor.getString(15), NetRequestDebug.class));
                    netRequests.add(netRequest);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            AnalyticsUtils.logDebug(TAG, e.toString());
            CrashReporter.reportThrowable(e, true);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
        return netRequests;
    }

    /**
     * Follows the same limit, ordering and error rules as getRequests. The row id is returned as
     * the order value, and the id and timestamp columns are read as strings and parsed as numbers.
     */
    public List<EventPayload> getEvents(Long count) {
        String selectQuery;
        Cursor cursor = null;
        List<EventPayload> eventPayloads = new ArrayList<>();
        if (count != null) {
            selectQuery = "SELECT  * FROM events ORDER BY id ASC LIMIT " + count;
        } else {
            selectQuery = "SELECT  * FROM events ORDER BY id ASC";
        }
        try {
            cursor = query(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    EventPayload eventPayload = new EventPayload();
                    eventPayload.setOrder(Integer.parseInt(cursor.getString(0)));
                    eventPayload.setEventId(cursor.getString(1));
                    eventPayload.setEventType(cursor.getString(2));
                    eventPayload.setData((HashMap) this.gson.fromJson(cursor.getString(3), new TypeToken<HashMap<String, Object>>() {
                    }.getType()));
                    eventPayload.setTimestamp(Long.valueOf(Long.parseLong(cursor.getString(4))));
                    eventPayload.setDuration(Long.valueOf(cursor.getLong(5)));
                    eventPayloads.add(eventPayload);
                } while (cursor.moveToNext());
                cursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            AnalyticsUtils.logDebug(TAG, e.toString());
            CrashReporter.reportThrowable(e, true);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
        return eventPayloads;
    }

    /**
     * Matches rows whose session_id equals the argument, which is the category passed to
     * insertAttribute. String.valueOf turns a null argument into the text "null", so a null
     * argument matches only rows stored with that text.
     */
    public List<EventParam> getAttributes(String session_id) {
        Cursor cursor = null;
        List<EventParam> attributes = new ArrayList<>();
        String selectQuery = "SELECT  * FROM attributes WHERE session_id = ?";
        try {
            cursor = query(selectQuery, new String[]{String.valueOf(session_id)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    EventParam eventParam = new EventParam();
                    eventParam.setOrder(Integer.parseInt(cursor.getString(0)));
                    eventParam.setCategory(cursor.getString(1));
                    eventParam.withName(cursor.getString(2));
                    eventParam.withType(cursor.getString(3));
                    // The stored JSON value is parsed into a plain Object, since the attribute's
                    // original type is not kept beyond its type string.
                    eventParam.withValue(this.gson.fromJson(cursor.getString(4), Object.class));
                    attributes.add(eventParam);
                } while (cursor.moveToNext());
                cursor.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            AnalyticsUtils.logDebug(TAG, e.toString());
            CrashReporter.reportThrowable(e, true);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
        return attributes;
    }

    /**
     * Joins the ids as given into an IN list, so ["3","7"] becomes id in (3,7). A null list
     * deletes nothing.
     */
    public void deleteByIds(String tableName, List<String> ids) {
        if (ids != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("(");
            String separator = "";
            for (String id : ids) {
                stringBuilder.append(separator);
                separator = ",";
                stringBuilder.append(id);
            }
            delete(tableName, "id in " + stringBuilder.append(")").toString(), null);
        }
    }

    /**
     * The cutoff is the current time in milliseconds minus the window, so event timestamps must
     * also be in milliseconds for this comparison to hold. Only the events table is pruned;
     * attributes and requests are left alone.
     */
    public void deleteOldEvents() {
        // drop events older than five days
        delete("events", "timestamp < " + (System.currentTimeMillis() - 432000000), null);
    }

    /**
     * Delegates entirely to resetDatabase in the base helper.
     */
    public void reset() {
        resetDatabase();
    }

    /**
     * Returns null instead of a cursor when the database is closed or rawQuery raises
     * SQLException; every reader in this class treats null as no rows.
     */
    private Cursor query(String selectQuery, String[] selectionArgs) {
        Cursor result = null;
        if (isDatabaseOpen()) {
            try {
                result = this.database.rawQuery(selectQuery, selectionArgs);
            } catch (SQLException e) {
                AnalyticsUtils.logDebug(TAG, e.toString());
                CrashReporter.reportThrowable(e, true);
            }
        }
        return result;
    }

    /**
     * Skips the delete when the database is closed or read-only, and logs and reports SQLite
     * errors without throwing, so callers cannot tell that nothing was removed.
     */
    private void delete(String table, String whereClause, String[] whereArgs) {
        if (isDatabaseOpen() && !this.database.isReadOnly()) {
            try {
                this.database.delete(table, whereClause, whereArgs);
            } catch (SQLiteException e) {
                AnalyticsUtils.logDebug(TAG, e.toString());
                CrashReporter.reportThrowable(e, true);
            }
        }
    }

    /**
     * Skips the insert when the database is closed or read-only, and logs and reports SQLite
     * errors without throwing, so a lost row goes unnoticed by the caller.
     */
    private void insert(String table, ContentValues values) {
        if (isDatabaseOpen() && !this.database.isReadOnly()) {
            try {
                this.database.insert(table, null, values);
            } catch (SQLiteException e) {
                AnalyticsUtils.logDebug(TAG, e.toString());
                CrashReporter.reportThrowable(e, true);
            }
        }
    }

    private boolean isDatabaseOpen() {
        return this.database != null && this.database.isOpen();
    }

    /**
     * The body runs once per instance. The low-storage report and the saved flag are produced only
     * the first time the flag is set, so later launches switch to memory silently when the
     * constructor reads it.
     */
    public void enableInMemoryMode() {
        if (!this.inMemoryFallback) {
            this.inMemoryFallback = true;
            if (!this.prefs.getBoolean("is_db_in_memory", false)) {
                CrashReporter.reportThrowable(new Exception("Device Storage is low"), true);
                this.prefs.edit().putBoolean("is_db_in_memory", true).apply();
            }
            this.database = openDatabase(true);
        }
    }

    /**
     * Checks the same read-only condition that insert and delete use to decide whether to write.
     */
    public boolean isWritable() {
        return !this.database.isReadOnly();
    }
}
