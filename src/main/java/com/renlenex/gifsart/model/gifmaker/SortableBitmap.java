/*
 * Wraps a bitmap with an order value so that a list of them can be sorted into frame order.
 */
package com.renlenex.gifsart.model.gifmaker;

import android.graphics.Bitmap;

public class SortableBitmap implements Comparable {

    private Bitmap bitmap;
    private int index;
    private int order;

    @Override
    public int compareTo(Object another) {
        // The argument must be a SortableBitmap, or the cast throws ClassCastException.
        return compareOrder((SortableBitmap) another);
    }

    public SortableBitmap(Bitmap bitmap, int index, int order) {
        this.bitmap = bitmap;
        this.index = index;
        this.order = order;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int compareOrder(SortableBitmap anotherBitmap) {
        // Orders by ascending order value only; equal orders compare as 0, whatever their bitmaps
        // or indices.
        return Integer.compare(this.order, anotherBitmap.order);
    }
}
