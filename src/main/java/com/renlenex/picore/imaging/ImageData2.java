/*
 * Holds an image whose pixels live in either a bitmap storage or a native buffer storage,
 * allocated lazily on first access. Each getter switches the current data type first, moving
 * pixels between the two storages when needed and releasing the old one. BMP and RS share the
 * bitmap storage, so switching between them only changes the recorded type. Copies go through
 * NativeStorage, exact when sizes match and scaled otherwise. GL is refused throughout.
 */
package com.renlenex.picore.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.renlenex.picore.memory.CacheHash;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wrapper around bitmap to provide better memory management.
 */
public final class ImageData2 extends Image {

    private DataType dataType;
    private BitmapStorage bitmapStorage;
    private BufferStorage bufferStorage;

    private List<CacheHash> nativeRefs = new ArrayList<>();
    /**
     * Key from CacheHash, built from an empty string by default or from the bitmap it wraps.
     */
    private CacheHash name = CacheHash.fromString("");

    /**
     * Set only by the Type constructor; later allocation then builds a bitmap storage from this
     * Type, with no bitmap.
     */
    private Type renderScriptType;

    public ImageData2(int width, int height, int channels, DataType dataType) {
        if (dataType == DataType.GL)
            throw new UnsupportedOperationException("cant create ImageData with GL dataType");

        initialize(width, height, channels, dataType);
    }

    public ImageData2(Bitmap bitmap) {
        // Dimensions come from the bitmap, and pixels stay in it without copying; ALPHA_8 counts
        // as one channel, all else four.
        initialize(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? 1 : 4, DataType.BMP);
        bitmapStorage = new BitmapStorage(bitmap);
        name = CacheHash.fromBitmap(bitmap);
    }

    public ImageData2(Type renderScriptType) {
        // The channel count is the element's byte size, and no storage exists until first access.
        initialize(renderScriptType.getX(), renderScriptType.getY(), renderScriptType.getElement().getBytesSize(), DataType.RS);
        this.renderScriptType = renderScriptType;
    }

    private void initialize(int width, int height, int channels, DataType dataType) {
        setDimensions(width, height, channels);
        this.dataType = dataType;
    }

    @Override
    protected DataType getDataType() {
        return dataType;
    }

    public ByteBuffer getBuffer() {
        changeDataType(DataType.BUF);
        return bufferStorage.getBuffer();
    }

    public Allocation getAllocation(RenderScript rs) {
        if (rs == null) {
            throw new RuntimeException("can't get allocation without RenderScript context");
        }
        // If the pixels were in a buffer they move into a new bitmap storage first, and the
        // Allocation is then built from that bitmap.
        changeDataType(DataType.RS);
        bitmapStorage.bindRenderScript(rs);
        return bitmapStorage.getAllocation();
    }

    public Bitmap getBitmap() {
        changeDataType(DataType.BMP);
        return bitmapStorage.getBitmap();
    }

