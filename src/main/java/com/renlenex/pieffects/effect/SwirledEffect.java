/*
 * Applies a swirl around a chosen point on one mipmap level, using native code only. applyMipmap
 * reads the centre, radius and rotation and passes them straight to swirled4buf on the pixel
 * buffers.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class SwirledEffect extends MipmapEffect {

    public SwirledEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inDrawable, ImageData2 outDrawable, Map<String,
            Parameter<?>> params, CancellationToken token, NativeTaskIDProvider tidProvider) {

        final int x = ((NumericParameter) params.get("x")).getNumber().intValue();
        final int y = ((NumericParameter) params.get("y")).getNumber().intValue();
        final int radius = ((NumericParameter) params.get("radius")).getNumber().intValue();
        // Degrees become radians after truncation to an int. For example, 90 gives 90 / 180 * π ≈
        // 1.5708, and 45.7 is first cut to 45.
        final float angle = (float) (((NumericParameter) params.get("rotation")).getNumber().intValue() / 180f * Math.PI);
        // The output dimensions repeat the input dimensions, and the int centre and radius widen
        // to the float parameters.
        swirled4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), x, y, radius, angle, true, tidProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void swirled4buf(Buffer inPixels, Buffer outPixels, int iW, int iH, int oW, int oH, float x, float y, float radius, float theta, boolean use_mipmap, int texture_id);
}
