/*
 * Robolectric checks of how the app starts. SplashActivity routes to the editor or the photo
 * chooser depending on a JSON hand-off file. HookActivity turns deep-link intents into the editor,
 * background chooser or photo chooser. The splash gates on storage permission with dialogs, and an
 * uncaught exception leads to a crash screen and a posted crash log. Every test starts from
 * Device.setUp() with the hand-off file deleted, so a file written by one test never reaches the
 * next. Routing is read from the next activity recorded by Robolectric's shadows; the started
 * screen itself is not run.
 */
package com.renlenex.gifsart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.renlenex.gifsart.analytics.CrashReportHandler;
import com.renlenex.gifsart.analytics.ExceptionReportActivity;
import com.renlenex.gifsart.model.gifmaker.AnimatedSticker;
import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.StaticImageBackground;
import com.renlenex.gifsart.ui.activity.BackgroundChooserActivity;
import com.renlenex.gifsart.ui.activity.GifMakerActivity;
import com.renlenex.gifsart.ui.activity.HookActivity;
import com.renlenex.gifsart.ui.activity.PhotoChooserActivity;
import com.renlenex.gifsart.ui.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import analyticsserver.AnalyticsServer;
import garteto.network.NetService;
import garteto.util.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The hand-off file lives in the data directory under a fixed name, and the splash's routing
     * depends on its contents.
     */
    private final File handOff = new File(StoragePaths.dataDir, ".data_from_renlenex");

    @Before
    public void setUp() {
        Device.setUp();
        handOff.delete();
    }

    /**
     * Builds the splash through its full setup lifecycle and lets Device.idle() run pending work.
     * It then returns, and consumes, the first activity the splash started, or null if there is
     * none.
     */
    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Device.idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void missingOrBadHandOffFileOpensPhotoChooser() throws Exception {
        // By the time routing is checked, CrashReportHandler must be the default uncaught
        // exception handler.
        Device.grantAll();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);
        assertEquals(PhotoChooserActivity.class.getName(), startSplash().getComponent().getClassName());

        // A file with no action and a path that does not exist is treated like no file at all, and
        // the photo chooser opens again.
        writeHandOff("{\"file-key\": \"/nowhere.png\"}");
        assertEquals(PhotoChooserActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void handOffFileForAnimateOpensEditorWithSticker() throws Exception {
        Device.grantAll();
        // addPhoto returns a file path, which the hand-off JSON then names as file-key.
        String photo = Device.addPhoto("Pictures", "cut.png", Color.RED, 1);
        writeHandOff("{\"action\": \"animate\", \"file-key\": \"" + photo + "\", \"content-type\": \"image/png\","
                + " \"reply-to-ok\": \"caller://ok\", \"sources\": [7, 8]}");

        // The editor intent must hold one sticker made from the photo and pass reply-to-ok through
        // unchanged. The sources array [7, 8] must arrive as a long array, so index 1 holds 8. The
        // file must be gone afterwards, so a later launch does not repeat the hand-off.
        Intent editor = startSplash();
        assertEquals(GifMakerActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<AnimatedSticker> stickers = editor.getParcelableArrayListExtra("stickers");
        assertEquals(1, stickers.size());
        assertEquals("caller://ok", editor.getStringExtra("reply-to-ok"));
        assertEquals(8, editor.getLongArrayExtra("sources")[1]);
        assertFalse(handOff.exists());
    }

    @Test
    public void deepLinkAddBackgroundOpensBackgroundChooser() throws Exception {
        Device.grantAll();
        String photo = Device.addPhoto("Pictures", "cut.png", Color.RED, 1);
        // Resolving the link through the package manager checks that this scheme and host reach
        // HookActivity, not only that HookActivity handles it when built directly.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gifsart://add_background"))
                .putExtra("file-key", photo).putExtra("content-type", "image/png");
        assertEquals(HookActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        // With file-key and content-type extras, add_background opens the background chooser with
        // one sticker, and the hook finishes itself once it has routed.
        HookActivity hook = Robolectric.buildActivity(HookActivity.class, link).setup().get();
        Intent chooser = shadowOf(hook).getNextStartedActivity();
        assertEquals(BackgroundChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(1, chooser.getParcelableArrayListExtra("stickers").size());
        assertTrue(hook.isFinishing());

        // a link with no extras, as a browser opens it, goes to the photo chooser
        hook = Robolectric.buildActivity(HookActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gifsart://animate")))
                .setup().get();
        assertEquals(PhotoChooserActivity.class.getName(), shadowOf(hook).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinkCancelDataRestoresStickersAndBackgrounds() throws Exception {
        Device.grantAll();
        String photo = Device.addPhoto("Pictures", "cut.png", Color.RED, 1);
        // The sticker names its builder class and the photo as a file URI. The checks then expect
        // opacity 0.5 and animation speed 80 back on the restored sticker. The restored background
        // must yield the plain file path, not the file URI string written here.
        String sticker = "{\"sticker_class\": \"" + AnimatedSticker.AnimatedStickerBuilder.class.getName() + "\","
                + " \"sticker_path\": \"" + Uri.fromFile(new File(photo)) + "\", \"sticker_animation\": 2,"
                + " \"sticker_zoom\": 1.5, \"sticker_angle\": 30, \"sticker_boundcolor\": -65536,"
                + " \"sticker_animation_speed\": 80, \"sticker_opacity\": 0.5, \"sticker_blendmode\": 1}";
        String background = "{\"background_class\": \"" + StaticImageBackground.class.getName() + "\","
                + " \"background_path\": \"" + Uri.fromFile(new File(photo)) + "\"}";
        // This animate link has no file-key extra. Unlike the bare animate link above, which goes
        // to the photo chooser, it opens the editor because it carries cancel data.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gifsart://animate")).putExtra("cancel-data",
                "{\"sticker_jsonarray\": [" + sticker + "], \"background_array\": [" + background + "]}");

        HookActivity hook = Robolectric.buildActivity(HookActivity.class, link).setup().get();
        Intent editor = shadowOf(hook).getNextStartedActivity();
        assertEquals(GifMakerActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<AnimatedSticker> stickers = editor.getParcelableArrayListExtra("stickers");
        assertEquals(0.5f, stickers.get(0).getOpacity(), 0.001f);
        assertEquals(80, stickers.get(0).getAnimationSpeed());
        ArrayList<GifBackground> backgrounds = editor.getParcelableArrayListExtra("background-images");
        assertEquals(Collections.singletonList(photo), GifBackground.collectPaths(backgrounds));
    }

    @Test
    public void deniedStorageShowsTheGateDialogs() {
        // No permissions are granted in this test. The splash first shows a dialog whose got-it
        // button leads to the storage request, with WRITE_EXTERNAL_STORAGE first in the list.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog gotIt = ShadowDialog.getLatestDialog();
        gotIt.findViewById(R.id.got_it_button).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Denied for good: the settings dialog, whose button opens the app's settings.
        Device.answer(splash, false);
        // No rationale is set at this point, so the denial leads to the settings dialog. The loop
        // skips any other started activities until it reaches the app-details settings intent.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.msg_splash_open_settings), shadowOf(settings).getMessage());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        while (!"android.settings.APPLICATION_DETAILS_SETTINGS".equals(opened.getAction())) {
            opened = shadowOf(splash).getNextStartedActivity();
        }

        // Denied once: "won't work without it", and yes asks again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale now set to show, the same denial counts as a first refusal and the
        // won't-work dialog appears. Pressing yes must record a new request, compared by reference
        // with the one saved before.
        Device.answer(splash, false);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.msg_app_wont_work_without_permission), shadowOf(again).getMessage());
        Object firstRequest = shadowOf(splash).getLastRequestedPermission();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(firstRequest != shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void uncaughtExceptionOpensCrashScreenWithCrashLog() throws Exception {
        // This test starts its own server and points NetService at it, because it does not extend
        // the analytics test base. It clears both again at the end.
        AnalyticsServer server = AnalyticsServer.start(null);
        NetService.setLocalServer(server.getUrl());
        // This JVM outlives each test's Application: start this one as a new process would.
        Thread.setDefaultUncaughtExceptionHandler(null);
        RuntimeEnvironment.getApplication().onCreate();
        // The installed handler is called directly instead of throwing, so the test thread keeps
        // running. Its effect is read from the activity it starts on the application.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("sticker went missing"));
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionReportActivity.class.getName(), crash.getComponent().getClassName());

        // The clock starts before the screen is built, so the 5-second check covers the whole
        // setup. The crash log is then polled every 20 ms until 15 seconds from that same start.
        long start = System.currentTimeMillis();
        ExceptionReportActivity screen = Robolectric.buildActivity(ExceptionReportActivity.class, crash).setup().get();
        // the screen shows at once; the report is sent beside it
        assertTrue(System.currentTimeMillis() - start < 5000);
        while (server.getCrashLogs().isEmpty() && System.currentTimeMillis() - start < 15000) {
            Thread.sleep(20);
        }
        assertTrue(server.getCrashLogs().get(0).toString().contains("sticker went missing"));
        // The send button must start an ACTION_SEND intent whose text holds the exception and a
        // Package line with the app's package id followed by a newline.
        screen.findViewById(R.id.btn_send).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: sticker went missing"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package: com.renlenex.gifsart\n"));
        NetService.setLocalServer(null);
        server.stop();
    }

    /**
     * Creates the data directory if needed and overwrites any earlier file. try-with-resources
     * closes the writer, so the JSON is complete before the splash reads it.
     */
    private void writeHandOff(String json) throws Exception {
        handOff.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(handOff)) {
            out.write(json);
        }
    }
}
