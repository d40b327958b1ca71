/*
 * Exercises the editor activity under Robolectric. Each test builds the editor from an intent
 * holding stickers and optional background images, waits for loading, then drives it with touch
 * events, view clicks and seek bars. It then checks the sticker's JSON state, the rendered pixels
 * or the exported GIF. Images load and frames play on background threads, so every wait goes
 * through waitUntil, which alternates main-looper time with real sleeps under a 20 s limit.
 * Controllers created through start are kept in a static list and paused after each test, and
 * permissions are granted before each test.
 */
package com.renlenex.gifsart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.gifmaker.AnimatedSticker;
import com.renlenex.gifsart.model.gifmaker.BlendingMode;
import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.GifSticker;
import com.renlenex.gifsart.model.gifmaker.StaticImageBackground;
import com.renlenex.gifsart.model.gifmaker.Sticker;
import com.renlenex.gifsart.shadows.ShadowBitmapSurfaceView;
import com.renlenex.gifsart.stickeranimation.StickerAnimation;
import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory;
import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;
import com.renlenex.gifsart.ui.activity.GifMakerActivity;
import com.renlenex.gifsart.ui.activity.ShareActivity;
import com.renlenex.gifsart.ui.view.BlendingModesScrollView;
import com.renlenex.gifsart.ui.view.GifEditorView;
import com.renlenex.picore.gifencoding.GifEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import garteto.util.BitmapLoader;
import garteto.util.GifExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The editor (GifMakerActivity): stickers by touch, the animations, speed/opacity/blend, export. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Aliases for the framework colours; animatedSticker paints its left half RED and its right
     * half BLUE.
     */
    private static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN;

    /**
     * Shared by start and pauseEditors; it is static because the helpers that fill it are static.
     */
    private static final List<ActivityController<GifMakerActivity>> started = new ArrayList<>();

    @After
    public void pauseEditors() {
        // Paused editors stop their stickers' frame loops.
        for (ActivityController<GifMakerActivity> controller : started) controller.pause();
        // Cleared so the next test pauses only its own editors.
        started.clear();
    }

    @Before
    public void grant() {
        // Granted up front so no editor stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void refinedStickerMovesScalesAndRotatesByTouch() throws Exception {
        GifMakerActivity activity = startEditor(animatedSticker(), null);
        GifEditorView editor = activity.findViewById(R.id.gif_editor);
        final Sticker sticker = editor.getCurrentSticker();
        waitUntil(() -> sticker.toJson().has("sticker_origin"));   // drawn once on the surface
        PointF o = origin(sticker);

        // A one-finger drag from the origin by (30, 20); the origin must move by the same amount,
        // within half a pixel.
        touch(editor, MotionEvent.ACTION_DOWN, o.x, o.y);
        touch(editor, MotionEvent.ACTION_MOVE, o.x + 30, o.y + 20);
        touch(editor, MotionEvent.ACTION_UP, o.x + 30, o.y + 20);
        PointF moved = origin(sticker);
        assertEquals(o.x + 30, moved.x, 0.5f);
        assertEquals(o.y + 20, moved.y, 0.5f);

        // Two fingers 40 px apart; the second moves to 80 px away at 30 degrees: twice the size, turned.
        float x0 = moved.x - 20, y0 = moved.y;
        touch(editor, MotionEvent.ACTION_DOWN, x0, y0);
        // ACTION_POINTER_DOWN is 5 and ACTION_POINTER_INDEX_SHIFT is 8, so this sends 0x105: a
        // second finger, at index 1, going down.
        touch(editor, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x0 + 40, y0);
        // 80·cos 30° ≈ 69.28 and 80·sin 30° = 40, so the second finger ends 80 px from the first
        // at π/6 ≈ 0.524 rad. It started 40 px away at angle 0, so zoom 2.0 and angle π/6 are
        // expected.
        touch(editor, MotionEvent.ACTION_MOVE, x0, y0, x0 + 80 * (float) Math.cos(Math.PI / 6), y0 + 80 * (float) Math.sin(Math.PI / 6));
        JSONObject json = sticker.toJson();
        assertEquals(2.0, json.getDouble("sticker_zoom"), 0.01);
        assertEquals(Math.PI / 6, json.getDouble("sticker_angle"), 0.01);
        touch(editor, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x0, y0 + 40);
        touch(editor, MotionEvent.ACTION_UP, x0, y0);

        // The first finger slides off the editor's edge while the second drags the sticker.
        PointF c = origin(sticker);
        touch(editor, MotionEvent.ACTION_DOWN, 1, 1);
        touch(editor, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 1, c.x, c.y);
        // Pointer 0 is at x = -10, outside the view, while pointer 1 moves 10 px right; the
        // sticker is expected to follow pointer 1.
        touch(editor, MotionEvent.ACTION_MOVE, -10, 1, c.x + 10, c.y);
        assertEquals(c.x + 10, origin(sticker).x, 0.5f);
    }

    @Test
    public void eachCanvasAnimationPlaysFramesThatDifferOverTime() throws Exception {
        // These seven types are checked through the editor's surface; the four in the next test go
        // through loadFrames instead.
        AnimationType[] canvasTypes = {AnimationType.DANCE, AnimationType.SPIN, AnimationType.TADAAM,
                AnimationType.SHAKE, AnimationType.SLIDE_UP, AnimationType.SLIDE_RIGHT, AnimationType.SLIDE_DOWN};
        for (AnimationType type : canvasTypes) {
            // A sticker restored from cancel-data with this animation.
            animatedSticker();
            // sticker_animation takes the enum ordinal, and sticker_class names the builder class
            // that fromJson is given.
            JSONObject json = new JSONObject().put("sticker_zoom", 1).put("sticker_angle", 0)
                    .put("sticker_boundcolor", RED).put("sticker_animation_speed", 50).put("sticker_opacity", 1)
                    .put("sticker_blendmode", 0).put("sticker_animation", type.ordinal())
                    .put("sticker_path", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "sticker.png")))
                    .put("sticker_class", AnimatedSticker.AnimatedStickerBuilder.class.getName());
            GifMakerActivity activity = startEditor(Sticker.fromJson(json).build(), null);
            GifEditorView editor = activity.findViewById(R.id.gif_editor);
            // Checks that fromJson restored the type from its ordinal.
            assertEquals(type, ((AnimatedSticker) editor.getCurrentSticker()).getAnimation().getType());
            // The custom shadow of the editor's surface keeps the last frame drawn to it.
            ShadowBitmapSurfaceView surface = Shadow.extract(editor);
            Thread.sleep(100);
            Set<String> shown = new HashSet<>();
            waitUntil(() -> {
                // Each poll adds a hash of the latest frame; two distinct hashes mean the picture
                // changed over time.
                shown.add(pixels(surface.getLastFrame()));
                return shown.size() >= 2;
            });
            // Finished here; the controller is still paused after the test along with the others.
            activity.finish();
        }
        // TADAAM picked from the list: its reveal uncovers the sticker's corners by the end of the loop.
        GifMakerActivity activity = startEditor(animatedSticker(), null);
        GifEditorView editor = activity.findViewById(R.id.gif_editor);
        RecyclerView list = activity.findViewById(R.id.animations_list);
        // Waits until the row is bound; the row is looked up at the enum ordinal used as adapter
        // position.
        waitUntil(() -> list.findViewHolderForAdapterPosition(AnimationType.TADAAM.ordinal()) != null);
        list.findViewHolderForAdapterPosition(AnimationType.TADAAM.ordinal()).itemView.performClick();
        assertEquals(AnimationType.TADAAM, ((AnimatedSticker) editor.getCurrentSticker()).getAnimation().getType());
        waitUntil(() -> editor.getCurrentSticker().toJson().has("sticker_origin"));
        PointF o = origin(editor.getCurrentSticker());
        // t = 1999 is the last millisecond of a 2000 ms loop. 58 and 43 are 2 px short of half of
        // the 120×90 sticker. Taking the origin as the sticker's centre at zoom 1, this pixel lies
        // just inside the top-left corner, in the red half.
        assertEquals(RED, render(editor, 1999).getPixel((int) o.x - 58, (int) o.y - 43));
    }

    @Test
    public void eachEngineAnimationLoadsItsFramesThroughTheEffectsEngine() throws Exception {
        Bitmap sticker = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (AnimationType type : new AnimationType[]{AnimationType.RAIN, AnimationType.FLOW,
                AnimationType.GLARE, AnimationType.DISTORT}) {
            StickerAnimation animation = StickerAnimationFactory.createAnimation(type);
            // hasFrames is polled before frameAt is read; each frame is expected to keep the
            // sticker's 40 px width.
            animation.loadFrames(RuntimeEnvironment.getApplication(), sticker);
            waitUntil(animation::hasFrames);
            assertEquals(40, animation.frameAt(1).getWidth());
        }
    }

    @Test
    public void speedOpacityAndBlendChangeTheRenderedFrame() throws Exception {
        GifMakerActivity activity = startEditor(animatedSticker(), background(GREEN));
        GifEditorView editor = activity.findViewById(R.id.gif_editor);
        Sticker sticker = editor.getCurrentSticker();
        waitUntil(() -> sticker.toJson().has("sticker_origin"));

        // All three comparisons render at the same t = 500, so only the changed setting can alter
        // the pixels.
        String before = pixels(render(editor, 500));
        ((SeekBar) activity.findViewById(R.id.animation_speed_seekbar)).setProgress(100);
        String faster = pixels(render(editor, 500));
        assertNotEquals(before, faster);

        activity.findViewById(R.id.radio_opacity).performClick();
        ((SeekBar) activity.findViewById(R.id.opacity_seekbar)).setProgress(45);
        // Progress 45 is expected to yield an opacity of 0.5.
        assertEquals(0.5f, sticker.getOpacity(), 0.001f);
        String halfOpaque = pixels(render(editor, 500));
        assertNotEquals(faster, halfOpaque);

        activity.findViewById(R.id.radio_blending_mode).performClick();
        BlendingModesScrollView blend = activity.findViewById(R.id.blend_scroll_view);
        // The blend buttons are tagged with their BlendingMode values.
        blend.findViewWithTag(BlendingMode.MULTIPLY).performClick();
        assertEquals(BlendingMode.MULTIPLY, sticker.getBlendingMode());
        assertNotEquals(halfOpaque, pixels(render(editor, 500)));
    }

    @Test
    public void aStickerThatFailsAfterAnotherLoadsClosesTheLoadingDialog() throws Exception {
        ArrayList<Sticker> stickers = new ArrayList<>();
        stickers.add(animatedSticker());
        // The first sticker's preview is cached, so it loads at once and the other fails after it.
        BitmapLoader.loadScaledBitmap(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "sticker.png")), 500, 500);
        stickers.add(new AnimatedSticker.AnimatedStickerBuilder().setImageUri(Uri.fromFile(new File("/missing.png"))).build());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class)
                .putParcelableArrayListExtra("stickers", stickers);
        GifMakerActivity activity = start(Robolectric.buildActivity(GifMakerActivity.class, intent));
        GifEditorView editor = activity.findViewById(R.id.gif_editor);
        // Passes once the one good sticker is in the editor and the loading dialog is gone; the
        // failing sticker must not leave the dialog up or finish the activity.
        waitUntil(() -> editor.getStickers().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void moreStickersThanLoaderThreadsAllLoad() throws Exception {
        animatedSticker();
        // A file of its own, so no earlier test has its preview cached.
        File file = new File(Environment.getExternalStorageDirectory(), "many.png");
        Files.copy(new File(Environment.getExternalStorageDirectory(), "sticker.png").toPath(), file.toPath());
        ArrayList<Sticker> stickers = new ArrayList<>();
        // For example, 4 × 8 + 1 = 33 stickers on eight processors, all sharing one file.
        int count = 4 * Runtime.getRuntime().availableProcessors() + 1;
        for (int i = 0; i < count; i++) {
            stickers.add(new AnimatedSticker.AnimatedStickerBuilder().setImageUri(Uri.fromFile(file)).build());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class)
                .putParcelableArrayListExtra("stickers", stickers);
        GifMakerActivity activity = start(Robolectric.buildActivity(GifMakerActivity.class, intent));
        GifEditorView editor = activity.findViewById(R.id.gif_editor);
        // Once the loading dialog is no longer showing, all count stickers must be in the editor.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(count, editor.getStickers().size());
    }

    @Test
    public void aFailedExportIsReportedAndProgressReachesTheEnd() throws Exception {
        GifEditorView editor = startEditor(animatedSticker(), null).findViewById(R.id.gif_editor);
        List<String> reports = new ArrayList<>();
        GifExporter.ExportListener listener = new GifExporter.ExportListener() {
            public void onFailure() { reports.add("failure"); }
            public void onSuccess(String path) { reports.add("success"); }
            public void onProgress(int frame, int count) { reports.add(frame + "/" + count); }
        };
        // The exporter is sized to the editor and given its stickers directly, without going
        // through the activity.
        GifExporter exporter = new GifExporter(editor.getWidth(), editor.getHeight());
        exporter.setStickers(editor.getStickers());
        // The path is in a directory that does not exist, so the write fails and onFailure must be
        // reported.
        exporter.exportGif("/missing/dir/out.gif", listener);
        waitUntil(() -> reports.contains("failure"));
        assertFalse(reports.contains("success"));

        exporter.exportGif(new File(Environment.getExternalStorageDirectory(), "out.gif").getPath(), listener);
        waitUntil(() -> reports.contains("success"));
        // The final progress report is expected just before success: 40 of 40 frames, 2000 ms at
        // 50 ms each.
        assertEquals("40/40", reports.get(reports.size() - 2));
    }

    @Test
    public void exportWritesTheGifAndOpensTheShareScreen() throws Exception {
        // Runs once without a background and once over a plain green one.
        for (StaticImageBackground background : new StaticImageBackground[]{null, background(GREEN)}) {
            GifMakerActivity activity = startEditor(animatedSticker(), background);
            activity.findViewById(R.id.btn_next_to_share).performClick();
            // After the Next click, the first started intent must target the share screen and
            // carry the GIF's path.
            Intent share = waitForStarted(activity);
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());

            StandardGifDecoder gif = decode(share.getStringExtra("output-file-path"));
            assertEquals(2000 / 50, gif.getFrameCount());
            // StandardGifDecoder starts before the first frame; advance moves to frame 0 before
            // getNextFrame decodes it.
            gif.advance();
            Bitmap frame = gif.getNextFrame();
            // The sticker (red left half) is in the middle; the background shows at the edge.
            assertClose(RED, frame.getPixel(frame.getWidth() / 2 - 10, frame.getHeight() / 2));
            if (background != null) {
                // (2, 2) sits at the top-left edge, outside the sticker.
                assertClose(GREEN, frame.getPixel(2, 2));
            }
        }
    }

    @Test
    public void replyToOkSendsTheFileAndCancelDataToTheCaller() throws Exception {
        Intent intent = editorIntent(animatedSticker(), null)
                .putExtra("reply-to-ok", "caller://done").putExtra("reply-to-cancel", "caller://cancel");
        GifMakerActivity activity = start(intent);
        activity.findViewById(R.id.btn_next_to_share).performClick();
        Intent reply = waitForStarted(activity);
        assertEquals(Intent.ACTION_VIEW, reply.getAction());
        assertEquals("caller://done", reply.getDataString());
        assertTrue(new File(reply.getStringExtra("file-key")).length() > 0);
        JSONObject cancelData = new JSONObject(reply.getStringExtra("cancel-data"));
        JSONObject stickerJson = cancelData.getJSONArray("sticker_jsonarray").getJSONObject(0);
        // A sticker built with no animation set is expected to be saved with DANCE.
        assertEquals(AnimationType.DANCE.ordinal(), stickerJson.getInt("sticker_animation"));
        assertNotNull(Sticker.fromJson(stickerJson).build());
        assertTrue(activity.isFinishing());

        // Going back instead opens the caller's cancel link as a deep link.
        GifMakerActivity again = start(intent);
        // The same intent builds a fresh editor; only the back press differs.
        again.onBackPressed();
        Intent back = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals("caller://cancel", back.getDataString());
    }

    @Test
    public void gifStickerFramesPlayInTheEditorAndReachTheExport() throws Exception {
        String path = new File(Environment.getExternalStorageDirectory(), "three.gif").getPath();
        GifEncoder encoder = new GifEncoder(60, 40, 0, true, path);
        // Three solid 60×40 frames, red, green and blue, so the centre pixel tells them apart.
        for (int color : new int[]{RED, GREEN, BLUE}) {
            Bitmap frame = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            encoder.addFrame(frame, 0, 0, 10);
        }
        encoder.finish();
        Sticker sticker = new GifSticker.GifStickerBuilder().setImageUri(Uri.fromFile(new File(path))).build();
        GifMakerActivity activity = startEditor(sticker, null);
        GifEditorView editor = activity.findViewById(R.id.gif_editor);
        ShadowBitmapSurfaceView surface = Shadow.extract(editor);

        Set<Integer> shown = new HashSet<>();
        // Polls the surface until its centre pixel has shown all three colours.
        waitUntil(() -> {
            Bitmap frame = surface.getLastFrame();
            if (frame != null) {
                shown.add(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
            }
            return shown.size() >= 3;
        });

        activity.findViewById(R.id.btn_next_to_share).performClick();
        StandardGifDecoder gif = decode(waitForStarted(activity).getStringExtra("output-file-path"));
        Set<Integer> exported = new HashSet<>();
        for (int i = 0; i < gif.getFrameCount(); i++) {
            gif.advance();
            Bitmap frame = gif.getNextFrame();
            // The mask keeps alpha and the top two bits of each channel, so small palette drift
            // merges: 0xFFFE0000 and 0xFFF00000 both become 0xFFC00000.
            exported.add(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xFFC0C0C0);
        }
        assertEquals(3, exported.size());
    }

    // ---- helpers ----

    static Sticker animatedSticker() throws Exception {
        // Writes a 120×90 PNG to sticker.png, red for x below 60 and blue from 60 on, overwriting
        // any earlier file; each call returns a new sticker on that file.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(RED);
        for (int y = 0; y < 90; y++) for (int x = 60; x < 120; x++) bitmap.setPixel(x, y, BLUE);
        File file = new File(Environment.getExternalStorageDirectory(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new AnimatedSticker.AnimatedStickerBuilder().setImageUri(Uri.fromFile(file)).build();
    }

    static StaticImageBackground background(int color) throws Exception {
        // A 200×150 PNG of one colour in background.png, replaced on each call.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(Environment.getExternalStorageDirectory(), "background.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new StaticImageBackground(Uri.fromFile(file));
    }

    static Intent editorIntent(Sticker sticker, GifBackground background) {
        ArrayList<Sticker> stickers = new ArrayList<>();
        stickers.add(sticker);
        ArrayList<GifBackground> backgrounds = new ArrayList<>();
        // The background list is always put, empty when there is none, because start iterates it
        // to see whether backgrounds are expected.
        if (background != null) backgrounds.add(background);
        return new Intent(RuntimeEnvironment.getApplication(), GifMakerActivity.class)
                .putParcelableArrayListExtra("stickers", stickers)
                .putParcelableArrayListExtra("background-images", backgrounds);
    }

    static GifMakerActivity startEditor(Sticker sticker, GifBackground background) throws Exception {
        return start(editorIntent(sticker, background));
    }

    static GifMakerActivity start(Intent intent) throws Exception {
        GifMakerActivity activity = start(Robolectric.buildActivity(GifMakerActivity.class, intent));
        GifEditorView editor = activity.findViewById(R.id.gif_editor);
        // Ready means a current sticker that reports ready with at least one frame; when the
        // intent listed backgrounds, the editor must have them too.
        waitUntil(() -> {
            Sticker s = editor.getCurrentSticker();
            return s != null && s.isReady() && s.getFrameCount() > 0
                    && (editor.hasBackgrounds() || !intent.getParcelableArrayListExtra("background-images").iterator().hasNext());
        });
        return activity;
    }

    static GifMakerActivity start(ActivityController<GifMakerActivity> controller) {
        // Recorded so that pauseEditors pauses it after the test; setup takes the activity through
        // create, start and resume.
        started.add(controller);
        return controller.setup().get();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each failed poll advances the main looper 20 ms and sleeps 20 ms of real time; after 20
        // s the assert fails with "timed out". A condition that is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static Intent waitForStarted(GifMakerActivity activity) throws Exception {
        // A one-slot array, because the lambda can only capture effectively final locals; the
        // intent is taken off the queue as it is read.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static PointF origin(Sticker sticker) throws Exception {
        // getJSONObject throws if sticker_origin is absent, so tests wait for that key before
        // calling this.
        JSONObject o = sticker.toJson().getJSONObject("sticker_origin");
        return new PointF((float) o.getDouble("x"), (float) o.getDouble("y"));
    }

    /** The editor's components drawn at time t over grey, as the editor's surface draws them. */
    static Bitmap render(GifEditorView editor, int t) {
        Bitmap bitmap = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        // Backgrounds are drawn first, then stickers, so the stickers land on top.
        for (GifBackground background : editor.getBackgrounds()) background.draw(canvas, t);
        for (Sticker sticker : editor.getStickers()) sticker.drawWithHandles(canvas, t, false);
        return bitmap;
    }

    static String pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A hex hash of all pixels; equal frames give equal strings, so tests compare frames by
        // these strings.
        return Integer.toHexString(java.util.Arrays.hashCode(pixels));
    }

    static void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, one per pointer, and pointer ids run 0, 1, … in that order; two
        // values give a one-finger event.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all 0; x and y
        // precision are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static StandardGifDecoder decode(String path) throws Exception {
        // The provider allocates fresh arrays and bitmaps, and its release methods keep nothing.
        StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
            public Bitmap obtain(int w, int h, Bitmap.Config c) { return Bitmap.createBitmap(w, h, c); }
            public void release(Bitmap b) { }
            public byte[] obtainByteArray(int n) { return new byte[n]; }
            public void release(byte[] b) { }
            public int[] obtainIntArray(int n) { return new int[n]; }
            public void release(int[] a) { }
        });
        // read must report STATUS_OK, so a truncated or unreadable file fails here.
        assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(new File(path).toPath())));
        return decoder;
    }

    static void assertClose(int expected, int actual) {
        // Each RGB channel may differ by at most 39; alpha is not compared, and the failure
        // message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
