/*
 * Wraps Fresco's pipeline controller builder behind chained calls: each setter forwards to the
 * wrapped builder and returns this, and build hands back the controller the wrapped builder makes.
 */
package garteto.drawee;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;

/**
 * Builds the controller that loads an image (still or animated) into a drawee view.
 */
public class ControllerBuilder {
    private final PipelineDraweeControllerBuilder builder;

    /**
     * Package-private, so callers outside the package get builders from
     * ControllerBuilders.newBuilder.
     */
    ControllerBuilder(PipelineDraweeControllerBuilder builder) {
        this.builder = builder;
    }

    public ControllerBuilder setUri(Uri uri) {
        builder.setUri(uri);
        return this;
    }

    public ControllerBuilder setAutoPlayAnimations(boolean autoPlay) {
        builder.setAutoPlayAnimations(autoPlay);
        return this;
    }

    public AbstractDraweeController build() {
        return builder.build();
    }
}
