/*
 * Shifts tint and colour temperature on one mipmap level. applyMipmap scales both slider values to
 * fractions. When the base class prefers RenderScript for this size, it runs the BlurRenderer
 * kernel through renderTints on the allocations. Otherwise it calls tintandtemperature4buf on the
 * raw buffers.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class TintsAndTemperature extends MipmapEffect {

    public TintsAndTemperature(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 inDrawable,
                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {

        // Slider values are divided by 100, so a tint of 25 becomes 0.25; temperature uses the
        // same scale.
        final float tint = ((NumericParameter) params.get("tint")).getNumber().floatValue()
                / 100;
        final float temperature = ((NumericParameter) params.get("temperature"))
                .getNumber().floatValue() / 100;

        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            final Allocation i = inDrawable.getAllocation(getRenderScript());
            final Allocation o = outDrawable.getAllocation(getRenderScript());

            renderTints(i, o, tint, temperature, token);

            // Waits for the kernel to complete before returning, so the output allocation holds
            // the finished result.
            getEffectsManager().getRenderScript().finish();
            return;
        }

        // The output size equals the input size, memoryLimit is 0, and the native task id from
        // tidProvider goes in the last slot.
        tintandtemperature4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), tint, temperature, 0, true, tidProvider.getTaskId());
    }

    public void renderTints(Allocation i, Allocation o, float tint,
                            float temperature, CancellationToken isCanceled) {
        BlurRenderer r = getEffectsManager();

        r.tintAndTemperature(i, o, tint, temperature, isCanceled);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void tintandtemperature4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, float tint, float temperature, int memoryLimit, boolean sameThreadUse, int priority);
}
