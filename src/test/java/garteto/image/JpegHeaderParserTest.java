/*
 * Builds JPEGs from Bitmap.compress with a hand-made EXIF APP1 segment, in big- and little-endian
 * byte order, and checks that JpegHeaderParser reads the orientation value from the stream, maps
 * tags 6 and 8 to 90 and 270 degrees, and gives 0 for compress output with no EXIF.
 */
package garteto.image;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JpegHeaderParserTest {
    /** A JPEG from Bitmap.compress with an EXIF segment (one IFD entry: orientation) after SOI. */
    private static byte[] jpeg(boolean littleEndian, int orientation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] plain = out.toByteArray();
        byte[] tiff = littleEndian
                ? new byte[]{'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 1, 3, 0, 1, 0, 0, 0, (byte) orientation, 0, 0, 0, 0, 0, 0, 0}
                : new byte[]{'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(plain, 0, 2);
        // The APP1 length counts its own 2 bytes, the 6-byte Exif header and the TIFF block: 2 + 6
        // + 26 = 34.
        int length = 2 + 6 + tiff.length;
        // The length is written high byte first; each byte cast keeps only the low 8 bits, so 34
        // gives 0 and then 34.
        jpeg.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0}, 0, 10);
        jpeg.write(tiff, 0, tiff.length);
        // Copying plain from offset 2 puts the encoder's own segments and image data after the new
        // one.
        jpeg.write(plain, 2, plain.length - 2);
        return jpeg.toByteArray();
    }

    @Test
    public void readsOrientationFromJpegHeader() {
        assertEquals(6, JpegHeaderParser.getOrientation(new ByteArrayInputStream(jpeg(false, 6))));
        assertEquals(8, JpegHeaderParser.getOrientation(new ByteArrayInputStream(jpeg(true, 8))));
        assertEquals(90, JpegHeaderParser.getOrientationForTag(6));
        assertEquals(270, JpegHeaderParser.getOrientationForTag(8));
    }

    @Test
    public void jpegWithoutExifHasNoOrientation() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        assertEquals(0, JpegHeaderParser.getOrientation(new ByteArrayInputStream(out.toByteArray())));
    }
}
