/*
 * Reads five numeric parameters and passes them, with the source and destination buffers, to the
 * native routine Fattal1Effect.fattal4buf. This class has no RenderScript path.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;

public class Fattal2Effect extends MipmapEffect {
    public Fattal2Effect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        // The parameter key and the local name differ on each of these reads, and only argument
        // position decides what reaches the native call. "fade" stays a whole number. "alpha",
        // "beta", "saturation" and "noise" are divided by 100, so 75 becomes 0.75.
        int strength = ((NumericParameter) parameters.get("fade")).getNumber().intValue();
        float saturation = ((NumericParameter) parameters.get("alpha")).getNumber().floatValue() / 100.0f;
        float alpha = ((NumericParameter) parameters.get("beta")).getNumber().floatValue() / 100.0f;
        float beta = ((NumericParameter) parameters.get("saturation")).getNumber().floatValue() / 100.0f;
        float histGain = ((NumericParameter) parameters.get("noise")).getNumber().floatValue() / 100.0f;

        // Width and height are passed twice. They are followed by the constants 2, 0 and 0, the
        // integer strength, true, and the task id from idProvider.
        Fattal1Effect.fattal4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), saturation, alpha, beta, histGain, 2, 0, 0, strength, true, idProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }
}
