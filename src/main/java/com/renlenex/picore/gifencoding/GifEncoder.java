package com.renlenex.picore.gifencoding;

import android.graphics.Bitmap;

import com.renlenex.picore.nativeunits.NativeWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Used for creating and working with gif encoder handler
 */
public final class GifEncoder {
    static {
        System.loadLibrary("picore");
    }

    /**
     * Native encoder handle. Zero means there is no usable encoder: creation failed, a frame add
     * failed, or finish ran. Every public method checks it first.
     */
    private long handle;

    /**
     * Creates native handler
     * Initializes native handler
     *
     * @param width     is the width of the frame in pixels
     * @param height    is the height of the frame in pixels
     * @param loopCount is the number of how many times to repeat animation
     * @throws Exception If handler has not created
     */
    public GifEncoder(int width, int height, int loopCount, boolean hasTransparency, String modulePath) throws Exception {
        // The native side signals a failed creation by returning 0.
        handle = jniGifCreateHandler(width, height, loopCount, hasTransparency, modulePath);

        if (handle == 0) {
            throw new Exception("Error when creating handler");
        }
    }

    /**
     * Adds the bitmap as a frame to the gif file
     *
     * @param frame    is the bitmap to be added to animation
     * @param xOffset  is the x offset of the frame in pixels
     * @param yOffset  is the y offset of the frame in pixels
     * @param duration is the duration of this frame
     * @throws Exception If invalid encoder or the frame could not be added
     */
    public void addFrame(Bitmap frame, int xOffset, int yOffset, int duration) throws Exception {
        // This is also reached after a failed addFrame or after finish, because both clear the
        // handle.
        if (handle == 0) {
            throw new Exception("Invalid encoder");
        }

        int width = frame.getWidth();
        int height = frame.getHeight();

        // Four bytes per pixel. For example, a 100x50 frame needs 20000 bytes.
        ByteBuffer buffer = NativeWrapper.allocNativeBuffer(width * height * 4);
        ((Buffer) buffer).clear();
        // Android keeps ARGB_8888 pixels premultiplied. The encoder receives straight-alpha
        // pixels.
        NativeWrapper.unpremultiplyBitmapToBuffer(frame, buffer);
        ((Buffer) buffer).clear();

        switch (frame.getConfig()) {
            case ARGB_8888:
                long result = jniGifAddARGBFrame(xOffset, yOffset, width, height, buffer, duration, handle);
                // For this call, a zero result means failure. The handle is dropped, so later
                // calls throw "Invalid encoder".
                if (result == 0) {
                    NativeWrapper.freeNativeBuffer(buffer);
                    handle = 0;
                    throw new Exception("Error when trying to add the frame");
                }
                NativeWrapper.freeNativeBuffer(buffer);
                break;

            default:
                NativeWrapper.freeNativeBuffer(buffer);
                throw new RuntimeException("Not supported bitmap type");
        }
    }

    /**
     * Finalizes native handler
     *
     * @throws Exception If invalid encoder or problem when trying to finalize encoder
     */
    public void finish() throws Exception {
        if (handle == 0) {
            throw new Exception("Invalid encoder");
        }

        final long result = jniGifHandlerFinalize(handle);
        // Unlike adding a frame, here a non-zero result is treated as failure.
        if (result != 0) {
            handle = 0;
            throw new Exception("Problem when trying to finalize encoder");
        }

        // After a successful finish the handle is cleared, so any further addFrame or finish call
        // throws.
        handle = 0;
    }

    /**
     * Releases native handler
     */
    @Override
    public void finalize() throws Exception {
        // The native release is called only while the handle is still non-zero.
        if (handle != 0) {
            jniGifHandlerRelease(handle);
        }
    }

    /**
     * Creates and initializes native handler
     *
     * @param width      is the width of the frame in pixels
     * @param height     is the height of the frame in pixels
     * @param loopCount  is the number of how many times to repeat animation
     * @return The handler in native code
     */
    private static native long jniGifCreateHandler(int width, int height, int loopCount, boolean hasTransparency, String modulePath);

    /**
     * Adds the buffer frame in an array format to gif file
     * ARGB_8888
     *
     * @param xOffset     is the x-axis offset of the frame in pixels
     * @param yOffset     is the y-axis offset of the frame in pixels
     * @param frameWidth  is the width of the frame in pixels
     * @param frameHeight is the height of the frame in pixels
     * @param frame       is the pixel buffer of the frame
     * @param duration    is the duration of this frame
     * @param handler     is the native handler
     * @return zero on failure
     */
    private static native long jniGifAddARGBFrame(int xOffset, int yOffset, int frameWidth, int frameHeight, ByteBuffer frame, int duration, long handler);

    /**
     * Frees the memory.
     */
    private static native void jniGifHandlerRelease(long handler);

    /**
     * Finalizes the handler
     */
    private static native long jniGifHandlerFinalize(long handler);
}
