package com.renlenex.pitools.cutout;

import android.graphics.Bitmap;

import com.renlenex.picore.nativeunits.ImageProcessing;
import com.renlenex.picore.nativeunits.NativeWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Helper class for working with the native cut-out tools
 */
public class CutOutEngine {

    private static final String TAG = CutOutEngine.class.getSimpleName();

    private int imageWidth;
    private int imageHeight;
    private ByteBuffer labBuffer;

    static {
        // Both libraries load once, when the class is first used, before any native method here
        // can run.
        System.loadLibrary("picore");
        System.loadLibrary("pitools");
    }

    /**
     * Load bitmap to native buffer in Lab format
     *
     * @param bitmap ARGB_8888 source image
     */
    public void convertToLab(Bitmap bitmap) {

        // check bitmap format
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RuntimeException("Only ARGB bitmaps supported");
        }
        // These dimensions become the size every later mask must match in applyShrinkMask.
        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();

        // allocate argb buffer and load bitmap to it
        ByteBuffer imageBuffer = NativeWrapper.allocNativeBuffer(imageWidth * imageHeight * 4);
        ((Buffer) imageBuffer).clear();
        // ARGB_8888 takes 4 bytes per pixel, so a 100x50 bitmap fills 20000 bytes. The copy
        // advances the position, and the clear afterwards resets it so native code reads from the
        // start.
        bitmap.copyPixelsToBuffer(imageBuffer);
        ((Buffer) imageBuffer).clear();

        // alloc Lab buffer and convert argb buffer to Lab
        if (labBuffer != null) {
            NativeWrapper.freeNativeBuffer(labBuffer);
        }
        labBuffer = NativeWrapper.allocNativeBuffer(imageWidth * imageHeight * 3);
        ((Buffer) labBuffer).clear();
        // Lab uses 3 bytes per pixel, so 100x50 needs 15000 bytes. labBuffer is kept until
        // release(), so this must run before applyShrinkMask.
        ImageProcessing.convertRGBToLab(imageBuffer, labBuffer, imageWidth, imageHeight);
        ((Buffer) labBuffer).clear();

        // free argb buffer
        NativeWrapper.freeNativeBuffer(imageBuffer);
    }

    /**
     * Shrink recieved mask
     *
     * @param mask  ALPHA_8 bitmap with initial mask, overwritten with the result
     * @param blurSize
     * @param shrinkPixels
     * @return result of the native shrink
     */
    public boolean applyShrinkMask(Bitmap mask, int blurSize, int shrinkPixels) {

        // check mask format
        if (mask.getConfig() != Bitmap.Config.ALPHA_8) {
            throw new RuntimeException("Only ALPHA_8 mask supported");
        }
        // The mask is checked against the last converted image because the shrink reads it
        // alongside labBuffer pixel by pixel.
        if (imageHeight != mask.getHeight()) {
            throw new RuntimeException("Mask height error " + mask.getHeight() + " must be " + imageHeight);
        }
        if (imageWidth != mask.getWidth()) {
            throw new RuntimeException("Mask width error " + mask.getWidth() + " must be " + imageWidth);
        }

        // ALPHA_8 holds one byte per pixel, so width*height bytes cover the whole mask.
        ByteBuffer maskAlphaBuffer = NativeWrapper.allocNativeBuffer(mask.getWidth() *
                mask.getHeight() * 1);
        ((Buffer) maskAlphaBuffer).clear();

        ByteBuffer maskAlphaInitialBuffer = NativeWrapper.allocNativeBuffer(mask.getWidth() *
                mask.getHeight() * 1);
        ((Buffer) maskAlphaInitialBuffer).clear();
        mask.copyPixelsToBuffer(maskAlphaInitialBuffer);
        ((Buffer) maskAlphaInitialBuffer).clear();

        // fill mask values from the initial mask
        fillMask(maskAlphaInitialBuffer, maskAlphaBuffer, imageWidth, imageHeight, 255, 0, 200, 127, 63, blurSize / 2);
        ((Buffer) maskAlphaBuffer).clear();
        // Only maskAlphaBuffer, the output of fillMask, is needed from here on.
        NativeWrapper.freeNativeBuffer(maskAlphaInitialBuffer);

        // alloc mask values buffer
        ByteBuffer maskValuesBuffer = NativeWrapper.allocNativeBuffer(imageWidth * imageHeight * 1);

        // apply shrink
        boolean res = doShrinkMaskInBuffer(labBuffer, maskAlphaBuffer, maskValuesBuffer, imageHeight, imageWidth, shrinkPixels);

        // load result to bitmap
        mask.copyPixelsFromBuffer(maskValuesBuffer);

        // release all buffers
        NativeWrapper.freeNativeBuffer(maskValuesBuffer);
        NativeWrapper.freeNativeBuffer(maskAlphaBuffer);

        // The mask bitmap has already been overwritten, even when this is false.
        return res;
    }

    /**
     * Release engine data
     */
    public void release() {
        ((Buffer) labBuffer).clear();
        // After this, convertToLab must run again before applyShrinkMask.
        NativeWrapper.freeNativeBuffer(labBuffer);
        labBuffer = null;
    }

    /**
     * Shrinks the mask using the Lab image.
     * @param image Lab image buffer
     * @param maskIn
     * @param maskOut
     * @param rows
     * @param cols
     * @param strength
     */
    private native boolean doShrinkMaskInBuffer(ByteBuffer image, ByteBuffer maskIn,
                                                ByteBuffer maskOut, int rows, int cols, int strength);

    /**
     * Takes width before height, while doShrinkMaskInBuffer takes rows (height) before cols
     * (width). innerRadius receives blurSize / 2, so 9 gives 4.
     */
    private native void fillMask(ByteBuffer maskIn, ByteBuffer maskOut, int width, int height,
                                 int maxRegionValue, int minRegionValue, int maxMaskValue, int midMaskValue, int minMaskValue, int innerRadius);
}
