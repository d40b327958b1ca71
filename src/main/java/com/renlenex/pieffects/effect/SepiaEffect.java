/*
 * Applies a sepia tint to a mipmap level through the native sepia4buf only, never through
 * RenderScript. The whole image is processed, with its width and height serving as both rectangle
 * and source size.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class SepiaEffect extends MipmapEffect {

    public SepiaEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 inputOut, Map<String, Parameter<?>> params, CancellationToken ct, NativeTaskIDProvider provider) {
        // The fade parameter is truncated to an integer and passed as the native alpha argument;
        // for example, 49.9 becomes 49.
        int intensity = ((NumericParameter) params.get("fade")).getNumber().intValue();
        SepiaEffect.sepia4buf(input.getBuffer(), inputOut.getBuffer(), input.getWidth(),
                input.getHeight(), input.getWidth(), input.getHeight(), intensity);
    }

    public static native void sepia4buf(Buffer src, Buffer dst, int rect_w, int rect_h, int src_w, int src_h, int alpha);

    @Override
    public boolean usesRenderScript() {
        return false;
    }
}
