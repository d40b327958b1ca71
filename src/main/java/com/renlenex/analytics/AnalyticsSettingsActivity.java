/*
 * Debug screen that shows and edits the analytics settings held by PAanalytics.INSTANCE. onCreate
 * sets each switch from its stored value. On click, a switch writes the new value back with lock
 * set to true, so choices made here win over later calls from app code until Reset unlocks them.
 * Text views show identifiers and the experiment and segment state, read once at creation, and
 * onResume rewrites the experiment count. Buttons trigger flushes, open ExperimentsActivity, or,
 * after a confirmation dialog, unlock and restore defaults through resetAnalytics.
 */
package com.renlenex.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.renlenex.analytics.ui.ExperimentsActivity;
import garteto.analytics.AnalyticsUtils;

public class AnalyticsSettingsActivity extends Activity {

    private static final String TAG = AnalyticsSettingsActivity.class.getSimpleName();

    private Button eventsFlushButton;
    private Button networkFlushButton;
    private Button experimentsButton;
    private Button resetButton;

    private Switch analyticsEnabledSwitch;
    private Switch networkMonitoringSwitch;
    private Switch directSendSwitch;
    private Switch debugModeSwitch;
    private Switch requestDebugModeSwitch;

    private TextView libVersionText;
    private TextView deviceIdText;
    private TextView advertisingIdText;
    private TextView countryCodeText;
    private TextView experimentsCountText;
    private TextView segmentsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_analytics_settings);
        if (getActionBar() != null)
            getActionBar().setTitle("Analytics");

        analyticsEnabledSwitch = (Switch) findViewById(ResourceIds.ViewIds.analytics_enabled_checkbox);
        // The stored value is read through PAanalytics getters that use its preferences object
        // directly, so PAanalytics.init must have run before this screen opens.
        analyticsEnabledSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsEnabled());
        // An OnClickListener fires only for user taps, after the switch has already toggled, so
        // isChecked gives the new state. The setChecked calls in resetAnalytics do not re-enter
        // this handler.
        analyticsEnabledSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing lock as true records the value as locked, so later setters called with
                // lock false from app code are ignored until unlock.
                PAanalytics.INSTANCE.setAnalyticsEnabled(analyticsEnabledSwitch.isChecked(), true);
            }
        });


        networkMonitoringSwitch = (Switch) findViewById(ResourceIds.ViewIds.network_monitoring_enabled_checkbox);
        networkMonitoringSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
        networkMonitoringSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PAanalytics.INSTANCE.setNetworkMonitoringEnabled(networkMonitoringSwitch.isChecked(), true);
            }
        });

        debugModeSwitch = (Switch) findViewById(ResourceIds.ViewIds.debug_mode_checkbox);
        debugModeSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsDebugMode());
        debugModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PAanalytics.INSTANCE.setAnalyticsDebugMode(debugModeSwitch.isChecked(), true);
            }
        });

        requestDebugModeSwitch = (Switch) findViewById(ResourceIds.ViewIds.request_debug_mode_checkbox);
        requestDebugModeSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringDebugMode());
        requestDebugModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PAanalytics.INSTANCE.setNetworkMonitoringDebugMode(requestDebugModeSwitch.isChecked(), true);
            }
        });

        directSendSwitch = (Switch) findViewById(ResourceIds.ViewIds.direct_send_mode_checkbox);
        directSendSwitch.setChecked(PAanalytics.INSTANCE.isDirectSendMode());
        directSendSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PAanalytics.INSTANCE.setDirectSendMode(directSendSwitch.isChecked(), true);
            }
        });

        libVersionText = (TextView) findViewById(ResourceIds.ViewIds.lib_version);
        libVersionText.setText("Lib version" + "\n" + "3.1.3");

        deviceIdText = (TextView) findViewById(ResourceIds.ViewIds.device_id);
        String text = "Device id" +  "\n" + AnalyticsUtils.getDeviceId(getApplicationContext());
        deviceIdText.setText(text);

        advertisingIdText = (TextView) findViewById(ResourceIds.ViewIds.advertising_id);
        // Read straight from the same preferences file that PAanalytics uses; when the key is
        // absent, the line below the label stays blank.
        text = "Advertising id" + "\n" + getApplicationContext().getSharedPreferences("com.renlenex.analytics", MODE_PRIVATE).getString("advertising_id", "");
        advertisingIdText.setText(text);

        countryCodeText = (TextView) findViewById(ResourceIds.ViewIds.country_code);
        text = "Country code" + "\n" + AnalyticsUtils.getCountryCode(getApplicationContext());
        countryCodeText.setText(text);

        experimentsCountText = (TextView) findViewById(ResourceIds.ViewIds.experiments_count);
        text = "Involved experiments" + "\n" + PAanalytics.INSTANCE.getInvolvedExperimentsCount();
        experimentsCountText.setText(text);

        segmentsText = (TextView) findViewById(ResourceIds.ViewIds.segments);
        text = "Segments" +  PAanalytics.INSTANCE.getSegments();
        // A list printed as [a, b] gives Segments[a, b]; the three replacements turn it into
        // Segments, a and b on separate lines.
        segmentsText.setText(text.replace(", ", "\n").replace("[", "\n").replace("]", ""));



        eventsFlushButton = (Button) findViewById(ResourceIds.ViewIds.events_flush_button);
        eventsFlushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PAanalytics.INSTANCE.flushEvents();
            }
        });
        networkFlushButton = (Button) findViewById(ResourceIds.ViewIds.network_monitoing_flush_button);
        networkFlushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PAanalytics.INSTANCE.flushNetRequest();
            }
        });

        experimentsButton = (Button) findViewById(ResourceIds.ViewIds.experiments_button);
        experimentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent experimentsActivityIntent = new Intent(getApplicationContext(), ExperimentsActivity.class);
                startActivity(experimentsActivityIntent);
            }
        });

        resetButton = (Button) findViewById(ResourceIds.ViewIds.reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the activity, not the application context, because a
                // dialog needs an activity window to attach to.
                AlertDialog.Builder builder = new AlertDialog.Builder(AnalyticsSettingsActivity.this);
                builder.setMessage("Are you sure you want to reset?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Unlock comes first because resetAnalytics writes with lock
                                // false, and checkLock would skip every one of those writes while
                                // the values are still locked.
                                PAanalytics.INSTANCE.unlock();
                                resetAnalytics();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Create the AlertDialog object and show it
                builder.create().show();
            }
        });
    }

    /**
     * Restores the defaults (analytics on, everything else off) without locking them. It then
     * re-reads each value, so a switch shows what was actually stored even if checkLock skipped
     * its setter.
     */
    private void resetAnalytics() {
        PAanalytics.INSTANCE.setAnalyticsEnabled(true, false);
        PAanalytics.INSTANCE.setNetworkMonitoringEnabled(false, false);
        PAanalytics.INSTANCE.setAnalyticsDebugMode(false, false);
        PAanalytics.INSTANCE.setNetworkMonitoringDebugMode(false, false);
        PAanalytics.INSTANCE.setDirectSendMode(false, false);

        // setChecked does not fire the click listeners, so these updates only refresh the display
        // and do not lock the values again.
        analyticsEnabledSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsEnabled());
        networkMonitoringSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
        debugModeSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsDebugMode());
        requestDebugModeSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringDebugMode());
        directSendSwitch.setChecked(PAanalytics.INSTANCE.isDirectSendMode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on each return from ExperimentsActivity, so the count
        // reflects experiments changed there.
        String text = "Involved experiments count" + "\n" + PAanalytics.INSTANCE.getInvolvedExperimentsCount();
        experimentsCountText.setText(text);
    }
}
