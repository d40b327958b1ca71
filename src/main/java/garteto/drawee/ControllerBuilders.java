package garteto.drawee;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Hands out controller builders for drawee views.
 */
public class ControllerBuilders {

    public static ControllerBuilder newBuilder() {
        return new ControllerBuilder(Fresco.newDraweeControllerBuilder());
    }
}
