/*
 * Runs the native zoomeye4buf routine once per region listed in the parallel x, y, width, height
 * and rotation array parameters, sharing the hue, saturation, mode and blurAmount settings across
 * regions. Passes are chained: a temporary buffer starts as a copy of the input, and each pass
 * reads it and writes output. Output is then copied back so the next region builds on every
 * earlier one. With no regions the input is copied straight to the output.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ArrayParameter;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.Map;

public class ZoomEyeEffect extends MipmapEffect {

    public ZoomEyeEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameterMap, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider) {
        // The arrays are read in parallel up to xs.size(), so y, width, height and rotation each
        // need at least as many entries or get throws IndexOutOfBoundsException.
        ArrayParameter<Number> xs = (ArrayParameter<Number>)parameterMap.get("x");
        ArrayParameter<Number> ys = (ArrayParameter<Number>)parameterMap.get("y");
        ArrayParameter<Number> widths = (ArrayParameter<Number>)parameterMap.get("width");
        ArrayParameter<Number> heights = (ArrayParameter<Number>)parameterMap.get("height");
        ArrayParameter<Number> angles = (ArrayParameter<Number>)parameterMap.get("rotation");
        // The "hue" parameter is what reaches the native hue argument.
        int warmingAmount = ((NumericParameter)parameterMap.get("hue")).getNumber().intValue();
        int saturation = ((NumericParameter)parameterMap.get("saturation")).getNumber().intValue();
        int mode = ((EnumParameter<String>)parameterMap.get("mode")).getSelectedIndex();
        int blurAmount = ((NumericParameter)parameterMap.get("blurAmount")).getNumber().intValue();

        saturation = (int) interpolate(saturation, 0, 100, 50, -100, 100, 0);

        // The temporary buffer takes output's size and channel count and starts filled from the
        // input.
        ImageData2 tmpOut = new ImageData2((int)output.getWidth(), (int)output.getHeight(), output.getChannels(), Image.DataType.BUF);
        tmpOut.copyFrom(input);
        for(int i = 0; i < xs.size(); ++i) {
            float x = xs.get(i).floatValue();
            float y = ys.get(i).floatValue();
            float width = widths.get(i).floatValue();
            float height = heights.get(i).floatValue();
            float angle = angles.get(i).floatValue();
            zoomeye4buf(tmpOut.getBuffer(), output.getBuffer(), (int)tmpOut.getWidth(), (int)tmpOut.getHeight(), (int)output.getWidth(), (int)output.getHeight(), warmingAmount, saturation, x, y, width, height, angle, blurAmount, mode, true, taskIDProvider.getTaskId());
            // Copying output back makes it the source of the next pass; without it each pass would
            // read the original input rather than the result so far.
            tmpOut.copyFrom(output);
        }
        tmpOut.release();
        // With an empty array the loop never writes output, so the input is copied across to leave
        // output defined.
        if(xs.size() == 0) {
            output.getBitmap();
            input.getBitmap();
            output.copyFrom(input);
        }

    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void zoomeye4buf(ByteBuffer input, ByteBuffer output, int in_wid, int in_hei, int out_wid, int out_hei, int hue, int saturation, float centerX, float centerY, float width, float height, float rotation, int blurSize, int mode, boolean crop, int tID);
}
