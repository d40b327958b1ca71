/*
 * Runs effects under Robolectric through EffectsContext: each name in EffectFactory's creators map
 * is created and run, three effects are checked at single pixels after their parameters are set, a
 * cancelled token must leave the output unwritten, and Dispersion must dispose its output image
 * when a bitmap of another size arrives.
 */
package com.renlenex.pieffects.effect;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.creation.EffectFactory;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.NumericParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import bolts.CancellationTokenSource;
import bolts.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryEffectsTest {
    private EffectsContext context;

    @Before
    public void setUp() {
        context = new EffectsContext(RuntimeEnvironment.getApplication(), null);
    }

    private static ImageData2 image(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Every source pixel has the same colour, so a pixel read back depends only on the effect
        // and on its row.
        bitmap.eraseColor(color);
        return new ImageData2(bitmap);
    }

    private static Task<ImageData2> run(Effect effect, ImageData2 out, int color, CancellationTokenSource cts) throws InterruptedException {
        // Passes the effect's own parameter list, so values set through getParameter before the
        // call are the ones used.
        Task<ImageData2> task = effect.processImagePair(image(color), out, effect.getParameters(), cts.getToken());
        // waitForCompletion returns false on timeout, which fails the test with the effect's name.
        assertTrue(effect.getName() + " did not finish", task.waitForCompletion(20, TimeUnit.SECONDS));
        return task;
    }

    private static int pixel(Effect effect, int color, int y) throws InterruptedException {
        // The output is a fresh image filled with 0; x 4 is a middle column of the 8 and y picks
        // one of the 6 rows.
        Task<ImageData2> task = run(effect, image(0), color, new CancellationTokenSource());
        assertFalse(String.valueOf(task.getError()), task.isFaulted() || task.isCancelled());
        return task.getResult().getBitmap().getPixel(4, y);
    }

    @Test
    public void everyRegisteredNameIsCreatedFromItsConfigAndRuns() throws Exception {
        // Reads the private static map by reflection, so each registered name is tested without a
        // list kept here.
        Field field = EffectFactory.class.getDeclaredField("creators");
        field.setAccessible(true);
        for (String name : ((Map<String, ?>) field.get(null)).keySet()) {
            Effect effect = context.createEffect(name);
            assertEquals(name, effect.getName());
            Task<ImageData2> task = run(effect, image(0), Color.rgb(90, 120, 150), new CancellationTokenSource());
            assertFalse(name + ": " + task.getError(), task.isFaulted() || task.isCancelled());
        }
    }

    @Test
    public void colorEffectAppliesItsAlgorithmAndAmount() throws Exception {
        Effect brightness = context.createEffect("Brightness");
        ((NumericParameter) brightness.getParameter("amount")).setValue(150);
        // Amount 150 must add 50 to each channel: 100, 120, 140 become 150, 170, 190, with the
        // full alpha Color.rgb sets.
        assertEquals(Color.rgb(150, 170, 190), pixel(brightness, Color.rgb(100, 120, 140), 3));

        Effect saturation = context.createEffect("Saturation");
        ((NumericParameter) saturation.getParameter("amount")).setValue(0);
        int gray = pixel(saturation, Color.rgb(200, 100, 50), 3);
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
    }

    @Test
    public void colorGradientRunsFromColor1AtTheTopToColor2AtTheBottom() throws Exception {
        Effect gradient = context.createEffect("ColorGradient");
        ((ColorParameter) gradient.getParameter("color1")).setValue(Color.RED);
        ((ColorParameter) gradient.getParameter("color2")).setValue(Color.BLUE);
        int top = pixel(gradient, Color.GRAY, 0), bottom = pixel(gradient, Color.GRAY, 5);
        // Only red against blue is compared, at row 0 and row 5, the first and last of the 6 rows.
        assertTrue(Color.red(top) > Color.blue(top) && Color.blue(bottom) > Color.red(bottom));

        ((ColorParameter) gradient.getParameter("color1")).setValue(Color.BLUE);
        ((ColorParameter) gradient.getParameter("color2")).setValue(Color.RED);
        top = pixel(gradient, Color.GRAY, 0);
        // Swapping the two colours must swap the top as well, so their order, not only which
        // colours are set, decides the result.
        assertTrue(Color.blue(top) > Color.red(top));
    }

    @Test
    public void aCancelledTokenStopsTheRunBeforeTheOutputIsWritten() throws Exception {
        CancellationTokenSource cts = new CancellationTokenSource();
        cts.cancel();
        ImageData2 out = image(0);
        Task<ImageData2> task = run(context.createEffect("Brightness"), out, Color.WHITE, cts);
        assertTrue(task.isCancelled());
        // The input is white, so a written pixel would not be 0; 0 means the output kept its fill.
        assertEquals(0, out.getBitmap().getPixel(4, 3));
    }

    @Test
    public void dispersionReleasesItsMaskBufferWhenABitmapOfAnotherSizeArrives() {
        Effect dispersion = context.createEffect("Dispersion");
        ImageData2 first = dispersion.getOutputImage();
        dispersion.onBitmapChanged(Bitmap.createBitmap(8, 6, Bitmap.Config.ALPHA_8));
        // first was read before the new bitmap arrived; the new output must take that bitmap's
        // width of 8.
        assertTrue(first.isDisposed());
        assertEquals(8, dispersion.getOutputImage().getWidth());
    }
}
