/*
 * Runs the native water4buf routine on the whole image, feeding it a center, radius, wave strength
 * and phase read from the parameter map. There is no RenderScript branch, which matches
 * usesRenderScript returning false. The output keeps the input's size.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class WaterEffect extends MipmapEffect {

    public WaterEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameterMap, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider) {
        // Each key must map to a NumericParameter; a missing key gives a NullPointerException and
        // another parameter type a ClassCastException. Values are truncated to int before use.
        int x = ((NumericParameter)parameterMap.get("x")).getNumber().intValue();
        int y = ((NumericParameter)parameterMap.get("y")).getNumber().intValue();
        int radius = ((NumericParameter)parameterMap.get("radius")).getNumber().intValue();
        int wave = ((NumericParameter)parameterMap.get("wave")).getNumber().intValue();
        int minWave = ((NumericParameter)parameterMap.get("wave")).getMinValue().intValue();
        int maxWave = ((NumericParameter)parameterMap.get("wave")).getMaxValue().intValue();
        int phase = ((NumericParameter)parameterMap.get("phase")).getNumber().intValue();

        // Rescales wave from its declared range into 2..30; with range 0..100 and wave 50 that is
        // 0.5 * 28 + 2 = 16.
        float mappedWaveValue = mapRange(wave, minWave, maxWave, 2f, 30f);

        water4buf(input.getBuffer(), output.getBuffer(), (int)input.getWidth(), (int)input.getHeight(), (int)input.getWidth(), (int)input.getHeight(), x, y, radius, mappedWaveValue, phase);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void water4buf(Buffer input, Buffer output, int in_wid, int in_hei, int out_wid, int out_hei, float x, float y, float radius, float wave, float phase);

    private float mapRange(float input, float inMin, float inMax, float outMin, float outMax) {
        // Linear map with no clamping, so an input outside inMin..inMax lands outside
        // outMin..outMax; equal bounds make the divisor zero and the float result Infinity or NaN.
        return (input - inMin) / (inMax - inMin) * (outMax - outMin) + outMin;
    }
}
