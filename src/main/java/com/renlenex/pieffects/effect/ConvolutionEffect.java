/*
 * Applies a native convolution to one mipmap level, with fade and bias as integers and scaleFactor
 * as a float, always on CPU buffers since usesRenderScript reports false. Source dimensions are
 * passed for both input and output, so dest must be the source's size.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class ConvolutionEffect extends MipmapEffect {
    public ConvolutionEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 source, ImageData2 dest, Map<String, Parameter<?>> parameterMap,
                               CancellationToken cancelToken, NativeTaskIDProvider tasksHandler) {
        int fade = ((NumericParameter) parameterMap.get("fade")).getNumber().intValue();
        int bias = ((NumericParameter) parameterMap.get("bias")).getNumber().intValue();
        float scaleFactor = ((NumericParameter) parameterMap.get("scaleFactor")).getNumber().floatValue();
        // Neither a task id nor cancelToken reaches this call, so cancellation cannot stop it once
        // started.
        convolution4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), bias, fade, scaleFactor);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void convolution4buf(Buffer inBuff, Buffer outBuff, int inW, int inH, int outW, int outH, int bias, int fade, float scaleEdge);
}
