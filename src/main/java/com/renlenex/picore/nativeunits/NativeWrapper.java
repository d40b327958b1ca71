package com.renlenex.picore.nativeunits;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Implements different interactions with the native modules.
 */
public class NativeWrapper {
    static {
        System.loadLibrary("picore");
    }

    /**
     * Pair each buffer obtained here with one freeNativeBuffer call.
     */
    public static native ByteBuffer allocNativeBuffer(long size);


    /**
     * Pass buffers that came from allocNativeBuffer.
     */
    public static native void freeNativeBuffer(ByteBuffer byteBuffer);


    /**
     * @param srcBuffer  Source buffer
     * @param srcWidth   width
     * @param srcHeight  height
     * @param dstBuffer  Destination Buffer
     * @param dstWidth   new width
     * @param dstHeight  new height
     * @param resizeMode resize mode
     */
    public static native void resize(ByteBuffer srcBuffer, int srcWidth, int srcHeight, ByteBuffer dstBuffer, int dstWidth, int dstHeight, int resizeMode);


    /**
     * @param byteBuffer to be premultiplied.
     * @param bitmap to be filled information of buffer
     */
    public static native void premultiplyBufferToBitmap(ByteBuffer byteBuffer, Bitmap bitmap);

    /**
     * @param bitmap fill java byte buffer.
     * @param byteBuffer to be filled
     */
    public static native void unpremultiplyBitmapToBuffer(Bitmap bitmap, ByteBuffer byteBuffer);

}
