/*
 * Recolours circular regions of an image in native code. applyMipmap first copies the source into
 * the destination, converts the percent-based centre and radius lists into pixels for the
 * destination size, and then passes both buffers and the arrays to coloreye4buf.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ArrayParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.Map;

public class ColorEyeEffect extends MipmapEffect {
    public ColorEyeEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 temp, ImageData2 temp2, Map<String, Parameter<?>> parameters, CancellationToken ct, NativeTaskIDProvider progress) {
        NumericParameter hue = (NumericParameter) parameters.get("hue");
        float hueValue = hue.getNumber().floatValue();
        NumericParameter saturation = (NumericParameter) parameters.get("saturation");
        // The saturation is shifted so that a parameter of 50 becomes 0; for example, 80 becomes
        // 30 and 20 becomes -30.
        float saturationValue = saturation.getNumber().floatValue() - 50.0f;
        ArrayParameter xParameter = (ArrayParameter) parameters.get("x");
        ArrayParameter yParameter = (ArrayParameter) parameters.get("y");
        ArrayParameter radiusParameter = (ArrayParameter) parameters.get("radius");

        // The destination starts as a full copy of the source before the native call runs.
        temp.copyTo(temp2);
        int[] x = new int[xParameter.size()];
        int[] y = new int[yParameter.size()];
        float[] rad = new float[radiusParameter.size()];

        // The loop runs over the radius list, so the x and y lists need at least that many
        // entries; a shorter x or y list makes x[i] or y[i] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < radiusParameter.size(); i++) {
            // Centres are percentages of the destination size; for example, x = 25 on an
            // 800px-wide image gives 200.
            x[i] = (int) (((Number) xParameter.get(i)).floatValue() * temp2.getWidth() / 100.0f);
            y[i] = (int) (((Number) yParameter.get(i)).floatValue() * temp2.getHeight() / 100.0f);
            // Radii are percentages of the image diagonal; for example, 10 on a 300x400 image
            // (diagonal 500) gives 50px.
            rad[i] = (float) (((Number) radiusParameter.get(i)).floatValue() *
                    Math.hypot(temp2.getWidth(), temp2.getHeight()) / 100.0);
        }

        coloreye4buf(temp.getBuffer(), temp2.getBuffer(),
                temp.getWidth(), temp.getHeight(),
                temp2.getWidth(), temp2.getHeight(),
                hueValue, saturationValue, x, y, rad, radiusParameter.size(), true, progress.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    /**
     * Iw/Ih are the input and Ow/Oh the output dimensions, and _numPoints is the number of entries
     * to read from _x, _y and _rad.
     */
    public static native void coloreye4buf(ByteBuffer input, ByteBuffer output,
                                           int Iw, int Ih, int Ow, int Oh, float _hue,
                                           float _saturation, int[] _x, int[] _y,
                                           float[] _rad,
                                           int _numPoints, boolean usePadding, int nativeTaskID);
}
