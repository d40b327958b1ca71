package com.renlenex.picore.imaging;

/**
 * Base for the pixel stores, with dispatch done by the runtime type of the other storage.
 */
abstract class NativeStorage extends Image {
    /**
     * Same-size copy, which picks the handler by the source's kind. Other subclasses throw.
     */
    void copyFrom(NativeStorage native2) {
        if (native2 instanceof BitmapStorage) {
            copyFromBitmap((BitmapStorage) native2);
        } else if (native2 instanceof BufferStorage) {
            copyFromBuffer((BufferStorage) native2);
        } else {
            throw new RuntimeException("not supported native object " + native2.getClass());
        }
    }

    /**
     * Bitmap targets take the scaled path. Buffer targets go to copyToBuffer, which resizes as
     * well.
     */
    void copyTo(NativeStorage native2) {
        if (native2 instanceof BitmapStorage) {
            copyScaledToBitmap((BitmapStorage) native2);
        } else if (native2 instanceof BufferStorage) {
            copyToBuffer((BufferStorage) native2);
        } else {
            throw new RuntimeException("not supported native object " + native2.getClass());
        }
    }

    protected abstract void copyFromBuffer(BufferStorage bufferStorage);

    protected abstract void copyToBuffer(BufferStorage bufferStorage);

    protected abstract void copyFromBitmap(BitmapStorage storage);

    protected abstract void copyToBitmap(BitmapStorage storage);

    protected abstract void copyScaledToBitmap(BitmapStorage storage);
}
