/*
 * Warps an image around a chosen point through the native caricature4buf routine. The integer x, y
 * and radius settings widen to the native float parameters, and the input size is given as both
 * frame and texture size. There is no RenderScript path, and the cancellation token is not
 * consulted.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class CaricatureEffect extends MipmapEffect {
    public CaricatureEffect(EffectsContext context) {
            super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters,
                               CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int x =  ((NumericParameter<?>)parameters.get("x")).getNumber().intValue();
        int y = ((NumericParameter<?>)parameters.get("y")).getNumber().intValue();
        // intValue truncates each value before it widens to float, so fractional settings never
        // reach the native code.
        int radius = ((NumericParameter<?>)parameters.get("radius")).getNumber().intValue();

        caricature4buf(input.getBuffer(), output.getBuffer(),
                input.getWidth(), input.getHeight(),
                input.getWidth(), input.getHeight(),
                x, y, radius, true, nativeTaskIDProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    static public native void caricature4buf(Buffer ibuffer, Buffer obuffer,
                                             int framew, int frameh,
                                             int texw, int texh,
                                             float x, float y,
                                             float radius, boolean isImage, int taskId);
}
