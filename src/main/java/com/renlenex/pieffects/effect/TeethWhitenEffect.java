/*
 * Whitens teeth on one mipmap level through the native teethwhiten routine. There is no
 * RenderScript path, and usesRenderScript reports false.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.Map;

public class TeethWhitenEffect extends MipmapEffect {

    public TeethWhitenEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inDrawable, ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               CancellationToken token, NativeTaskIDProvider tidProvider) {

        // The "fade" value is truncated to an int and passed as the native alpha strength.
        final int alpha = ((NumericParameter) params.get("fade")).getNumber().intValue();

        // Only the input width and height are given, so the output buffer is taken to have the
        // same size.
        teethwhiten(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), alpha, true, tidProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void teethwhiten(ByteBuffer in, ByteBuffer out, int w, int h, int alpha, boolean newBuffer, int tid);
}
