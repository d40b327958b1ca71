/*
 * Holds a sticker's geometry: origin as its centre in canvas coordinates, a scale over an unscaled
 * width and height, and a rotation in radians. It turns touch input into changes of that geometry.
 * One pointer on the resize handle (the pivot) rotates and scales. One or two pointers on the body
 * move, or pinch to scale and rotate. beginGesture and addPointer refuse a pivot while body
 * pointers are active, and refuse body pointers while a pivot is active. Sticker calls
 * beginGesture or addPointer on touch down, updateGesture on moves and removePointer on touch up.
 * Hit tests rotate the touch point back by the rotation into the unrotated frame around origin.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.graphics.PointF;
import android.util.Pair;
import android.util.SparseArray;

import garteto.util.DisplayUtils;
import garteto.util.FitUtils;

public class StickerTransform {
    private float                  scale;
    /**
     * This is the same PointF the caller passed in, and the one-finger move changes its fields
     * directly.
     */
    private PointF                 origin;
    private float                  width;
    private float                  height;
    private float                  rotation;
    /**
     * The handle pointer's id and its last position; null when no handle gesture is running.
     */
    private Pair<Integer, PointF>  pivotPair;
    /**
     * The last known positions of body pointers, keyed by id, with at most two entries.
     */
    private SparseArray<PointF>    pointers;

    public StickerTransform(float scale, PointF origin) {
        this.scale = scale;
        this.origin = origin;
        pointers = new SparseArray<>();
    }

    public float getScale() {
        return scale;
    }

    public PointF getOrigin() {
        return origin;
    }

    public void setOrigin(PointF origin) {
        this.origin = origin;
    }

    public float getRotation() {
        return rotation;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getScaledWidth() {
        return width * scale;
    }

    public float getScaledHeight() {
        return height * scale;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Only body pointers block this. An existing pivot is simply replaced by the new one.
     */
    public boolean beginGesture(int id, PointF pos) {
        boolean success;

        // Only allow one pivot and no pointers at the same time
        if (pointers.size() > 0) {
            success = false;
        } else {
            pivotPair = new Pair<>(id, pos);
            success = true;
        }

        return success;
    }

    /**
     * Refused while a pivot is active or once two pointers are held, so a third finger is ignored.
     */
    public boolean addPointer(int id, PointF pos) {
        boolean success = true;

        // Only allow 2 pointers
        if (pivotPair != null || pointers.size() > 1) {
            success = false;
        } else {
            pointers.put(id, pos);
        }

        return success;
    }

    /**
     * Always returns true; removing an unknown id does nothing.
     */
    public boolean removePointer(int id) {
        boolean success;

        if (pivotPair != null && pivotPair.first == id) {
            // clear pivot
            pivotPair = null;
        } else {
            pointers.delete(id);
        }
        // Either pivot or pointer is handled properly here
        success = true;

        return success;
    }

    public boolean updateGesture(SparseArray<PointF> pointers) {
        boolean success = true;
        // Rotate and scale with the handle
        if (pivotPair != null) {
            // Not checking for pivot id since we know it belongs to the pointers map
            int id = pointers.keyAt(0);
            // Takes the lowest id in the array as the handle pointer; rotateAndScale ignores it if
            // that id is not the pivot's.
            rotateAndScale(id, pointers.get(id));
        } else if (pointers.size() > 0) {
            moveWithPointers(pointers);
        }

        return success;
    }

    /**
     * The target is a square of half-side three times handleSize in dp (24dp by default), centred
     * on the unrotated bottom-right corner at origin plus half the scaled size. Its edges count as
     * inside.
     */
    public boolean containsHandle(float x, float y) {
        float realWidth = this.width * scale;
        float realHeight = this.height * scale;
        float touchAreaMargin = DisplayUtils.dpToPx(Sticker.handleSize * 3);
        PointF pointLocal = FitUtils.rotatePoint(
                origin, new PointF(x, y), -rotation);
        return pointLocal.x >= origin.x + realWidth / 2 - touchAreaMargin &&
                pointLocal.x <= origin.x + realWidth / 2 + touchAreaMargin &&
                pointLocal.y >= origin.y + realHeight / 2 - touchAreaMargin &&
                pointLocal.y <= origin.y + realHeight / 2 + touchAreaMargin;
    }

    public boolean contains(float x, float y) {
        float realWidth = this.width * scale;
        float realHeight = this.height * scale;

        PointF pointLocal = FitUtils.rotatePoint(
                origin, new PointF(x, y), -rotation);
        PointF anchor = new PointF(
                origin.x - realWidth / 2,
                origin.y - realHeight / 2);
        // Strict comparisons, so points exactly on an edge count as outside.
        return pointLocal.x > anchor.x &&
                pointLocal.x < anchor.x + realWidth &&
                pointLocal.y > anchor.y &&
                pointLocal.y < anchor.y + realHeight;
    }

    /**
     * Despite its name, this returns the canvas position of the bottom-right corner (the resize
     * handle): origin plus half the scaled size, rotated about origin by rotation.
     */
    private PointF getCenter() {
        float realWidth = this.width * scale;
        float realHeight = this.height * scale;
        PointF loopUpLocal = new PointF(
                origin.x + realWidth / 2,
                origin.y + realHeight / 2);

        return FitUtils.rotatePoint(origin, loopUpLocal, rotation);
    }

    private void rotateAndScale(int id, PointF pivotTo) {
        // Pivots are on the resize handle
        if (pivotPair.first == id) {
            // diag is half the scaled diagonal, which is the distance from the centre to the
            // handle corner. originAngle is the direction of that corner before any rotation.
            float realWidth = this.width * scale;
            float realHeight = this.height * scale;
            // Original object diagonal size
            double diag = Math.sqrt(realWidth * realWidth + realHeight * realHeight) / 2;
            // Original pivot angle
            double originAngle = FitUtils.angle(new PointF(realWidth, realHeight), new PointF(0, 0));
            // Current handle position and the last touched pivot
            PointF pivot1 = getCenter();
            // pivot1Local is the offset between where the finger last was and the real handle
            // position. Subtracting it from pivotTo keeps that offset while the finger drags.
            PointF pivot2 = pivotPair.second;
            // Relocate to origin
            PointF pivot1Local = new PointF(pivot2.x - pivot1.x, pivot2.y - pivot1.y);
            PointF pivotToLocal = new PointF(pivotTo.x - pivot1Local.x, pivotTo.y - pivot1Local.y);
            // Calculate scale
            float scaleDiff = (float)(FitUtils.distance(pivotToLocal, origin) / diag);
            // Calculate the angle
            double angle = FitUtils.angle(pivotToLocal, origin);
            // Filter bad values
            if (scale * scaleDiff < 10 && scale * scaleDiff > 0.2) {
                // The scale factor is the adjusted point's distance from origin divided by diag.
                // For example, with diag 100 and a distance of 150 the scale grows by 1.5. The
                // change is kept only if the new scale stays strictly between 0.2 and 10.
                scale *= scaleDiff;
            }
            // Rotation is set outright rather than added to, so the handle corner follows the
            // finger's direction from origin.
            rotation = (float)(angle - originAngle);
            // Update touched pivot coordinates
            pivotPair = new Pair<>(pivotPair.first, pivotTo);
        }
    }

    private void moveWithPointers(SparseArray<PointF> newPointers) {
        // Remove invalid pointers from the new coordinates
        for (int i = 0; i < newPointers.size(); i++) {
            // SparseArray deletion shifts the later entries down, so i is stepped back to look at
            // the entry that moved into this slot.
            int id = newPointers.keyAt(i);
            if (pointers.indexOfKey(id) < 0) {
                newPointers.delete(id);
                i--;
            }
        }

        // Pointer verification
        if (newPointers.size() == 0) {
            // None of the moved pointers are being tracked, so nothing changes.
            return;
        }

        float scaleDiff = 1;

        // SparseArray keeps keys in ascending order, so when both arrays hold the same ids, index
        // 0 and index 1 refer to the same pointer in each.
        PointF pointer0 = pointers.valueAt(0);
        PointF pointer1;
        PointF newPointer0 = newPointers.valueAt(0);
        PointF newPointer1;

        // One finger moving
        if (pointers.size() == 1) {
            // A single finger only translates; the origin moves by exactly the finger's delta.
            origin.x += (newPointer0.x - pointer0.x);
            origin.y += (newPointer0.y - pointer0.y);
            pointers.setValueAt(0, newPointer0);
        }
        // Two fingers moving
        else {
            pointer1 = pointers.valueAt(1);
            newPointer1 = newPointers.valueAt(1);

            // Scale
            float originDistance = FitUtils.distance(pointer1, pointer0);
            float newDistance = FitUtils.distance(newPointer1, newPointer0);
            // The ratio of the new finger gap to the old one; for example, a gap growing from 100
            // to 120 gives 1.2.
            scaleDiff = (float) (newDistance / originDistance);
            // Check scale limit
            if (scale * scaleDiff < 10 && scale * scaleDiff > 0.2) {
                scale *= scaleDiff;
            } else {
                // A rejected scale resets scaleDiff to 1, so the translation below does not apply
                // a zoom that was not applied.
                scaleDiff = 1;
            }

            // Rotation
            double originAngle = FitUtils.angle(pointer1, pointer0);
            double newAngle = FitUtils.angle(newPointer1, newPointer0);
            double angleDiff = newAngle - originAngle;
            // The rotation changes by however far the line between the two fingers turned.
            rotation += angleDiff;

            // Translation
            // Calculate rotated origin direction for translation after scale & rotation
            PointF deltaOrigin = new PointF(
                    origin.x - pointer0.x,
                    origin.y - pointer0.y);
            // deltaAngle is the direction between the first finger and the origin. Adding
            // angleDiff turns that offset along with the fingers' rotation.
            double deltaAngle = FitUtils.angle(pointer0, new PointF(origin.x, origin.y));
            double totalAngle = angleDiff + deltaAngle;
            // Magnitude
            double magnitude = Math.hypot(deltaOrigin.x, deltaOrigin.y);
            // Set origin
            float newCenterX = newPointer0.x - (float)(scaleDiff * magnitude * Math.cos(totalAngle));
            float newCenterY = newPointer0.y - (float)(scaleDiff * magnitude * Math.sin(totalAngle));

            origin.x = newCenterX;
            origin.y = newCenterY;

            // Remember the new pointer positions
            pointers.setValueAt(0, newPointer0);
            // Storing these as the new baseline makes the next move measure from here and not from
            // where the gesture began.
            pointers.setValueAt(1, newPointer1);
        }
    }
}
