/*
 * Stand-in for Fresco's entry point (com.facebook.fresco), with only the member the app calls.
 * Fresco's GIF decoder is native code built for Android devices (libgifimage.so needs Bionic,
 * libjnigraphics and libandroid), so the real library cannot show a GIF under Robolectric; see
 * SimpleDraweeView here. No initialize() is needed by this stand-in.
 */
package com.facebook.drawee.backends.pipeline;

public class Fresco {

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
