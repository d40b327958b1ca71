/*
 * Builds a black-and-white Orton look in two stages. A black-and-white pass writes the output,
 * then an Orton pass blurs that output and blends it back onto itself. The blur setting is first
 * mapped to a radius percentage of at least 1. Both the RenderScript branch and the native branch
 * use that radius, and isRenderScriptPreferred chooses between them.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;

public class BWOrtonEffect extends MipmapEffect {
    public BWOrtonEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, final CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int bwFade = ((NumericParameter<?>)parameters.get("bwFade")).getNumber().intValue();
        int bwMode = ((EnumParameter)parameters.get("bwMode")).getSelectedIndex();
        int blur = ((NumericParameter<?>)parameters.get("blur")).getNumber().intValue();
        // Amount and upperIntensity stay raw integers. Nothing is divided by 100 before they reach
        // either engine.
        int amount = ((NumericParameter<?>)parameters.get("amount")).getNumber().intValue();
        int upperIntensity = ((NumericParameter<?>)parameters.get("upperIntensity")).getNumber().intValue();

        int min = ((NumericParameter<?>)parameters.get("blur")).getMinValue().intValue();
        int max = ((NumericParameter<?>)parameters.get("blur")).getMaxValue().intValue();

        // Blur position within its range, scaled to a radius in percent of the shorter side
        int intRadius = blur * 45 / (max - min);
        // Worked example: blur 50 with bounds 0..100 gives 50*45/100 = 22. A result of 0 or below,
        // such as blur 1 on that span (45/100 = 0), is raised to 1, so the blur never gets a zero
        // radius.
        if (intRadius <= 0)
            intRadius = 1;
        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyBwPass(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), bwMode, bwFade, cancellationTokenSource);
            applyOrtonPass(output.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), intRadius, amount, upperIntensity, cancellationTokenSource);
            getEffectsManager().getRenderScript().finish();
        }
        else {
            BlackAndWhiteEffect.bw4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), bwMode, bwFade, true, nativeTaskIDProvider.getTaskId());
            // The output buffer is both source and destination, so the Orton stage reads the
            // black-and-white result. Fade is fixed at 0.
            OrtonEffect.orton4buf(output.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), intRadius, amount, upperIntensity, 0, true, nativeTaskIDProvider.getTaskId());
        }
    }

    public void applyBwPass(Allocation in, Allocation out, int mode, int fade,
                            final CancellationToken cancellationTokenSource) {
        getEffectsManager().blackAndWhite(in, out, mode, fade, cancellationTokenSource);
    }

    /**
     * Uses one scratch allocation shaped like out. prepareOrton fills tmp from the black-and-white
     * image, blur reads tmp into out, and blendOrton combines out with tmp; tmp is then destroyed.
     * In applyMipmap, bwPass and out are the same allocation, so the order matters: bwPass is read
     * only by prepareOrton, before blur overwrites out.
     */
    protected void applyOrtonPass(Allocation bwPass, Allocation out,
                                  int intRadius, int opacity, int upperIntensity,
                                  final CancellationToken cancellationTokenSource) {
        BlurRenderer blurRenderer = getEffectsManager();

        int w = bwPass.getType().getX();
        int h = bwPass.getType().getY();

        Allocation tmp = blurRenderer.createAllocationLike(out);
        blurRenderer.prepareOrton(bwPass, tmp, cancellationTokenSource);
        // The blur radius is a percentage of the shorter side, forced odd by |1, which applies
        // after the arithmetic. For 1000x800 and intRadius 22: 800*22/100 = 176, then 177.
        blurRenderer.blur(tmp, out, Math.min(w, h) * intRadius / 100 | 1, 1, cancellationTokenSource);
        blurRenderer.blendOrton(out, opacity, upperIntensity, tmp, cancellationTokenSource);
        tmp.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }
}
