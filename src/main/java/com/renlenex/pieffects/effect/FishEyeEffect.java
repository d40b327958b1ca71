/*
 * Reads a center point and a radius and runs the native fisheye4buf from the source buffer into
 * the destination buffer. Multithreading is on and the task id comes from idProvider; there is no
 * RenderScript path.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class FishEyeEffect extends MipmapEffect {
    public FishEyeEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        // x, y and radius are read as integers and widen to fisheye4buf's float parameters. They
        // are passed as read, with no scaling against the image size.
        int x = ((NumericParameter) parameters.get("x")).getNumber().intValue();
        int y = ((NumericParameter) parameters.get("y")).getNumber().intValue();
        int length = ((NumericParameter) parameters.get("radius")).getNumber().intValue();

        fisheye4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), x, y, length, true, idProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void fisheye4buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, float mlx, float mly, float mdiameter, boolean multiThread, int taskId);
}
