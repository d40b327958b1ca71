/*
 * Robolectric checks of the image-choosing screens. PhotoChooserActivity is covered with its
 * MediaStore grid, camera roll and permission gate. BackgroundChooserActivity is covered with its
 * folder filter and the picking or removing of a background. setUp adds two photos, beach under
 * DCIM/Camera and cat under Pictures. Grid contents are read through ImageGridAdapter's item
 * paths, and items are tapped with synthetic touch events so the views' own touch handling runs.
 * Results are checked on the intent each screen starts next, to CutOutActivity or
 * GifMakerActivity.
 */
package com.renlenex.gifsart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.StaticImageBackground;
import com.renlenex.gifsart.ui.activity.BackgroundChooserActivity;
import com.renlenex.gifsart.ui.activity.CutOutActivity;
import com.renlenex.gifsart.ui.activity.GifMakerActivity;
import com.renlenex.gifsart.ui.activity.PhotoChooserActivity;
import com.renlenex.gifsart.ui.view.CameraRollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    private String beach;
    private String cat;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The grid lists these as cat then beach, the reverse of the order they are added here.
        beach = Device.addPhoto("DCIM/Camera", "beach.jpg", Color.CYAN, 1);
        cat = Device.addPhoto("Pictures", "cat.jpg", Color.YELLOW, 2);
    }

    /**
     * Runs the screen through its setup lifecycle with the given intent, which may be null. It
     * then lets Device.idle() run pending work before the test reads any views.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Device.idle();
        return activity;
    }

    /**
     * Sends a down and then, 50 ms later, an up at the centre of the item, in the list's own
     * coordinates. The position must already have a bound view holder, or there is no view to tap.
     */
    private static void tap(RecyclerView list, int position) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Reads each item's path straight from the adapter, in adapter order. Items that have no bound
     * view are included too.
     */
    private static List<String> gridPaths(RecyclerView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            paths.add(((garteto.adapter.ImageGridAdapter) grid.getAdapter()).getItem(i).getPath());
        }
        return paths;
    }

    @Test
    public void gridShowsMediaStoreImagesAndTapOpensCutOut() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoChooserActivity chooser = start(PhotoChooserActivity.class, null);
        // With storage granted, the gate goes on to ask for the camera.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(chooser).getLastRequestedPermission().requestedPermissions));

        // cat is listed before beach, and the first cell's image view already holds a drawable, so
        // binding loads a picture.
        RecyclerView grid = chooser.findViewById(R.id.images_grid);
        assertEquals(Arrays.asList(cat, beach), gridPaths(grid));
        assertNotNull(((ImageView) grid.findViewHolderForAdapterPosition(0).itemView).getDrawable());
        // A photo deleted meanwhile, here the first, drops out when the grid binds it again.
        new File(cat).delete();
        // notifyDataSetChanged rebinds every cell. Binding finds cat's file gone and the grid
        // shrinks to beach alone, which is now at position 0 for the tap.
        grid.getAdapter().notifyDataSetChanged();
        Device.idle();
        assertEquals(Collections.singletonList(beach), gridPaths(grid));
        tap(grid, 0);
        Intent cutOut = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CutOutActivity.class.getName(), cutOut.getComponent().getClassName());
        assertEquals(beach, cutOut.getStringExtra("selected-image"));
    }

    @Test
    public void grantingBothPermissionsAtOnceBuildsGridAndOpensCamera() {
        // No permissions are granted here. One got-it press and one granting answer must be enough
        // both to fill the grid with both photos and to bring the camera roll to state 1.
        PhotoChooserActivity chooser = start(PhotoChooserActivity.class, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.got_it_button).performClick();
        Device.answer(chooser, true);
        Device.idle();
        assertEquals(2, ((RecyclerView) chooser.findViewById(R.id.images_grid)).getAdapter().getItemCount());
        assertEquals(1, ((CameraRollView) chooser.findViewById(R.id.camera_roll)).getRollState());
    }

    @Test
    public void cameraCapturesJpegRetakesFlashesSwapsAndNextOpensCutOut() throws IOException {
        Device.grantAll();
        PhotoChooserActivity chooser = start(PhotoChooserActivity.class, null);
        CameraRollView roll = chooser.findViewById(R.id.camera_roll);
        ImageView flash = chooser.findViewById(R.id.flash_button);
        // One click from the flash button's starting state must show the ic_flash_off drawable.
        flash.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // Each capture's file is read back and checked as a JPEG whose frame top lands on the
        // photo's right side.
        chooser.findViewById(R.id.capture).performClick();
        Device.idle();
        String first = roll.getPicturePath();
        assertEquals("image/jpeg", decodedType(first));
        assertTrue(topOnRight(first));
        // Retake clears the picture path and hides the next button.
        chooser.findViewById(R.id.retake_photo).performClick();
        assertNull(roll.getPicturePath());
        assertEquals(View.GONE, chooser.findViewById(R.id.go_to_next).getVisibility());

        // Swapping opens the front camera. The flash button becomes INVISIBLE rather than GONE, so
        // it keeps its space in the layout.
        chooser.findViewById(R.id.camera_swap).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, flash.getVisibility());
        chooser.findViewById(R.id.capture).performClick();
        Device.idle();
        String photo = roll.getPicturePath();
        assertEquals("image/jpeg", decodedType(photo));
        // The front camera's shot is turned the other way and mirrored, so it matches the back's.
        assertTrue(topOnRight(photo));
        // Next passes the second capture's path as selected-image, not the discarded first shot.
        chooser.findViewById(R.id.go_to_next).performClick();
        Intent cutOut = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CutOutActivity.class.getName(), cutOut.getComponent().getClassName());
        assertEquals(photo, cutOut.getStringExtra("selected-image"));
    }

    private static String decodedType(String path) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the header is read: no bitmap is made, and outMimeType
        // is filled from the encoded format.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outMimeType;
    }

    /** Whether the frame's top (pink) half lands on the right of the saved photo. */
    private static boolean topOnRight(String path) {
        // Samples the middle row 10 pixels in from each edge and needs more red on the right than
        // on the left. The photo must be wider than 20 pixels.
        Bitmap photo = BitmapFactory.decodeFile(path);
        int y = photo.getHeight() / 2;
        return Color.red(photo.getPixel(photo.getWidth() - 10, y)) > Color.red(photo.getPixel(10, y));
    }

    @Test
    public void folderFiltersGrid() {
        Device.grantAll();
        // Opening the folder list from the all-photos arrow and tapping position 2, whose name is
        // Camera, must filter the grid to beach alone and put Camera in the arrow's text.
        BackgroundChooserActivity chooser = start(BackgroundChooserActivity.class, null);
        chooser.findViewById(R.id.all_photos_arrow).performClick();
        Device.idle();
        RecyclerView folders = chooser.findViewById(R.id.image_folders_recyclerview);
        TextView name = folders.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.folder_name);
        assertEquals("Camera", name.getText().toString());
        tap(folders, 2);
        Device.idle();
        assertEquals(Collections.singletonList(beach), gridPaths((RecyclerView) chooser.findViewById(R.id.images_grid)));
        assertEquals("Camera", ((TextView) chooser.findViewById(R.id.all_photos_arrow)).getText().toString());
    }

    @Test
    public void backgroundPickAndRemoveReopenEditor() {
        // The editor already has cat as its background. Tapping grid position 1 picks beach, which
        // must replace cat in the editor intent rather than being added to it.
        Intent intent = new Intent().putExtra("background-images",
                StaticImageBackground.createFromPaths(Collections.singletonList(cat)));
        // opened before storage is granted, the grid is built once the user allows it
        BackgroundChooserActivity chooser = start(BackgroundChooserActivity.class, intent);
        ShadowDialog.getLatestDialog().findViewById(R.id.got_it_button).performClick();
        Device.answer(chooser, true);
        Device.idle();

        tap((RecyclerView) chooser.findViewById(R.id.images_grid), 1);
        Intent editor = shadowOf(chooser).getNextStartedActivity();
        assertEquals(GifMakerActivity.class.getName(), editor.getComponent().getClassName());
        ArrayList<GifBackground> backgrounds = editor.getParcelableArrayListExtra("background-images");
        assertEquals(Collections.singletonList(beach), GifBackground.collectPaths(backgrounds));

        // With a background passed in, the remove option is visible. Removing it must reopen the
        // editor with an empty background list.
        View remove = chooser.findViewById(R.id.remove_background_text);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        editor = shadowOf(chooser).getNextStartedActivity();
        assertTrue(editor.getParcelableArrayListExtra("background-images").isEmpty());
    }
}
