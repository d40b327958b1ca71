/*
 * Checks, against a test server, that a request sent through the shared NetService to the app's
 * own host carries ray-id and install-date headers while the other exchanges carry no
 * install-date. It then checks that the monitored request is stored and uploaded with its URL and
 * status, and that a batch the server refuses keeps the stored record, so a later flush still
 * delivers it.
 */
package com.renlenex.analytics;

import android.app.Application;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import garteto.network.ApiRequest;
import garteto.network.NetService;
import garteto.network.ResponseCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The interceptors' headers on the app's own requests, and the network monitor's records. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsNetworkTest extends AnalyticsTestBase {

    @Test
    public void appServerRequestsAreTaggedAndMonitored() throws Exception {
        init();
        PAanalytics.INSTANCE.setNetworkMonitoringEnabled(true, false);
        host.deliver();
        final AtomicReference<String> answer = new AtomicReference<>();
        NetService.getInstance().getRequest(new ApiRequest("https://appserver.example/location"), new ResponseCallback() {
            @Override
            public void onSuccess(String body, ApiRequest request) {
                answer.set(body);
            }

            @Override
            public void onFailure(Exception e, ApiRequest request) {
                answer.set(e.toString());
            }
        });
        // The callback may run on another thread, so the test polls until either outcome has set
        // the answer.
        await("the app server answers", () -> answer.get() != null);

        JsonObject tagged = null;
        for (JsonObject exchange : server.getExchanges()) {
            JsonObject headers = exchange.getAsJsonObject("headers");
            // Only exchanges with a ray-id count as tagged; if several have one, the last one seen
            // is kept.
            if (headers.has("ray-id")) {
                tagged = headers;
            } else {
                // the library's own posts and other hosts carry neither header
                assertFalse(headers.has("install-date"));
            }
        }
        assertNotNull(tagged);
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
        // The header holds the package's firstInstallTime, in milliseconds, as a decimal string.
        assertEquals(String.valueOf(installed), tagged.get("install-date").getAsString());

        // The ray id links this request to its monitor record in the uploaded batch.
        final String rayId = tagged.get("ray-id").getAsString();
        // a refused batch keeps its rows for the next flush
        await("the record is stored", () -> db().getRequestCount() > 0);
        server.setAccepting(false);
        // Flushes repeatedly until the server has seen a post to /requests, which it refuses while
        // not accepting.
        await("the batch is refused", () -> {
            PAanalytics.INSTANCE.flushNetRequest();
            return server.getExchanges().stream().anyMatch(e -> e.get("path").getAsString().equals("/requests"));
        });
        server.setAccepting(true);
        // Flushing again once the server accepts must still deliver the record, showing the
        // refused batch did not drop it.
        await("the monitored request reaches the server", () -> {
            PAanalytics.INSTANCE.flushNetRequest();
            return find(jsonArray(server.getNetRequests()), "ray_id", rayId) != null;
        });
        JsonObject record = find(jsonArray(server.getNetRequests()), "ray_id", rayId);
        assertEquals("https://appserver.example/location", record.get("url").getAsString());
        assertEquals(200, record.get("response_status").getAsInt());
    }
}
