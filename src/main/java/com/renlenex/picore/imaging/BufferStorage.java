/*
 * Holds pixels in a native direct buffer of width*height*channels bytes, allocated and freed
 * through NativeWrapper. Transfers to ARGB_8888 bitmaps go through NativeWrapper's premultiply and
 * unpremultiply calls, while one-channel bitmaps copy raw bytes. The buffer is cleared before and
 * after each transfer, so position and limit never leak between callers.
 */
package com.renlenex.picore.imaging;

import android.graphics.Bitmap;

import com.renlenex.picore.nativeunits.NativeWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class BufferStorage extends NativeStorage {

    private ByteBuffer buffer;

    BufferStorage(int width, int height, int channels) {
        // For example, 100x50 with 4 channels allocates 20000 bytes.
        buffer = NativeWrapper.allocNativeBuffer(width * height * channels);
        setDimensions(width, height, channels);
        adjustSize(buffer.capacity());
    }

    ByteBuffer getBuffer() {
        ((Buffer) buffer).clear();
        // Cleared first, so the caller gets position 0 and limit equal to capacity.
        return buffer;
    }

    @Override
    protected void copyFromBuffer(BufferStorage bufferStorage) {
        ((Buffer) buffer).clear();
        ((Buffer) bufferStorage.buffer).clear();
        // Copies this buffer into the other; the other needs at least this capacity, or put throws
        // BufferOverflowException.
        bufferStorage.buffer.put(buffer);
        ((Buffer) buffer).clear();
        ((Buffer) bufferStorage.buffer).clear();
    }

    @Override
    protected void copyToBuffer(BufferStorage bufferStorage) {
        // Resamples from this storage's size to the target's size, writing into the target buffer.
        NativeWrapper.resize(buffer, getWidth(), getHeight(), bufferStorage.buffer, bufferStorage.getWidth(), bufferStorage.getHeight(), 1);
    }

    @Override
    protected void copyFromBitmap(BitmapStorage bitmapStorage) {
        bitmapStorage.getBitmap();
        ((Buffer) buffer).clear();
        // Pixels move from this buffer into the bitmap; the first getBitmap call above only syncs
        // the bitmap storage.
        copyBufferToBitmap(buffer, bitmapStorage.getBitmap());
        ((Buffer) buffer).clear();
    }

    @Override
    protected void copyToBitmap(BitmapStorage bitmapStorage) {
        bitmapStorage.getBitmap();
        ((Buffer) buffer).clear();
        // Here the direction is the reverse: the bitmap's pixels are written into this buffer.
        copyBitmapToBuffer(bitmapStorage.getBitmap(), buffer);
        ((Buffer) buffer).clear();
    }

    @Override
    protected void copyScaledToBitmap(BitmapStorage bitmapStorage) {
        adjustSize(bitmapStorage.getByteCount());
        // A temporary buffer the size of the target, counted with adjustSize until it is freed.
        ByteBuffer temp = NativeWrapper.allocNativeBuffer(bitmapStorage.getByteCount());
        NativeWrapper.resize(buffer, getWidth(), getHeight(), temp, bitmapStorage.getWidth(), bitmapStorage.getHeight(), 1);
        bitmapStorage.getBitmap().copyPixelsFromBuffer(temp);
        NativeWrapper.freeNativeBuffer(temp);
        subtractSize(bitmapStorage.getByteCount());
    }

    @Override
    public DataType getDataType() {
        return DataType.BUF;
    }

    @Override
    protected synchronized boolean canDispose() {
        ((Buffer) buffer).clear();
        // After this the buffer field is null, so the storage cannot be used again.
        subtractSize(buffer.capacity());
        NativeWrapper.freeNativeBuffer(buffer);
        buffer = null;
        return true;
    }

    private void copyBufferToBitmap(ByteBuffer buffer, Bitmap bitmap) {
        ((Buffer) buffer).clear();
        // ARGB_8888 bitmaps hold premultiplied pixels, so the buffer is converted on the way in;
        // other configs copy raw bytes.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            NativeWrapper.premultiplyBufferToBitmap(buffer, bitmap);
        } else {
            bitmap.copyPixelsFromBuffer(buffer);
        }
        ((Buffer) buffer).clear();
    }

    private void copyBitmapToBuffer(Bitmap bitmap, ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            NativeWrapper.unpremultiplyBitmapToBuffer(bitmap, buffer);
        } else {
            bitmap.copyPixelsToBuffer(buffer);
        }
        ((Buffer) buffer).clear();
    }
}
