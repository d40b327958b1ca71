/*
 * Applies a fixed native filter that takes no settings. The parameter map, cancellation token and
 * task ID provider are all ignored. Only the two buffers and the input size, given as both frame
 * size and texture size, are handed to bathroom14buf.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class Bathroom1Effect extends MipmapEffect {
    public Bathroom1Effect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        bathroom14buf(input.getBuffer(), output.getBuffer(),
                input.getWidth(), input.getHeight(),
                input.getWidth(), input.getHeight());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    static public native void bathroom14buf(Buffer ibuffer, Buffer obuffer,
                                            int framew, int frameh,
                                            int texw, int texh);
}