    public void loadBitmap(Bitmap bitmap) {
        checkSize(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() == Bitmap.Config.ALPHA_8 ? 1 : 4);
        // Switching to the current type only allocates storage when none exists yet.
        changeDataType(dataType); // allocate

        if (dataType == DataType.BUF) {
            // Raw byte copy, with no unpremultiply step, unlike the storage conversions.
            bitmap.copyPixelsToBuffer(bufferStorage.getBuffer());
        } else {
            Canvas canvas = new Canvas(bitmapStorage.getBitmap());
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    /**
     * Copies this image into other. Sizes must match exactly. Both sides get storage first, so a
     * source that was never written is copied as freshly allocated content.
     */
    public void copyTo(ImageData2 other) {
        // from this image type
        checkNotGl(other.getDataType());
        checkSize(other.getWidth(), other.getHeight(), other.getBitmapConfig() == Bitmap.Config.ALPHA_8 ? 1 : 4);
        // This image first switches to the other's type, so after the copy both use the same kind
        // of storage.
        changeDataType(other.dataType); // allocate
        other.changeDataType(other.dataType); // allocate

        // exact copy
        if (dataType == DataType.BUF) {
            // The copy goes from this storage into the other's storage through
            // NativeStorage.copyFrom.
            bufferStorage.copyFrom((NativeStorage) (other.dataType == DataType.BUF ? other.bufferStorage : other.bitmapStorage));
        } else {
            bitmapStorage.copyFrom((NativeStorage) (other.dataType == DataType.BUF ? other.bufferStorage : other.bitmapStorage));
        }
    }

    /**
     * Copies other into this and returns this, the copy, so calls chain on it.
     */
    public ImageData2 copyFrom(ImageData2 other) {
        // Throws through copyTo when sizes or channels differ.
        other.copyTo(this);
        return this;
    }

    /**
     * Matching sizes take the exact path. Otherwise this keeps its own type and the other is
     * scaled into, such as 200x100 into 100x50.
     */
    public void copyAdaptive(ImageData2 other) {
        // from this image type
        checkNotGl(other.getDataType());

        changeDataType(dataType); // allocate
        other.changeDataType(other.dataType); // allocate

        if (matchesSize(other.getWidth(), other.getHeight(), other.getChannels())) {
            copyTo(other);
        } else {
            if (dataType == DataType.BUF) {
                bufferStorage.copyTo((NativeStorage) (other.dataType == DataType.BUF ? other.bufferStorage : other.bitmapStorage));
            } else {
                bitmapStorage.copyTo((NativeStorage) (other.dataType == DataType.BUF ? other.bufferStorage : other.bitmapStorage));
            }
        }
    }

    /**
     * Allocating when empty sets dataType at once, so the check after it finds nothing to convert.
     */
    private void changeDataType(DataType newDataType) {
        checkNotGl(newDataType);

        if (hasNoStorage()) {
            // just allocate
            if (newDataType == DataType.BUF) {
                // to buffer - just allocate new
                bufferStorage = new BufferStorage(getWidth(), getHeight(), getChannels());
            } else {
                // to bitmap
                if (renderScriptType != null) {
                    // with RenderScript
                    bitmapStorage = new BitmapStorage(getWidth(), getHeight(), renderScriptType);
                } else {
                    // without RenderScript
                    bitmapStorage = new BitmapStorage(getWidth(), getHeight(), getChannels());
                }
            }

            dataType = newDataType;
        }

        if (newDataType != getDataType()) {
            // A buffer becoming BMP or RS gets a new bitmap storage filled from the buffer, which
            // is then released.
            if (dataType == DataType.BUF) {
                // convert buffer -> bitmap
                adjustSize(getByteCount());
                bitmapStorage = new BitmapStorage(getWidth(), getHeight(), getChannels());
                bufferStorage.copyFromBitmap(bitmapStorage);
                bufferStorage.release();
                bufferStorage = null;
                subtractSize(getByteCount());
            } else {
                // Going from BMP to RS or back needs no data move, because both use the bitmap
                // storage.
                if (newDataType == DataType.BUF) {
                    adjustSize(getByteCount());
                    bufferStorage = new BufferStorage(getWidth(), getHeight(), getChannels());
                    bitmapStorage.copyFromBuffer(bufferStorage);
                    bitmapStorage.release();
                    bitmapStorage = null;
                    subtractSize(getByteCount());
                }
            }
            dataType = newDataType;
        }
    }

    public boolean hasNoStorage() {
        return (bitmapStorage == null) && (bufferStorage == null);
    }

    private boolean matchesSize(int w, int h, int c) {
        return getWidth() == w && getHeight() == h && getChannels() == c;
    }

    /**
     * The message lists both sizes, e.g. "my: 100x50x4 | your: 50x50x4".
     */
    private void checkSize(int w, int h, int c) {
        if (!matchesSize(w, h, c)) {
            throw new RuntimeException(String.format(Locale.US, "improper sizes. my: %dx%dx%d | your: %dx%dx%d", getWidth(), getHeight(), getChannels(), w, h, c));
        }
    }

    private void checkNotGl(DataType newDataType) {
        if (newDataType == DataType.GL) {
            throw new RuntimeException("cannot copy from other data dataType: " + newDataType);
        }
    }

    @Override
    protected synchronized boolean canDispose() {
        if (bitmapStorage != null) {
            bitmapStorage.release();
            bitmapStorage = null;
        }
        if (bufferStorage != null) {
            bufferStorage.release();
            bufferStorage = null;
        }
        return true;
    }
}
