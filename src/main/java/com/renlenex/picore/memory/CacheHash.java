/*
 * Wraps a string as a cache key whose hash is computed once when built, and offers factories that
 * format points, numbers, classes, bitmaps, image metadata and lists of keys into that string. Two
 * keys are equal exactly when their strings match, so any inputs that format to the same text
 * share one cache slot. fromList nests child keys into one key, which is how node keys are built
 * from other keys. strongObject gives the shared marker that ObjectCache uses to keep an object
 * out of its LRU.
 */
package com.renlenex.picore.memory;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.temp.Logger;

import java.util.List;

/**
 * A cache key built from a string. Equality uses the string itself; hashCode uses the string's hashCode value.
 */
public class CacheHash {
    private final String key;
    private final int hash;

    private static CacheHash strongKey;

    public CacheHash(String data) {
        this.key = data;
        // A null string throws NullPointerException here.
        this.hash = key.hashCode();
    }

    public int getHash() {
        return hash;
    }

    public static CacheHash fromString(String string) {
        return new CacheHash(string);
    }

    public static CacheHash fromNumber(Number number) {
        return fromString(number.toString());
    }

    public static CacheHash fromClass(Class<?> clazz) {
        return fromString(clazz.getCanonicalName());
    }

    public static CacheHash fromPoint(Point size) {
        return fromString(String.format("Size:%s", size.toString()));
    }

    public static CacheHash fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return fromString(String.format("%s[%dx%d]", bitmap.toString(), bitmap.getWidth(), bitmap.getHeight()));
    }

    public static CacheHash fromImageData(ImageData2 imageData) {
        if (imageData == null) {
            Logger.logError("with(ImageData):null");
            return null;
        } else {
            // Only size and config go into the key, so any two images with equal width, height and
            // config produce equal keys.
            return fromString(String.format("ImageData[%dx%d]@%s", imageData.getWidth(), imageData.getHeight(), imageData.getBitmapConfig()));
        }
    }

    public static CacheHash fromList(List<CacheHash> hashes) {
        if (hashes == null) {
            return null;
        }

        if (hashes.size() == 0) {
            return fromString("{Empty:Hashes}");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (CacheHash hash : hashes) {
                builder.append(hash.toString());
                builder.append("|");
            }
            // Each key is followed by '|' and the last one is swapped for ']', so keys a and b
            // give "[a|b]". The empty case above avoids replacing the opening '['.
            builder.replace(builder.length() - 1, builder.length(), "]");
            return fromString(builder.toString());
        }
    }

    public static CacheHash strongObject() {
        if (strongKey == null) {
            strongKey = fromString("strong-object");
        }

        return strongKey;
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CacheHash)) {
            return false;
        }

        CacheHash t = (CacheHash) o;
        return (t == this || (hash == t.getHash() && key.equals(t.key)));
    }
}
