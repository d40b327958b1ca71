/*
 * Runs a native filter centred on a point. The x, y and radius settings are read as integers and
 * passed, together with the input size, to bathroom24buf. There is no RenderScript path, and the
 * cancellation token and task ID provider are unused.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class Bathroom2Effect extends MipmapEffect {
    public Bathroom2Effect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int x = ((NumericParameter<?>)parameters.get("x")).getNumber().intValue();
        int y = ((NumericParameter<?>)parameters.get("y")).getNumber().intValue();
        // The native signature takes floats, so these integers widen implicitly. Any fractional
        // part is already lost by intValue: a stored 12.7 arrives as 12.0.
        int radius = ((NumericParameter<?>)parameters.get("radius")).getNumber().intValue();

        bathroom24buf(input.getBuffer(), output.getBuffer(),
                input.getWidth(), input.getHeight(),
                input.getWidth(), input.getHeight(),
                x, y, radius);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    static public native void bathroom24buf(Buffer ibuffer, Buffer obuffer,
                                            int framew, int frameh,
                                            int texw, int texh,
                                            float x, float y,
                                            float radius);
}
