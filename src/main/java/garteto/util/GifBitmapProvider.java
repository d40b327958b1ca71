/*
 * Glide GifDecoder.BitmapProvider without pooling: arrays are freshly allocated and simply dropped
 * on release, and released bitmaps are recycled at once; subclasses supply the remaining methods.
 */
package garteto.util;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;

public abstract class GifBitmapProvider implements GifDecoder.BitmapProvider {
    @Override
    public void release(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    public byte[] obtainByteArray(int size) {
        return new byte[size];
    }

    @Override
    public void release(byte[] bytes) {
    }

    @Override
    public int[] obtainIntArray(int size) {
        return new int[size];
    }

    @Override
    public void release(int[] ints) {
    }
}
