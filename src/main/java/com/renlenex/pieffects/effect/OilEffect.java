/*
 * Applies a native oil-paint filter to one mipmap level. It reads the "fade" and "scale" numeric
 * parameters and passes them with source-sized output dimensions and aspect adjustment on.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class OilEffect extends MipmapEffect {

    public OilEffect(EffectsContext context) {
        super(context);
    }

    public static native void oil4buf(Buffer srcB, Buffer dstB, int srcW, int srcH, int dstW, int dstH, int fade, float paintIntensity, boolean adjustASpect, int taskId);

    @Override
    protected void applyMipmap(ImageData2 src, ImageData2 dest, Map<String, Parameter<?>> params, CancellationToken token, NativeTaskIDProvider taskIDProvider) {
        int fade = ((NumericParameter) params.get("fade")).getNumber().intValue();
        // The "scale" value is truncated to int here and widened back to float by the native
        // call's paintIntensity argument, so 3.7 arrives as 3.0.
        int paintIntensity = ((NumericParameter) params.get("scale")).getNumber().intValue();
        oil4buf(src.getBuffer(), dest.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), fade, paintIntensity, true, taskIDProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

}
