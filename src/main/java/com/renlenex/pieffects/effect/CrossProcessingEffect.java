/*
 * Applies a cross-processing adjustment driven by contrast, amount and a mode enum, via
 * RenderScript or a native buffer routine chosen by source size. Contrast and amount are
 * percentages turned into fractions and mode is made one-based, so both paths receive identical
 * values.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class CrossProcessingEffect extends MipmapEffect {
    public CrossProcessingEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 source, ImageData2 dest, Map<String, Parameter<?>> parameterMap,
                               CancellationToken cancelToken, NativeTaskIDProvider tasksHandler) {
        // Percent to fraction: a contrast of 50 becomes 0.5, and an amount of 100 becomes 1.0.
        float contrast = ((NumericParameter) parameterMap.get("contrast")).getNumber().floatValue() / 100.0f;
        float amount = ((NumericParameter) parameterMap.get("amount")).getNumber().floatValue() / 100.0f;
        // The enum index is shifted to start at 1, so the first option yields mode 1.
        int mode = ((EnumParameter) parameterMap.get("mode")).getSelectedIndex() + 1;
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            applyCrossProcessing(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), contrast, amount, mode, cancelToken);
            // Blocks until RenderScript finishes so dest holds the result on return.
            getEffectsManager().getRenderScript().finish();
        } else {
            crossprocessing4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), contrast, amount, mode, 0, true, tasksHandler.getTaskId());
        }
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public void applyCrossProcessing(Allocation input, Allocation output, double contrast, double amount, int mode, CancellationToken cancelToken) {
        // The doubles are narrowed to float for the renderer; values that applyMipmap widened from
        // float come back exactly.
        getEffectsManager().crossProcessing(input, output, (float) contrast, (float) amount, mode, cancelToken);
    }

    public static native void crossprocessing4buf(Buffer inBuff, Buffer outBuff, int inW, int inH, int outW, int outH, double contrast, double amount, int type, int blur, boolean useAsm, int taskId);
}
