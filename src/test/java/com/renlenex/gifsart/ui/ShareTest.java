/*
 * Robolectric tests for the share screen. Each test launches it on its own copy of an asset GIF,
 * then presses its buttons or calls its click handlers and checks the files and the started
 * intents. The launch intent carries the copy's path and an empty extras bundle. Started
 * activities are read back through the Robolectric shadow in the order they were started. One test
 * covers saving, media scanning, clean-up on done and the return to the photo chooser; the other
 * covers the share chooser and the open-in deep link.
 */
package com.renlenex.gifsart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.ui.activity.PhotoChooserActivity;
import com.renlenex.gifsart.ui.activity.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import garteto.util.FileUtils;
import garteto.util.StoragePaths;

/** The share screen: preview, save to the gallery, share, open in, done. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File gif;
    private ShareActivity activity;

    @Before
    public void startShareScreen() throws Exception {
        // Permissions are granted before the activity is built, so its startup already has storage
        // and camera access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        gif = FileUtils.newTimestampedFile(app, ".gif");
        // The asset is copied into a new timestamped file, so each test starts from its own GIF.
        // REPLACE_EXISTING lets the copy succeed even if a file already exists at that path.
        try (InputStream in = app.getAssets().open("animation_gifs/flipflop.gif")) {
            Files.copy(in, gif.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(app, ShareActivity.class)
                .putExtra("output-file-path", gif.getPath())
                .putExtra("renlenex-extras", new Bundle());
        // setup() runs the activity through its lifecycle up to a visible, resumed screen before
        // any test code runs.
        activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    @Test
    public void saveMovesTheGifToTheGalleryAndDoneClearsTempFiles() {
        assertNotNull(((ImageView) activity.findViewById(R.id.share_screen_preview)).getDrawable());
        // This second timestamped file is created only so the done button can be shown to delete
        // it as well.
        File other = FileUtils.newTimestampedFile(app, "photo.png");

        // saveToGallery is called directly and returns the saved path. The test expects the file
        // in StoragePaths.gifsDir, non-empty, the original temporary GIF gone, and the new path
        // passed to the media scanner.
        File saved = new File(activity.saveToGallery(activity.findViewById(R.id.btn_done)));
        assertEquals(new File(StoragePaths.gifsDir), saved.getParentFile());
        assertTrue(saved.length() > 0);
        assertFalse(gif.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

        activity.findViewById(R.id.btn_done).performClick();
        assertFalse(other.exists());
        // Done removes temporary files but must leave the gallery copy in place.
        assertTrue(saved.exists());
        assertEquals(PhotoChooserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareAndOpenInSendTheSavedGif() {
        // The handlers ignore their view argument here, so null is passed.
        activity.clickShareToOther(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        File saved = new File(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring("file://".length()));
        assertTrue(saved.exists());

        activity.clickShareToRenlenex(null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("renlenex://share", open.getDataString());
        // Open-in must pass the same saved file as share, under the "file-key" extra.
        assertEquals(saved.getAbsolutePath(), open.getStringExtra("file-key"));
    }
}
