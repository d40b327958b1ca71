/*
 * Drives the analytics settings and experiments screens under Robolectric and checks what their
 * choices change in the uploads to the test server. The first test toggles analytics, debug and
 * direct send, the second turns monitoring on and then confirms a reset, and the third picks a
 * variant from the server's experiment list and expects it in the next batch's header.
 */
package com.renlenex.analytics;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.ui.ExperimentsActivity;
import com.renlenex.analytics.ui.SelectVariantActivity;
import com.renlenex.gifsart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings and experiments screens, and what their choices change in the uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsScreensTest extends AnalyticsTestBase {

    @Test
    public void settingsSwitchesChangeWhatIsSent() throws Exception {
        init();
        AnalyticsSettingsActivity activity = Robolectric.buildActivity(AnalyticsSettingsActivity.class).setup().get();
        Switch analytics = activity.findViewById(R.id.analytics_enabled_checkbox);
        // The first click turns analytics off, so the next event must be neither stored nor sent.
        analytics.performClick();
        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("while_off"));
        // Analytics goes back on, then debug mode and direct send are switched on before the next
        // event.
        analytics.performClick();
        ((Switch) activity.findViewById(R.id.debug_mode_checkbox)).performClick();
        ((Switch) activity.findViewById(R.id.direct_send_mode_checkbox)).performClick();
        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("sent_directly"));
        // No flush is called, so the batch can only have come from direct send.
        await("the event is posted without a flush", () -> batchWith("sent_directly") != null);

        // Debug mode shows up as the debug flag in the batch header.
        assertTrue(batchWith("sent_directly").getAsJsonObject("header").get("debug").getAsBoolean());
        // An event sent directly is not kept among the stored events.
        assertFalse(storedEventTypes().contains("sent_directly"));
        assertFalse(storedEventTypes().contains("while_off"));
        assertNull(batchWith("while_off"));

        // with direct send on, a flush leaves the waiting rows alone and the sender at rest
        PAanalytics.INSTANCE.flushEvents();
        host.deliver();
        // A fixed wait, since nothing signals that the flush chose to do nothing.
        Thread.sleep(500);
        // An empty sentEventIds on the service means the flush sent no stored rows.
        assertTrue(((List<?>) get(service(), "sentEventIds")).isEmpty());
        // app_install is still among the stored events, so the flush left the waiting rows in
        // place.
        assertTrue(storedEventTypes().contains("app_install"));
    }

    @Test
    public void resetLeavesNetworkMonitoringOff() throws Exception {
        init();
        AnalyticsSettingsActivity activity = Robolectric.buildActivity(AnalyticsSettingsActivity.class).setup().get();
        Switch monitoring = activity.findViewById(R.id.network_monitoring_enabled_checkbox);
        // Monitoring starts off here, so one click turns it on.
        monitoring.performClick();
        assertTrue(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
        activity.findViewById(R.id.reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the reset posted to the main looper before the checks.
        ShadowLooper.idleMainLooper();
        // After the reset, both the switch and the library's setting are off.
        assertFalse(monitoring.isChecked());
        assertFalse(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
    }

    @Test
    public void experimentsScreenListsServerExperimentsAndChosenVariantGoesIntoTheHeader() throws Exception {
        init();
        // The server offers one running experiment with two variants, red and blue.
        server.addExperiment(app.getPackageName(), "sticker_color", "Sticker colour", "running", false, "red", "blue");
        ExperimentsActivity experiments = Robolectric.buildActivity(ExperimentsActivity.class).setup().get();
        ListView list = experiments.findViewById(R.id.experiments_list);
        // The list fills asynchronously from the server, so the test polls for the single row.
        await("the server's experiments are listed", () -> list.getAdapter().getCount() == 1);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.experiment_name);
        // The row shows the experiment's title with its state in brackets.
        assertEquals("Sticker colour (running)", name.getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Tapping the row starts the variant picker for a result, and its intent is used to build
        // the picker below.
        Intent pick = shadowOf(experiments).getNextStartedActivityForResult().intent;
        SelectVariantActivity select = Robolectric.buildActivity(SelectVariantActivity.class, pick).setup().get();
        ListView variants = select.findViewById(R.id.variants_list);
        // Position 1 holds red, the first listed variant; position 0 holds another entry.
        assertEquals("red", variants.getAdapter().getItem(1));
        variants.performItemClick(variants.getAdapter().getView(1, null, variants), 1, 1);
        // Robolectric does not pass results between activities by itself, so the picker's result
        // is handed back to the experiments screen here.
        shadowOf(experiments).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        TextView variant = list.getAdapter().getView(0, null, list).findViewById(R.id.experiment_variant);
        // The row now shows the chosen variant.
        assertEquals("red", variant.getText().toString());

        PAanalytics.INSTANCE.logEvent(new AnalyticsEvent("variant_seen"));
        await("the event is stored", () -> storedEventTypes().contains("variant_seen"));
        // Flushes until the stored event is sent; the header's first experiment must carry the
        // chosen variant.
        JsonObject experiment = flushUntilSent("variant_seen").getAsJsonObject("header")
                .getAsJsonArray("experiments").get(0).getAsJsonObject();
        assertEquals("sticker_color", experiment.get("name").getAsString());
        assertEquals("red", experiment.get("variant").getAsString());
    }
}
