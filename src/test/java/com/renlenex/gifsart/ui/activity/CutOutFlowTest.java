/*
 * Robolectric tests for the two cut-out screens, run on a generated PNG. On the first screen,
 * finger strokes become gestures, undo and redo move the last active gesture, and next passes the
 * image path and the gestures to the refine screen. The refine screen is started straight from an
 * intent with hand-built gestures. Its mask is checked through the view's final bitmap, then
 * changed with the eraser and the brush, and next starts the editor with one sticker and a PNG
 * written to the temp folder. Image loading and saving run off the main thread, so the tests poll
 * with waitFor, which keeps pumping the main looper.
 */
package com.renlenex.gifsart.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.CutOutGesture;
import com.renlenex.gifsart.model.Point;
import com.renlenex.gifsart.ui.view.CutOutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import garteto.util.StoragePaths;

/**
 * Mark the cut-out (CutOutActivity) and refine it (RefineActivity) on a 300x200 photo: a red disc
 * (centre 150,100, radius 50) and a small red disc far away (270,30), on blue.
 */
@RunWith(RobolectricTestRunner.class)
public class CutOutFlowTest {
    private Application app;
    private String imagePath;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The disc of radius 50 at (150,100) fills x 100..200 and y 50..150. The small disc at
        // (270,30) is kept apart from it by blue, so a correct mask includes only the large disc.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawCircle(150, 100, 50, red);
        canvas.drawCircle(270, 30, 15, red);
        // The nanoTime suffix gives each test its own file in the cache folder.
        File file = new File(app.getCacheDir(), "photo-" + System.nanoTime() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        imagePath = file.getAbsolutePath();
    }

