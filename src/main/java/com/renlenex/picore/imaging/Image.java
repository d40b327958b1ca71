/*
 * Base for every image kind: it stores width, height and channel count and derives byte count,
 * bitmap config and a debug name from them. Subclasses report their storage kind through
 * getDataType.
 */
package com.renlenex.picore.imaging;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.renlenex.picore.memory.RCObject;

/**
 * Represents universal image replacement instead of bitmap
 */
public abstract class Image extends RCObject {
    private int width;
    private int height;
    private int channels;


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }

    public int getChannels() {
        return channels;
    }

    public Point getSize2() {
        return new Point(width, height);
    }

    protected void setDimensions(int width, int height, int channels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
    }

    /**
     * For example, 640x480 with 4 channels gives 1228800 bytes.
     */
    public int getByteCount() {
        return getWidth() * getHeight() * getChannels();
    }

    @Override
    public String toString() {
        // Keeps the text after the last dot of the inherited string, then appends kind and size,
        // e.g. "[BUF-100x50x4]".
        String name = super.toString();
        String nameShort = name.substring(name.lastIndexOf(".") + 1, name.length());
        return String.format("%s[%s-%dx%dx%d] ", nameShort, getDataType(), getWidth(), getHeight(), getChannels());
    }

    public Bitmap.Config getBitmapConfig() {
        // Any channel count other than 1 maps to ARGB_8888.
        return channels == 1 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.ARGB_8888;
    }

    abstract protected DataType getDataType();

    public enum DataType {BMP, RS, BUF, GL}

}
