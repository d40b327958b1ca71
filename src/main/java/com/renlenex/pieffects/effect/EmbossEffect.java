/*
 * Embosses an image through the native emboss4buf only, driven by the "fade", "bias" and
 * "scaleFactor" parameters.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class EmbossEffect extends MipmapEffect {

    public EmbossEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider taskIDProvider) {
        // Each named parameter must exist and be a NumericParameter, or this throws. fade and bias
        // are truncated by intValue, so 2.7 becomes 2.
        int fade = ((NumericParameter) _params.get("fade")).getNumber().intValue();
        int bias = ((NumericParameter) _params.get("bias")).getNumber().intValue();
        float scaleFactor = ((NumericParameter) _params.get("scaleFactor")).getNumber().floatValue();
        // bias goes before fade to match the native signature. The input dimensions are passed for
        // the output too, so both buffers share a size.
        emboss4buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), bias, fade, scaleFactor);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void emboss4buf(Buffer input, Buffer output, int w_in, int h_in, int w_out, int h_out, int bias, int fade, float scaleFactor);
}
