/*
 * Checks that ImageData2 converts a byte-buffer image to a Bitmap and back without changing
 * colours, and that copyAdaptive resizes a one-channel buffer into a larger one.
 */
package com.renlenex.picore.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageData2Test {
    /**
     * Four RGBA pixels for a 2×2 image: opaque red, opaque blue-green, a half-transparent colour
     * and a fully transparent one.
     */
    private static final byte[][] PIXELS = {{(byte) 255, 0, 0, (byte) 255}, {0, (byte) 128, (byte) 255, (byte) 255},
            {(byte) 200, 100, 50, (byte) 128}, {10, 20, 30, 0}};

    @Test
    public void bufferToBitmapAndBackKeepsColours() {
        ImageData2 image = new ImageData2(2, 2, 4, Image.DataType.BUF);
        ByteBuffer buffer = image.getBuffer();
        for (byte[] pixel : PIXELS) buffer.put(pixel);

        Bitmap bitmap = image.getBitmap();
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(0, 128, 255), bitmap.getPixel(1, 0));
        int half = bitmap.getPixel(0, 1);
        assertEquals(128, Color.alpha(half));
        // The half-transparent pixel may differ by up to 2 per channel, which covers rounding in
        // Bitmap's premultiplied storage.
        assertTrue(Math.abs(Color.red(half) - 200) <= 2 && Math.abs(Color.green(half) - 100) <= 2);

        buffer = image.getBuffer();
        // Only the first three pixels are compared. For the fully transparent pixel, only its
        // alpha byte (index 15) is checked.
        for (int i = 0; i < 3; i++) {
            for (int c = 0; c < 4; c++) {
                assertTrue(Math.abs((buffer.get(i * 4 + c) & 0xFF) - (PIXELS[i][c] & 0xFF)) <= 2);
            }
        }
        assertEquals(0, buffer.get(15));
    }

    @Test
    public void bufferCopiesResizeThroughNativeCode() {
        ImageData2 small = new ImageData2(2, 1, 1, Image.DataType.BUF);
        small.getBuffer().put(new byte[]{0, (byte) 200});
        ImageData2 large = new ImageData2(4, 2, 1, Image.DataType.BUF);
        // The 2×1 image, with values 0 and 200, is resized into 4×2. The ends keep 0 and 200, both
        // rows are equal (bytes 1 and 5), and the middle values rise from left to right.
        small.copyAdaptive(large);

        ByteBuffer out = large.getBuffer();
        assertEquals(0, out.get(0));
        assertEquals(200, out.get(3) & 0xFF);
        assertEquals(out.get(1), out.get(5));
        assertTrue((out.get(1) & 0xFF) > 0 && (out.get(2) & 0xFF) > (out.get(1) & 0xFF));
    }
}
