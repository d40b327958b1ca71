/*
 * Double dispatch for pixel copies between storage kinds: copyFrom chooses the exact copy and
 * copyTo the scaled one by the target's class. In the implementations shown, both move pixels from
 * this storage into the argument. Any other NativeStorage subclass throws at runtime.
 */
package com.renlenex.picore.imaging;

abstract class NativeStorage extends Image {
    void copyFrom(NativeStorage other) {
        if (other instanceof BitmapStorage) {
            copyFromBitmap((BitmapStorage) other);
        } else if (other instanceof BufferStorage) {
            copyFromBuffer((BufferStorage) other);
        } else {
            throw new RuntimeException("not supported native object " + other.getClass());
        }
    }

    void copyTo(NativeStorage other) {
        if (other instanceof BitmapStorage) {
            // Bitmap targets take the scaled path even through copyTo, so sizes may differ.
            copyScaledToBitmap((BitmapStorage) other);
        } else if (other instanceof BufferStorage) {
            copyToBuffer((BufferStorage) other);
        } else {
            throw new RuntimeException("not supported native object " + other.getClass());
        }
    }

    protected abstract void copyFromBuffer(BufferStorage bufferStorage);

    protected abstract void copyToBuffer(BufferStorage bufferStorage);

    protected abstract void copyFromBitmap(BitmapStorage storage);

    protected abstract void copyToBitmap(BitmapStorage storage);

    protected abstract void copyScaledToBitmap(BitmapStorage storage);
}
