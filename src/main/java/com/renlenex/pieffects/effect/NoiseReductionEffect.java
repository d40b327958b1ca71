/*
 * Runs a native pyramid noise reduction on one mipmap level. It reads five numeric parameters and
 * rescales them into the float ranges the native call takes. Source and destination are given the
 * same size, and aspect adjustment is on.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class NoiseReductionEffect extends MipmapEffect {

    public NoiseReductionEffect(EffectsContext context) {
        super(context);
    }

    public static native void pyramidnoisereduction4buf(Buffer srcB, Buffer dstB, int srcW, int srcH, int dstW, int dstH, float strength, float oldPhotosEnchancement, float exposureWeight, float underExposureChangeWeight, float flatAreaAmount, int preWhite, boolean adjustASpect, int taskId);

    @Override
    protected void applyMipmap(ImageData2 src, ImageData2 dest, Map<String, Parameter<?>> params, CancellationToken token, NativeTaskIDProvider taskIDProvider) {
        int strength = ((NumericParameter) params.get("denoising")).getNumber().intValue();
        int oldPhotosEnchancement = ((NumericParameter) params.get("details")).getNumber().intValue();
        int exposureWeight = ((NumericParameter) params.get("saturation")).getNumber().intValue();
        int underExposureChangeWeight = ((NumericParameter) params.get("contrast")).getNumber().intValue();
        int flatAreaAmount = ((NumericParameter) params.get("fade")).getNumber().intValue();
        // A denoising value of 2500 gives sR = 0.25, which fills both of the first two float
        // arguments. The "details", "contrast" and "saturation" values are each divided by 100 for
        // the next three floats, e.g. 50 becomes 0.5. The "fade" value goes through unscaled as
        // the int argument.
        float sR = strength / 10000.0f;
        pyramidnoisereduction4buf(src.getBuffer(), dest.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), sR, sR, oldPhotosEnchancement / 100.0f, underExposureChangeWeight / 100f, exposureWeight / 100.0f, flatAreaAmount, true, taskIDProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

}
