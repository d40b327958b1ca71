/*
 * Chains a black-and-white pass and a cross-processing pass. The first pass writes into the output
 * image, and the second reads that output and overwrites it. isRenderScriptPreferred, given the
 * image size, picks the engine for both passes: the effects manager's RenderScript allocations, or
 * the static native buffer routines of BlackAndWhiteEffect and CrossProcessingEffect.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;

public class BWCrossEffect extends MipmapEffect {

    public BWCrossEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output,
                               Map<String, Parameter<?>> parameters,
                               final CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int bwFade = ((NumericParameter<?>)parameters.get("bwFade")).getNumber().intValue();
        int bwMode = ((EnumParameter)parameters.get("bwMode")).getSelectedIndex();
        // Contrast and amount arrive as percentages and are turned into fractions, so a value of
        // 50 reaches both engines as 0.5.
        float contrast = ((NumericParameter<?>)parameters.get("contrast")).getNumber().floatValue() / 100.0f;
        float amount = ((NumericParameter<?>)parameters.get("amount")).getNumber().floatValue() / 100.0f;
        int mode = ((EnumParameter)parameters.get("mode")).getSelectedIndex();

        if(isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyBwPass(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), bwMode, bwFade, cancellationTokenSource);
            applyCrossPass(output.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), contrast, amount, mode, cancellationTokenSource);
            // RenderScript.finish blocks until the queued kernels have run, so the output
            // allocation is complete when applyMipmap returns.
            getEffectsManager().getRenderScript().finish();
        }
        else {
            BlackAndWhiteEffect.bw4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), bwMode, bwFade, true, nativeTaskIDProvider.getTaskId());
            // The output buffer is both input and output here, so the cross pass works on the
            // black-and-white result rather than the original. Fade is fixed at 0.
            CrossProcessingEffect.crossprocessing4buf(output.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), contrast, amount, mode, 0, true, nativeTaskIDProvider.getTaskId());
        }
    }

    public void applyBwPass(Allocation in, Allocation out, int mode, int fade,
                            final CancellationToken cancellationTokenSource) {
        getEffectsManager().blackAndWhite(in, out, mode, fade, cancellationTokenSource);
    }

    /**
     * Takes doubles but narrows them to float for the effects manager, so the float fractions from
     * applyMipmap pass through unchanged.
     */
    public void applyCrossPass(Allocation in, Allocation out,
                               double contrast, double amount, int mode,
                               final CancellationToken cancellationTokenSource) {
        getEffectsManager().crossProcess(in, out, (float)contrast, (float)amount, mode, cancellationTokenSource);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }
}
