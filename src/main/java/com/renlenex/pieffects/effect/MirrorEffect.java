/*
 * Mirror effect whose CPU step passes the input and output pixel buffers to a native routine.
 * Along with them go the offset, reflection mode and flip mode read from the parameters.
 * Progressive sizing and blending come from MipmapEffect.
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

public class MirrorEffect extends MipmapEffect {
    public MirrorEffect(EffectsContext context){
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 inputImage, final ImageData2 outputImage, final Map<String, Parameter<?>> params,
                               final CancellationToken ct, NativeTaskIDProvider nativeIDProvider) {

        int offset = ((NumericParameter) params.get("offset")).getNumber().intValue();
        int reflectionMode = ((EnumParameter) params.get("mode")).getSelectedIndex();
        int invertMode = ((EnumParameter) params.get("flipMode")).getSelectedIndex();

        // The input dimensions are passed as both the original and the scaled size; the provider's
        // task id is not passed to this call.
        mirrors4buf(inputImage.getBuffer(), outputImage.getBuffer(), inputImage.getWidth(), inputImage.getHeight(),
                inputImage.getWidth(), inputImage.getHeight(), invertMode, reflectionMode, offset);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void mirrors4buf(Buffer in, Buffer out, int originalImageWidth, int originalImageHeight, int
            scaledImageWidth, int scaledImageHeight, int invertMode, int reflectionMode, int offset);
}
