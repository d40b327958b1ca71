/*
 * Static helpers that size bitmap memory and read image dimensions from a stream without decoding
 * any pixels. decodeDimensions borrows a 16384-byte scratch buffer from a shared pool of up to 12
 * buffers, passes it to BitmapFactory as temporary storage and returns it once decoding ends.
 */
package garteto.image;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.Pools;
import android.util.Pair;

import com.facebook.common.internal.Preconditions;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public final class BitmapUtil {
    /**
     * Shared across threads; acquire returns null when the pool is empty, so callers allocate a
     * new buffer rather than wait.
     */
    private static final Pools.SynchronizedPool<ByteBuffer> bufferPool = new Pools.SynchronizedPool<>(12);

    @SuppressLint({"NewApi"})
    public static int getBitmapSize(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT > 19) {
                try {
                    return bitmap.getAllocationByteCount();
                } catch (NullPointerException ignored) {
                    // fall back to the byte count below
                }
            }
            if (Build.VERSION.SDK_INT >= 12) {
                return bitmap.getByteCount();
            }
            int rowBytes = bitmap.getRowBytes() * bitmap.getHeight();
            return rowBytes;
        }
        return 0;
    }

    @Nullable
    public static Pair<Integer, Integer> decodeDimensions(InputStream is) {
        Pair<Integer, Integer> dimensions;
        Preconditions.checkNotNull(is);
        ByteBuffer byteBuffer = bufferPool.acquire();
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.allocate(16384);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            options.inTempStorage = byteBuffer.array();
            BitmapFactory.decodeStream(is, null, options);
            if (options.outWidth == -1 || options.outHeight == -1) {
                dimensions = null;
            } else {
                dimensions = new Pair<>(Integer.valueOf(options.outWidth), Integer.valueOf(options.outHeight));
            }
            return dimensions;
        } finally {
            // Runs even when decoding throws, so a borrowed buffer goes back to the pool.
            bufferPool.release(byteBuffer);
        }
    }

    /**
     * Uncompressed size for the given config; for example, 100x50 RGB_565 is 5000 pixels times 2
     * bytes, or 10000 bytes.
     */
    public static int getBitmapByteCount(int width, int height, Bitmap.Config config) {
        return (width * height) * getBytesPerPixel(config);
    }

    public static int getBytesPerPixel(Bitmap.Config bitmapConfig) {
        // Only these four configs are handled; any other value throws
        // UnsupportedOperationException.
        switch (bitmapConfig) {
            case ALPHA_8:
                return 1;
            case ARGB_4444:
            case RGB_565:
                return 2;
            case ARGB_8888:
                return 4;
            default:
                throw new UnsupportedOperationException("The provided Bitmap.Config is not supported");
        }
    }
}
