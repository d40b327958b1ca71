/*
 * End-to-end checks of the analytics pipeline against the local server. Events and attributes
 * logged through PAanalytics or EventLogger are stored by the service and flushed as batches. The
 * tests inspect each batch's header, events and attributes, then check that the stored rows are
 * removed once the server answers OK. Every test begins with init(), so the first batch also
 * carries start-up records such as app_install. One test turns the server's acceptance off to show
 * that rows survive a refused post, and the last checks the crash log CrashReporter posts.
 */
package com.renlenex.analytics;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.exception.CrashReporter;
import com.renlenex.analytics.services.PAanalyticsService;
import com.renlenex.gifsart.analytics.EventLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Events and attributes stored by the service and uploaded to the server; crash logs posted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsUploadTest extends AnalyticsTestBase {

    @Test
    public void eventLoggerEventsReachTheServerWithHeaderAndSessionAndOkDeletesRows() throws Exception {
        init();
        EventLogger.openChooser("gallery");
        await("the event is stored", () -> storedEventTypes().contains("chooser_open"));
        // The flush is sent only after the event is seen in the database, so the batch is sure to
        // include it. The wait then needs both the batch on the server and an empty event table,
        // which ties the deletion to the OK answer.
        PAanalytics.INSTANCE.flushEvents();
        await("the batch is taken and its rows deleted", () -> batchWith("chooser_open") != null && db().getEventCount() == 0);

        JsonObject batch = batchWith("chooser_open");
        JsonObject header = batch.getAsJsonObject("header");
        String deviceId = header.get("device_id").getAsString();
        // The session id must end in an underscore followed by the device id from the same header.
        // For example, device id "d1" gives a session id of the form "..._d1".
        assertTrue(header.get("session_id").getAsString().endsWith("_" + deviceId));
        assertEquals("google", header.get("market").getAsString());
        assertEquals(app.getPackageName(), header.get("app").getAsString());
        assertEquals("gallery", find(batch.getAsJsonArray("events"), "event_type", "chooser_open")
                .getAsJsonObject("data").get("source").getAsString());
        // This test never logs app_install, so finding it shows that records stored during init
        // travel in the same batch as the chooser event.
        assertNotNull(find(batch.getAsJsonArray("events"), "event_type", "app_install"));
        // device strings keep their ASCII characters
        assertEquals(Build.MODEL, find(batch.getAsJsonArray("attributes"), "name", "device_model").get("value").getAsString());
    }

    @Test
    public void hundredPendingRowsAreSentWithoutAFlush() throws Exception {
        init();
        // No flush is called here, so the hundred logged events alone must trigger a post. The
        // batch holding them must have exactly 100 events.
        for (int i = 0; i < 100; i++) {
            PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("frame_added").putProperty("index", i));
        }
        await("a batch is posted", () -> batchWith("frame_added") != null);
        assertEquals(100, batchWith("frame_added").getAsJsonArray("events").size());
    }

    @Test
    public void nonOkAnswerKeepsRowsForTheRetry() throws Exception {
        init();
        // With acceptance off, the wait ends as soon as any exchange on path "/" is recorded.
        // Acceptance is then restored, and flushUntilSent keeps flushing until a batch with
        // export_done is on the server. The last wait checks that the row is gone after that OK.
        server.setAccepting(false);
        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("export_done"));
        await("the event is stored", () -> storedEventTypes().contains("export_done"));
        PAanalytics.INSTANCE.flushEvents();
        await("the post is refused", () -> !server.getExchanges().isEmpty()
                && server.getExchanges().stream().anyMatch(e -> e.get("path").getAsString().equals("/")));
        server.setAccepting(true);
        flushUntilSent("export_done");
        await("rows deleted after the OK", () -> !storedEventTypes().contains("export_done"));
    }

    @Test
    public void attributesGoWithTheirSessionAndIncKeepsItsType() throws Exception {
        init();
        // gifs_saved is logged as incremental with value 3, and favorite_effect with no type at
        // all. The batch must label them $inc and $overwrite, so an attribute without a type goes
        // out as an overwrite.
        PAanalytics.INSTANCE.logAttribute(new EventParam().withName("gifs_saved").withType(PAanalytics.INSTANCE.INCREMENTAL_ATTRIBUTE_TYPE).withValue(3));
        PAanalytics.INSTANCE.logAttribute(new EventParam().withName("favorite_effect").withValue("swirl"));
        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("gif_saved"));
        await("the event is stored", () -> storedEventTypes().contains("gif_saved"));
        JsonObject batch = flushUntilSent("gif_saved");

        JsonObject inc = find(batch.getAsJsonArray("attributes"), "name", "gifs_saved");
        assertEquals("$inc", inc.get("type").getAsString());
        // toString on the JSON element gives 3 for a number but "3" with quotes for a string. This
        // check therefore also shows the increment stays numeric.
        assertEquals("3", inc.get("value").toString());
        assertEquals("$overwrite", find(batch.getAsJsonArray("attributes"), "name", "favorite_effect").get("type").getAsString());
        // Attribute rows are looked up by the session id from the sent header. This shows they are
        // stored under the same session they were sent with.
        String session = batch.getAsJsonObject("header").get("session_id").getAsString();
        await("attribute rows deleted after the OK", () -> db().getAttributes(session).stream().noneMatch(a -> a.getName().equals("gifs_saved")));
    }

    @Test
    public void userIdStaysInTheHeaderAfterARestart() throws Exception {
        init();
        // The user id is set, then the service is stopped with a delivery on either side. The next
        // logEvent has to bring the service back. Every batch the server holds, including those
        // sent before the stop, must carry user id 42.
        PAanalytics.INSTANCE.setUserId(42);
        host.deliver();
        app.stopService(new Intent(app, PAanalyticsService.class));
        host.deliver();
        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("chooser_open"));
        await("the restarted service stores the event", () -> storedEventTypes().contains("chooser_open"));
        flushUntilSent("chooser_open");
        for (JsonObject batch : server.getBatches()) {
            assertEquals(42, batch.getAsJsonObject("header").get("user_id").getAsLong());
        }
    }

    @Test
    public void crashLogIsPosted() throws Exception {
        init();
        // The assertions expect this call to be posted as fatal. The details must contain the
        // exception's string form, which for this exception is its class name, a colon and the
        // message "sticker lost".
        CrashReporter.reportCrash(app, new IllegalStateException("sticker lost"), true);
        await("the crash log is posted", () -> !server.getCrashLogs().isEmpty());
        JsonObject log = server.getCrashLogs().get(0);
        assertEquals(app.getPackageName(), log.get("package_name").getAsString());
        assertTrue(log.get("fatal").getAsBoolean());
        assertTrue(log.get("details").getAsString().contains("IllegalStateException: sticker lost"));
    }
}
