/*
 * Turns four numeric parameters into normalized input and output tonal ranges plus a gamma and a
 * desaturation setting. It then runs the native film4buf, declared here, from the source buffer
 * into the destination buffer. Only this native path exists, and film4buf's final argument is
 * always 0.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class FilmEffect extends MipmapEffect {
    public FilmEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        float inputShift = ((NumericParameter) parameters.get("inputShift")).getNumber().floatValue();
        float outputShift = ((NumericParameter) parameters.get("outputShift")).getNumber().floatValue();
        int desaturate = ((NumericParameter) parameters.get("desaturate")).getNumber().intValue();
        // Gamma is stored in tenths, so a parameter value of 10 reaches the native code as 1.0.
        float gamma = ((NumericParameter) parameters.get("gamma")).getNumber().floatValue() / 10.0f;
        // input and output ranges are shifted upwards and clamped at 255
        int inputMin = (int) (141.0f * (inputShift / 100.0f));
        if (inputMin != 0) {
            inputMin++;
        }
        int inputMax = inputMin + 114;
        // A shift of 100 gives a minimum of 142 and a maximum of 256. Both ends are then pinned to
        // 141..255, which keeps the 114-wide window inside 0..255.
        if (inputMax > 255) {
            inputMax = 255;
            inputMin = 141;
        }
        // Same scheme with a 118-wide window. A shift of 50 gives 68.5, then 68, then 69..187. A
        // shift of 100 is pinned to 137..255.
        int outputMin = (int) (outputShift / 100.0f * 137.0f);
        if (outputMin != 0) {
            outputMin++;
        }
        int outputMax = outputMin + 118;
        if (outputMax > 255) {
            outputMax = 255;
            outputMin = 137;
        }

        // The four bounds are divided by 255 so the native code receives fractions in 0..1. For
        // example, 71 becomes about 0.278.
        film4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), ((float) inputMin) / 255.0f, ((float) inputMax) / 255.0f, ((float) outputMin) / 255.0f, ((float) outputMax) / 255.0f, gamma, desaturate, 0);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void film4buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, float min_input, float max_input, float min_output, float max_output, float nr, int strip, int binWidth);
}
