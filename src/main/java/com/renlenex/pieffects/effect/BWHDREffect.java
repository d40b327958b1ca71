/*
 * Produces a black-and-white HDR look entirely in native buffer code. HDREffect's routine writes
 * the HDR result into the output, and saturate4buf then processes that output in place. There is
 * no RenderScript branch, which matches usesRenderScript returning false.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class BWHDREffect extends MipmapEffect {
    public BWHDREffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, final CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int fade = ((NumericParameter<?>)parameters.get("fade")).getNumber().intValue();
        int blur = ((NumericParameter<?>)parameters.get("blur")).getNumber().intValue();
        // Unsharp and saturation are percentages scaled to fractions, so a stored 150 reaches the
        // native code as 1.5.
        float unsharp = ((NumericParameter<?>)parameters.get("unsharp")).getNumber().floatValue() / 100.0f;
        float saturation = ((NumericParameter<?>)parameters.get("saturation")).getNumber().floatValue() / 100.0f;
        // The enum index is shifted by one before it reaches hdr4buf, so the first option is
        // passed as mode 1.
        int mode = ((EnumParameter)parameters.get("mode")).getSelectedIndex() + 1;

        HDREffect.hdr4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(),
                blur, unsharp, saturation, mode, fade, true, nativeTaskIDProvider.getTaskId());
        // The output buffer is used in both roles, so this step works on the HDR result rather
        // than the original input. Fade is fixed at 0.
        saturate4buf(output.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), 0);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    native public static void saturate4buf(Buffer ibuffer, Buffer obuffer,
                                           int framew, int frameh,
                                           int texw, int texh,
                                           int fade);

}
