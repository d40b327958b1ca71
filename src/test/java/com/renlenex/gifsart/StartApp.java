/*
 * Drives the app one screen at a time. Each pass of the outer loop builds the activity named by
 * the current intent, then pumps services and the main looper in short rounds until that screen
 * starts another activity or the rounds run out. The answered set is shared across all screens, so
 * each permission request is answered once. When no further screen follows, the analytics server's
 * totals and the log lines of a few tags are printed.
 */
package com.renlenex.gifsart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import analyticsserver.AnalyticsServer;
import analyticsserver.ServiceHost;
import garteto.network.NetService;

/**
 * The start command (see README): the app as Android starts it, under Robolectric. The manifest's
 * launcher activity is built with the real Application on a device with cameras and two photos,
 * the analytics server stand-in runs on loopback and started services run; the user taps "Got it"
 * and Allow; the main looper runs and every screen the app opens is followed and reported. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Registers the MediaStore provider before the photos are inserted through it.
        Device.setUp();
        Device.addPhoto("DCIM/Camera", "beach.jpg", Color.CYAN, 1);
        Device.addPhoto("Pictures", "cat.jpg", Color.YELLOW, 2);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        AnalyticsServer server = AnalyticsServer.start(new File("target/start-analytics"));
        // Points network calls at the loopback server before any screen is built.
        NetService.setLocalServer(server.getUrl());
        ServiceHost services = new ServiceHost(app);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // queryIntentActivities finds the launcher by its category; setClassName gives the
        // component that Class.forName loads below.
        intent.setClassName(app, app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        Set<Object> answered = new HashSet<>();
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + intent.getExtras());
            intent = null;
            // At most 50 rounds of 20 ms sleep and 100 ms of looper time, about one second of wall
            // time and five simulated seconds; a started activity ends the rounds early.
            for (int i = 0; i < 50 && intent == null; i++) {
                Thread.sleep(20);
                services.deliver();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a showing dialog that holds the Got it button is clicked; other dialogs are
                // left alone.
                if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.got_it_button) != null) {
                    System.out.println("  dialog: Got it");
                    dialog.findViewById(R.id.got_it_button).performClick();
                }
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                // getLastRequestedPermission returns the same request every round; add returns
                // false once the request is in the set, so it is answered only once.
                if (request != null && answered.add(request)) {
                    System.out.println("  asks " + Arrays.toString(request.requestedPermissions) + ": Allow");
                    Device.answer(screen, true);
                }
                // getNextStartedActivity takes the intent off the queue, so each started activity
                // is seen once.
                intent = shadowOf(screen).getNextStartedActivity();
                if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    intent = null; // the system's permission dialog, answered above
                }
            }
            // Only screens with the grid report a photo count; the cast expects a RecyclerView.
            View grid = screen.findViewById(R.id.images_grid);
            if (grid != null) {
                System.out.println("  photo grid: " + ((RecyclerView) grid).getAdapter().getItemCount() + " photos");
            }
            System.out.println("  " + (screen.isFinishing() ? "finished" : "showing"));
        }
        System.out.println("Analytics server (" + server.getUrl() + ", target/start-analytics): "
                + server.getBatches().size() + " batches, " + server.getCrashLogs().size() + " crash logs");
        server.stop();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only lines logged under these tags are printed; all other log output is skipped.
            if (Arrays.asList("FacebookSdk", "AppEventsLogger", "GoogleAnalytics", "Tracker").contains(item.tag)) {
                System.out.println("Sink " + item.tag + ": " + item.msg);
            }
        }
    }
}
