/*
 * Keeps one image as an Android bitmap and, once a RenderScript context is bound, also as an
 * Allocation mirroring it. Two flags record which copy was written last, and each getter copies
 * the other side across before handing its object out. The copy methods move pixels between this
 * storage and another bitmap or buffer storage, exactly or scaled. Disposal recycles only a bitmap
 * this class created and destroys any allocation it holds.
 */
package com.renlenex.picore.imaging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Type;

class BitmapStorage extends NativeStorage {

    /**
     * Null when the storage was built from a RenderScript Type; then only the allocation holds
     * pixels.
     */
    private Bitmap bitmap;
    private RenderScript renderScript;
    private Type type;
    private Allocation allocation;
    /**
     * Ensures the bitmap is recycled and its size subtracted only once, even when canDispose runs
     * again.
     */
    private volatile boolean recycled;
    /**
     * True when this storage created the bitmap; a bitmap handed in stays its owner's to recycle.
     */
    private boolean ownsBitmap;
    /**
     * Set when the bitmap may hold pixels the allocation lacks, so the next getAllocation uploads
     * it.
     */
    private boolean bitmapNewer;
    /**
     * Set once an allocation is handed out, since callers may write to it, so the next getBitmap
     * copies it back.
     */
    private boolean allocationDirty;

    /**
     * Four channels map to ARGB_8888 and one to ALPHA_8; any other count, such as 3, throws before
     * anything is allocated.
     */
    BitmapStorage(int width, int height, int channels) {
        ownsBitmap = true;
        if (channels == 4) {
            setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        } else if (channels == 1) {
            setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8));
        } else {
            throw new UnsupportedOperationException("Unsupported channels count: " + channels);
        }
    }

    /**
     * Creates no bitmap; the byte count uses the element size, so a 4-byte element over 100x50
     * counts 20000 bytes. The allocation appears only in bindRenderScript.
     */
    BitmapStorage(int width, int height, Type type) {
        this.type = type;
        setDimensions(width, height, type.getElement().getBytesSize());
        adjustSize(getByteCount());
    }

    /**
     * Adopts the caller's bitmap; ownsBitmap stays false, so canDispose will not recycle it.
     */
    BitmapStorage(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * Any config other than ARGB_8888 is counted as one channel. Marking the bitmap newer makes
     * the first getAllocation upload it.
     */
    synchronized private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        setDimensions(this.bitmap.getWidth(), this.bitmap.getHeight(), this.bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? 4 : 1);
        adjustSize(getByteCount());

        bitmapNewer = true;
    }

    /**
     * Does nothing for the context already bound. Switching contexts destroys the old allocation
     * first, then builds one from the bitmap's pixels, or an empty one from the stored Type when
     * there is no bitmap.
     */
    void bindRenderScript(RenderScript rs) {
        if (renderScript != rs) {
            if (renderScript != null) {
                allocation.destroy();
                renderScript.finish();
                allocation = null;
                renderScript = null;
            }

            renderScript = rs;
            if (bitmap != null) {
                allocation = Allocation.createFromBitmap(renderScript, bitmap,
                        Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_SHARED);
            } else {
                allocation = Allocation.createTyped(renderScript, type, Allocation.MipmapControl.MIPMAP_NONE,
                        Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_SHARED);
            }
            renderScript.finish();
            allocationDirty = false;
        }
    }

    /**
     * Waits for queued RenderScript work with finish, so the caller gets an allocation with no
     * pending copies.
     */
    synchronized Allocation getAllocation() {
        if (renderScript == null) {
            throw new RuntimeException("there was no rs context for this bitmap");
        }
        if (bitmap != null && bitmapNewer) {
            allocation.copyFrom(bitmap);
            bitmapNewer = false;
        }
        renderScript.finish();
        allocationDirty = true;
        return allocation;
    }

    /**
     * Setting bitmapNewer here, because the caller may draw on the bitmap, keeps alternating
     * getBitmap and getAllocation calls in sync.
     */
    synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        }
        if (allocationDirty) {
            allocation.copyTo(bitmap);
            allocationDirty = false;
        }
        bitmapNewer = true;
        return bitmap;
    }

    @Override
    protected synchronized void copyFromBuffer(BufferStorage buffer) {
        buffer.copyToBitmap(this);
    }

    @Override
    protected synchronized void copyToBuffer(BufferStorage buffer) {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        } else {
            // The scaled temporary bitmap is counted with adjustSize while it exists and
            // subtracted after it is recycled.
            adjustSize(buffer.getByteCount());
            // Filtered scaling to the buffer's size, so a 200x100 bitmap fills a 100x50 buffer.
            Bitmap temp = Bitmap.createScaledBitmap(getBitmap(), buffer.getWidth(), buffer.getHeight(), true);
            temp.copyPixelsToBuffer(buffer.getBuffer());
            temp.recycle();
            subtractSize(buffer.getByteCount());
        }

    }

    @Override
    protected synchronized void copyFromBitmap(BitmapStorage bitmapStorage) {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        } else {
            // Draws this bitmap at the origin onto the other storage's bitmap; both go through
            // getBitmap, so pending allocation writes are copied back first.
            Canvas bitmapCanvas = new Canvas(bitmapStorage.getBitmap());
            bitmapCanvas.drawBitmap(getBitmap(), 0, 0, null);
        }
    }

    @Override
    protected synchronized void copyToBitmap(BitmapStorage bitmapStorage) {
        // Delegates to the other storage, so here pixels move from that storage into this one.
        bitmapStorage.copyFromBitmap(this);
    }

    @Override
    protected synchronized void copyScaledToBitmap(BitmapStorage bitmapStorage) {
        if (bitmap == null) {
            throw new RuntimeException("no bitmap available");
        }

        // The intrinsic resize needs API 21 or newer, and both allocations must share one context.
        if (renderScript != null && renderScript == bitmapStorage.renderScript && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // use renderScript scale
            android.renderscript.ScriptIntrinsicResize rsScaler = android.renderscript.ScriptIntrinsicResize.create(renderScript);
            rsScaler.setInput(getAllocation());
            // Taking the target's allocation marks it dirty, so its next getBitmap copies the
            // bicubic result back.
            rsScaler.forEach_bicubic(bitmapStorage.getAllocation());
            rsScaler.destroy();
            renderScript.finish();
        } else {
            // use manual scale
            Bitmap toBitmap = bitmapStorage.getBitmap();
            Canvas bitmapCanvas = new Canvas(toBitmap);
            Matrix matrix = new Matrix();
            // For example, a 400x200 source drawn into a 100x100 target gives scaleX 0.25 and
            // scaleY 0.5.
            float scaleX = ((float) toBitmap.getWidth()) / bitmap.getWidth();
            float scaleY = ((float) toBitmap.getHeight()) / bitmap.getHeight();
            matrix.setScale(scaleX, scaleY);
            bitmapCanvas.drawBitmap(bitmap, matrix, null);
        }
    }

    @Override
    public DataType getDataType() {
        // A storage reports RS once any context is bound, even while it still holds a bitmap.
        return renderScript == null ? DataType.BMP : DataType.RS;
    }

    @Override
    protected synchronized boolean canDispose() {
        // The RenderScript teardown below runs on every call where a context is still bound, while
        // the recycle runs only once; the method always reports that disposal may proceed.
        if (!recycled) {
            recycled = true;
            if (ownsBitmap && bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
            subtractSize(getByteCount());
        }

        if (renderScript != null) {
            allocation.destroy();
            renderScript.finish();
            allocation = null;
            renderScript = null;
        }
        return true;
    }
}