    @Test
    public void strokesBecomeGesturesWithUndoRedoAndNextCarriesThemToRefine() throws Exception {
        Intent intent = new Intent(app, CutOutActivity.class).putExtra("selected-image", imagePath);
        final CutOutActivity activity = Robolectric.buildActivity(CutOutActivity.class, intent).setup().get();
        final CutOutView view = (CutOutView) activity.findViewById(R.id.cut_out_view);
        // The view gets its bitmap from background work, so the test waits for it before stroking.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getImageBitmap() != null;
            }
        });
        assertEquals(app.getString(R.string.toast_mark_cutout), ShadowToast.getTextOfLatestToast());
        View next = activity.findViewById(R.id.btn_next);
        // Next stays disabled until at least one gesture exists.
        assertFalse(next.isEnabled());

        // These two strokes cross the view horizontally and vertically through its centre, giving
        // gestures 0 and 1.
        stroke(view, 0.3f, 0.5f, 0.7f, 0.5f);
        stroke(view, 0.5f, 0.3f, 0.5f, 0.7f);
        assertEquals(1, view.getLastActiveGestureIndex());
        assertTrue(next.isEnabled());

        // Undo steps the last active index back from 1 to 0 without removing the gesture, which is
        // why redo becomes available and restores index 1.
        activity.findViewById(R.id.btn_undo).performClick();
        assertEquals(0, view.getLastActiveGestureIndex());
        assertTrue(activity.findViewById(R.id.btn_redo).isEnabled());
        activity.findViewById(R.id.btn_redo).performClick();
        assertEquals(1, view.getLastActiveGestureIndex());

        next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RefineActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(imagePath, started.getStringExtra("selected-image"));
        ArrayList<CutOutGesture> gestures = started.getParcelableArrayListExtra("cutout-gestures");
        assertEquals(2, gestures.size());
        // points are kept normalised to the image: the first stroke runs left to right across it
        Point first = gestures.get(0).getFirstPoint();
        Point last = gestures.get(0).getLastPoint();
        // Normalised points must lie inside 0..1 and increase in x along the first stroke, which
        // ran from 0.3 to 0.7 of the width.
        assertTrue(first.getX() > 0 && last.getX() < 1 && first.getX() < last.getX());
    }

    @Test
    public void markerPreviewKeepsItsSizeFromTouchDownToDrag() throws Exception {
        Intent intent = new Intent(app, CutOutActivity.class).putExtra("selected-image", imagePath);
        CutOutActivity activity = Robolectric.buildActivity(CutOutActivity.class, intent).setup().get();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.marker_size_seekbar);
        View preview = activity.findViewById(R.id.marker_preview);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        // Starting a touch fixes the preview width. A progress change during the same drag must
        // not resize it.
        listener.onStartTrackingTouch(seekBar);
        int atTouchDown = preview.getLayoutParams().width;
        listener.onProgressChanged(seekBar, seekBar.getProgress(), true);
        assertEquals(atTouchDown, preview.getLayoutParams().width);
    }

    @Test
    public void refineMasksTheObjectBrushAndEraserChangeItAndNextOpensTheEditor() throws Exception {
        // the user rings the disc with a 20 px marker (image pixels)
        RefineActivity activity = startRefine(arc(0, 36));
        CutOutView view = (CutOutView) activity.findViewById(R.id.cut_out_view);

        // the mask follows the disc: not the 10 px of blue under the outer half of the stroke,
        // nor the far disc
        Bitmap cutOut = finalBitmap(view);
        // The crop should match the disc's 100 px diameter within 4 px, so neither the blue under
        // the stroke nor the far disc is included.
        assertTrue(cutOut.getWidth() + "x" + cutOut.getHeight(),
                Math.abs(cutOut.getWidth() - 100) <= 4 && Math.abs(cutOut.getHeight() - 100) <= 4);
        assertEquals(Color.RED, cutOut.getPixel(cutOut.getWidth() / 2, cutOut.getHeight() / 2));
        // A corner of the crop lies outside the circle, so it must be fully transparent.
        assertEquals(0, Color.alpha(cutOut.getPixel(2, 2)));

        // the eraser across the middle clears the centre; the brush along the same line fills it
        // and adds the blue on either side
        activity.findViewById(R.id.eraser).performClick();
        // The stroke runs across the full width at mid-height. With the eraser selected, the
        // crop's centre becomes transparent.
        stroke(view, 0f, 0.5f, 1f, 0.5f);
        assertEquals(0, Color.alpha(finalBitmap(view).getPixel(cutOut.getWidth() / 2, cutOut.getHeight() / 2)));
        activity.findViewById(R.id.brush).performClick();
        stroke(view, 0f, 0.5f, 1f, 0.5f);
        Bitmap sticker = finalBitmap(view);
        // The brush line goes past the disc on both sides, so the sticker must grow by more than
        // 20 px over the crop and its centre must be opaque again.
        assertTrue(sticker.getWidth() > cutOut.getWidth() + 20);
        assertEquals(255, Color.alpha(sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2)));

        // Saving runs in the background, so the test waits until an activity has been queued
        // before taking it.
        activity.findViewById(R.id.btn_next).performClick();
        final Activity refine = activity;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(refine).peekNextStartedActivity() != null;
            }
        });
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifMakerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getParcelableArrayListExtra("stickers").size());
        File png = null;
        // The sticker PNG is found by scanning the temp folder for a .png file. Its size must
        // match the last final bitmap.
        for (File f : new File(StoragePaths.tempDir).listFiles()) {
            if (f.getName().endsWith(".png")) {
                png = f;
            }
        }
        Bitmap saved = BitmapFactory.decodeFile(png.getAbsolutePath());
        assertEquals(sticker.getWidth(), saved.getWidth());
        assertEquals(sticker.getHeight(), saved.getHeight());
    }

    @Test
    public void twoArcsWithGapsAreJoinedIntoOneLoopThatTheRefineFills() throws Exception {
        // The arcs cover 20°–160° and 200°–340°, leaving 40° gaps around 180° and 0°. The refine
        // step must still close them into one loop around the disc.
        RefineActivity activity = startRefine(arc(2, 16), arc(20, 34));
        Bitmap cutOut = finalBitmap((CutOutView) activity.findViewById(R.id.cut_out_view));
        assertTrue(cutOut.getWidth() + "x" + cutOut.getHeight(),
                Math.abs(cutOut.getWidth() - 100) <= 4 && Math.abs(cutOut.getHeight() - 100) <= 4);
        assertEquals(Color.RED, cutOut.getPixel(cutOut.getWidth() / 2, cutOut.getHeight() / 2));
    }

    @Test
    public void emptyCutOutShowsTheToast() throws Exception {
        // With no gestures, the view has no final bitmap, and next must show the mark-cut-out
        // toast without starting anything.
        RefineActivity activity = startRefine();
        CutOutView view = (CutOutView) activity.findViewById(R.id.cut_out_view);
        assertNull(finalBitmap(view));
        // Clearing the toasts means the wait below only passes on a toast caused by the click.
        ShadowToast.reset();

        activity.findViewById(R.id.btn_next).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.toast_mark_cutout), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A 20 px stroke along the disc's edge, from step to step of 10 degrees. */
    private static CutOutGesture arc(int from, int to) {
        // The 20 is the marker width the test describes. The points follow the large disc's edge.
        CutOutGesture gesture = new CutOutGesture(20, false);
        for (int i = from; i <= to; i++) {
            // Each step i is i·10° in radians.
            double a = i * Math.PI / 18;
            // Coordinates are divided by the photo size to normalise them. For example, i = 0
            // gives (200,100) → (0.667, 0.5), and i = 9 gives (150,150) → (0.5, 0.75).
            gesture.addPoint(new Point((float) (150 + 50 * Math.cos(a)) / 300f,
                    (float) (100 + 50 * Math.sin(a)) / 200f), 1);
        }
        return gesture;
    }

    private RefineActivity startRefine(CutOutGesture... gestures) throws Exception {
        ArrayList<CutOutGesture> list = new ArrayList<>();
        for (CutOutGesture g : gestures) {
            list.add(g);
        }
        Intent intent = new Intent(app, RefineActivity.class)
                .putExtra("selected-image", imagePath)
                .putParcelableArrayListExtra("cutout-gestures", list);
        RefineActivity activity = Robolectric.buildActivity(RefineActivity.class, intent).setup().get();
        final CutOutView view = (CutOutView) activity.findViewById(R.id.cut_out_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The refine screen counts as ready once its image is loaded and the latest dialog
                // has closed.
                return view.getImageBitmap() != null && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return activity;
    }

    /** The view draws a frame, as the screen would, and hands back what next would save. */
    private static Bitmap finalBitmap(CutOutView view) {
        // A frame is drawn into a throwaway bitmap of the view's size before getFinalBitmap is
        // read.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view.getFinalBitmap();
    }

    /** A one-finger stroke between two points given as fractions of the view's size. */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        // All events share the down time t, and each event time is 1 ms after the last, so the
        // stream forms one gesture.
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth(), h = view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 20; i++) {
            float f = i / 20f;
            // There are 20 moves along the line. With a 1000 px wide view and x from 0.3 to 0.7,
            // move 10 is at 0.3 + 0.4·0.5 = 0.5, which is 500 px.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    (x0 + (x1 - x0) * f) * w, (y0 + (y1 - y0) * f) * h, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 21, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }

    /** Runs the main looper until the work on the background executors has delivered. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition has 20 seconds to become true, or the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks that background work posted to the main looper, and the short
            // sleep lets that work progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle runs anything posted in the same pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
