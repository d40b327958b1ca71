/*
 * Each test gets a fresh local analytics server, with NetService pointed at its URL, and a
 * ServiceHost bound to the Robolectric application. The PAanalytics singleton and the static
 * fields of AnalyticsUtils and NetService are reset before each test and again after it. init()
 * starts the library and blocks until the service has stored its first records. Every later helper
 * reaches the service through await, which polls by delivering to the host and idling the main
 * looper. flushUntilSent and batchWith read back the batches the server received, picking a batch
 * by an event_type inside its events array.
 */
package com.renlenex.analytics;

import android.app.Application;

import com.renlenex.analytics.services.PAanalyticsService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renlenex.analytics.data.EventPayload;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.concurrent.Callable;

import analyticsserver.AnalyticsServer;
import analyticsserver.ServiceHost;
import garteto.analytics.AnalyticsUtils;
import garteto.database.AnalyticsDatabaseHelper;
import garteto.network.NetService;

import static org.junit.Assert.fail;

/**
 * Starts the stand-in server, points the library at it and runs the analytics service as Android
 * would. The library keeps process-wide state (an enum singleton and static caches) that a real
 * process starts fresh; it is cleared here before and after each test, as a new process would.
 */
public abstract class AnalyticsTestBase {
    protected AnalyticsServer server;
    protected ServiceHost host;
    protected Application app;

    @Before
    public void startLibrary() throws Exception {
        // The server is started first because the library needs its URL. The reset then runs
        // before the ServiceHost is built, so the host never sees singleton state left over from
        // an earlier test.
        server = AnalyticsServer.start(null);
        NetService.setLocalServer(server.getUrl());
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
    }

    @After
    public void stopServer() throws Exception {
        // The URL is cleared before the server stops, and the reset runs after it. This leaves no
        // setting or cached singleton pointing at a stopped server when the next test starts in
        // the same JVM.
        NetService.setLocalServer(null);
        server.stop();
        freshProcess();
    }

    protected void init() throws Exception {
        // The market string given here is the one the upload test later expects in each batch
        // header. host.deliver() then runs whatever service start init requested.
        PAanalytics.INSTANCE.init(app, "google", null);
        host.deliver();
        // db() can still be null before the service has created the helper, so the null check must
        // come before getEventCount. The wait ends only once at least one event is stored.
        await("the service's start-up records are stored", () -> db() != null && db().getEventCount() > 0);
    }

    protected PAanalyticsService service() {
        return host.get(PAanalyticsService.class);
    }

    protected AnalyticsDatabaseHelper db() {
        return AnalyticsDatabaseHelper.getInstance();
    }

    /** Runs what Android would run (started services, the main looper) until the condition holds. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        // The 10-second deadline is checked only after the condition has failed, so a condition
        // that already holds returns on the first pass. With the 20 ms sleep, that gives at most
        // about 500 passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Delivering started services and idling the main looper before each check lets the
            // work being waited on run on this thread. fail throws, so the loop ends there on
            // timeout.
            host.deliver();
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Event types stored and waiting to be sent. */
    protected List<String> storedEventTypes() {
        List<String> types = new ArrayList<>();
        // Types come back in the order getEvents returns them, duplicates included, so contains is
        // the natural check against the list.
        for (EventPayload event : db().getEvents(null)) {
            types.add(event.getEventType());
        }
        return types;
    }

    /** Flushes until the server holds a batch with this event type, and returns that batch. */
    protected JsonObject flushUntilSent(String eventType) throws Exception {
        // Each pass calls flushEvents again, so a post that was refused or not yet taken is
        // retried. The batch is looked up once more after the wait to return it.
        await(eventType + " is posted", () -> {
            PAanalytics.INSTANCE.flushEvents();
            return batchWith(eventType) != null;
        });
        return batchWith(eventType);
    }

    protected JsonObject batchWith(String eventType) {
        // Returns the first batch, in the server's order, whose events array holds an item with
        // that event_type. A batch without an events array is skipped, because find treats a null
        // array as empty.
        for (JsonObject batch : server.getBatches()) {
            if (find(batch.getAsJsonArray("events"), "event_type", eventType) != null) {
                return batch;
            }
        }
        return null;
    }

    protected static JsonObject find(JsonArray array, String key, String value) {
        // The null check sits in the loop condition, so a missing array yields null instead of an
        // exception. Items lacking the key are skipped, and only the first match is returned.
        for (int i = 0; array != null && i < array.size(); i++) {
            JsonObject item = array.get(i).getAsJsonObject();
            if (item.has(key) && value.equals(item.get(key).getAsString())) {
                return item;
            }
        }
        return null;
    }

    protected static JsonArray jsonArray(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    protected static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself. A field declared in a
        // superclass is therefore not found, and NoSuchFieldException is thrown.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Restores the start-up values by reflection, so renaming any of these library fields makes
     * every test fail with NoSuchFieldException before it runs. debugEnabled is reachable directly
     * and needs no reflection.
     */
    private static void freshProcess() throws Exception {
        set(PAanalytics.INSTANCE, "isInitialized", false);
        set(PAanalytics.INSTANCE, "forceDisable", false);
        set(PAanalytics.INSTANCE, "sharedPreferences", null);
        set(PAanalytics.INSTANCE, "locked", null);
        set(PAanalytics.INSTANCE, "experimentsMap", new HashMap<>());
        set(null, AnalyticsUtils.class, "deviceId", null);
        set(null, AnalyticsUtils.class, "countryCode", null);
        set(null, AnalyticsUtils.class, "locationData", null);
        AnalyticsUtils.debugEnabled = false;
        set(null, NetService.class, "instance", null);
    }

    /**
     * This form takes the field's class from the object, so it only works when the field is
     * declared in that object's own runtime class. Static fields go through the other form, with a
     * null target and the class named.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        set(target, target.getClass(), name, value);
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
