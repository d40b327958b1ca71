package com.renlenex.analytics;

import android.app.Application;

import com.renlenex.analytics.event.AnalyticsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsUploadTest extends AnalyticsTestBase {

    @Test
    public void flushPostsBatchAndOkDeletesRows() throws Exception {
        init();
        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("Sticker_Add").putProperty("source", "gallery"));
        await("event stored", () -> db().getEvents(null).stream().anyMatch(e -> "sticker_add".equals(e.getEventType())));
        PAanalytics.INSTANCE.flushEvents();
        await("batch posted and rows deleted", () -> !server.getBatches().isEmpty() && db().getEventCount() == 0);
    }
}
