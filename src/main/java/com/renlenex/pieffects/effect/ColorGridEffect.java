/*
 * Renders a grid effect in native code. applyMipmap maps the size and hue parameters through
 * interpolate, passes line width and dissolve through unchanged, and hands both buffers to
 * colorgrid4buf. The input dimensions are passed as both the input and the output size, so temp2's
 * own dimensions are never passed.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class ColorGridEffect extends MipmapEffect {
    public ColorGridEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 temp, ImageData2 temp2, Map<String, Parameter<?>> parameters, CancellationToken ct, NativeTaskIDProvider progress) {
        NumericParameter sizeParam = (NumericParameter) parameters.get("size");
        // The interpolated size is truncated to an int before it is passed on.
        int size = (int) interpolate(sizeParam.getNumber().intValue(),
                1, 10, 5, 90, 100, 95);
        NumericParameter thicknessParam = (NumericParameter) parameters.get("lineWidth");
        int thickness = (int) thicknessParam.getNumber().intValue();
        NumericParameter dissolveParam = (NumericParameter) parameters.get("dissolve");
        int dissolveperc = (int) dissolveParam.getNumber().intValue();
        NumericParameter rotationParam = (NumericParameter) parameters.get("hue");
        // The 0..360 hue parameter is converted by interpolate into the rotation angle, then
        // truncated.
        int rotationDegree = (int) interpolate(rotationParam.getNumber().intValue(),
                0, 360, 180, -180, 180, 0);

        // The arguments are positional: size goes into the native "degree" slot, and
        // rotationDegree goes into "rotationDegree".
        colorgrid4buf(temp.getBuffer(), temp2.getBuffer(),
                temp.getWidth(), temp.getHeight(),
                temp.getWidth(), temp.getHeight(), size, thickness, dissolveperc,
                rotationDegree, true, progress.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    /**
     * Iw/Ih and Ow/Oh are the input and output dimensions; this class always passes the same
     * values for both.
     */
    public static native void colorgrid4buf(Buffer input, Buffer output,
                                            int Iw, int Ih, int Ow, int Oh,
                                            int degree,
                                            int thickness, int dissolveperc, int rotationDegree,
                                            boolean usePadding, int nativeTaskID);
}
