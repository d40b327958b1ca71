/*
 * Runs the native fattal4buf on the image buffers, driven by the fade, alpha, beta, saturation and
 * noise parameters. There is no RenderScript path.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class Fattal1Effect extends MipmapEffect {

    public Fattal1Effect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider provider) {
        // Each named parameter must be present and numeric, or the cast or the lookup throws. fade
        // is truncated to int.
        int fade = ((NumericParameter) _params.get("fade")).getNumber().intValue();
        // alpha, beta, saturation and noise are divided by 100, so a parameter value of 50 reaches
        // the native code as 0.5.
        float alpha = ((NumericParameter) _params.get("alpha")).getNumber().floatValue() / 100;
        float beta = ((NumericParameter) _params.get("beta")).getNumber().floatValue() / 100;
        float saturation = ((NumericParameter) _params.get("saturation")).getNumber().floatValue() / 100;
        float noise = ((NumericParameter) _params.get("noise")).getNumber().floatValue() / 100;

        // The float values widen to the double parameters. The constants 1, 0 and 0 fill mode,
        // flag1 and flag2, and the input size is used for both buffers.
        fattal4buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), alpha, beta, saturation, noise, 1, 0, 0, fade, true, provider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void fattal4buf(Buffer src, Buffer dst, int width1, int height1, int width2, int height2, double alpha, double beta, double saturation, double noise, int mode, int flag1, int flag2, int fade, boolean useOpenCL, int taskId);
}
