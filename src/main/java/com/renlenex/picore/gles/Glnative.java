/*
 * Static entry points that read GL size limits from native code.
 */
package com.renlenex.picore.gles;

public class Glnative {

    public static native int getMaximumTextureSize();

    public static native int getMaximumRenderbufferSize();
}
