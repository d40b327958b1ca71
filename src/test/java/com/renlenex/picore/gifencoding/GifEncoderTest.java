/*
 * Writes a two-frame 64×64 GIF with GifEncoder, then decodes it with Glide's StandardGifDecoder
 * and compares size, frame count, delays, looping and pixels with the source bitmaps. A second
 * test expects construction to throw when the output's parent directory does not exist.
 */
package com.renlenex.picore.gifencoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import garteto.util.GifBitmapProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A frame of 4096 colours (more than a palette holds) with a transparent band on the right. */
    private static Bitmap frame(int blue) {
        // Opaque pixels get red 4x and green 4y. For example, (10,20) becomes rgb(40, 80, blue).
        // Columns 56–63 are transparent.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                bitmap.setPixel(x, y, x >= 56 ? Color.TRANSPARENT : Color.rgb(x * 4, y * 4, blue));
            }
        }
        return bitmap;
    }

    @Test
    public void gifReadsBackWithSizeFramesDelaysAndColours() throws Exception {
        File file = folder.newFile("out.gif");
        Bitmap[] frames = {frame(0), frame(200)};
        GifEncoder encoder = new GifEncoder(64, 64, 0, true, file.getPath());
        // GIF delays are stored in hundredths of a second and the decoder reports milliseconds, so
        // 5 reads back as 50 and 12 as 120.
        encoder.addFrame(frames[0], 0, 0, 5);
        encoder.addFrame(frames[1], 0, 0, 12);
        encoder.finish();

        // The provider allocates a new bitmap for every request, so decoded frames do not share
        // storage.
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }
        });
        assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(file.toPath())));
        assertEquals(64, decoder.getWidth());
        assertEquals(64, decoder.getHeight());
        assertEquals(2, decoder.getFrameCount());
        assertEquals(50, decoder.getDelay(0));
        assertEquals(120, decoder.getDelay(1));
        assertEquals(GifDecoder.TOTAL_ITERATION_COUNT_FOREVER, decoder.getTotalIterationCount());
        for (Bitmap expected : frames) {
            // advance() must come before getNextFrame(), including for the first frame.
            decoder.advance();
            Bitmap actual = decoder.getNextFrame();
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    int e = expected.getPixel(x, y), a = actual.getPixel(x, y);
                    // Alpha must match exactly. Colour may differ by up to 16 per channel because
                    // the colours are reduced to a palette.
                    assertEquals(Color.alpha(e), Color.alpha(a));
                    if (Color.alpha(e) != 0) {
                        assertTrue(x + "," + y, Math.abs(Color.red(e) - Color.red(a)) <= 16
                                && Math.abs(Color.green(e) - Color.green(a)) <= 16
                                && Math.abs(Color.blue(e) - Color.blue(a)) <= 16);
                    }
                }
            }
        }
    }

    @Test(expected = Exception.class)
    public void encoderFailsWhenFileCannotBeCreated() throws Exception {
        // The "missing" folder is never created, so opening the output file fails in the
        // constructor.
        new GifEncoder(8, 8, 0, true, new File(folder.getRoot(), "missing/out.gif").getPath());
    }
}
