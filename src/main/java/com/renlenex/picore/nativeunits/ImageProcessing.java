package com.renlenex.picore.nativeunits;

import java.nio.ByteBuffer;

/**
 * native utilities collection.
 */
public class ImageProcessing {

    /**
     * calculate detalization of passed image.
     *
     * @param buffer          image buffer
     * @param isHighSharpness factor indicate detalization is low/high
     * @param representation  image representation
     */
    public static native int calculateImageDetalization4buf(ByteBuffer buffer, int width, int height, boolean isHighSharpness, int representation);


    /**
     * Native entry point. No argument is checked on the Java side.
     */
    public static native void colorsPreserved(
            ByteBuffer finalBuffer,
            ByteBuffer backupBuffer,
            int selectRadius,
            int maskInputBuffer,
            int selectorX,
            int selectorY,
            int overbound
    );

    /**
     * convert rgb image to lab.
     * @param byteBuffer image in rgb form
     * @param floatBuffer image in lab form
     */
    public static native void convertRGBToLab(ByteBuffer byteBuffer, ByteBuffer floatBuffer,int width,int height);


}
