/*
 * Applies a black-and-white pass and then a vintage pass to the same image; the vintage stage
 * reads and overwrites the output the first stage produced. isRenderScriptPreferred picks between
 * the effects manager's RenderScript kernels and the static native routines of BlackAndWhiteEffect
 * and VintageEffect.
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

public class BWVintageEffect extends MipmapEffect {

    public BWVintageEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, final CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int bwFade = ((NumericParameter<?>)parameters.get("bwFade")).getNumber().intValue();
        int bwMode = ((EnumParameter)parameters.get("bwMode")).getSelectedIndex();
        // Amount is a percentage scaled to a fraction, so 80 becomes 0.8. The mode index below is
        // shifted by one, so the first choice reaches both engines as 1.
        float amount = ((NumericParameter<?>)parameters.get("amount")).getNumber().floatValue() / 100.0f;
        int mode = ((EnumParameter)parameters.get("mode")).getSelectedIndex() + 1;

        if(isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyBwPass(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), bwMode, bwFade, cancellationTokenSource);
            applyVintagePass(output.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), amount, mode, cancellationTokenSource);
            // finish waits for both queued passes, so the output is complete when the method
            // returns.
            getEffectsManager().getRenderScript().finish();
        }
        else {
            BlackAndWhiteEffect.bw4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), bwMode, bwFade, true, nativeTaskIDProvider.getTaskId());
            // Reads and writes the output buffer, so the vintage look is applied to the
            // black-and-white result. Fade is fixed at 0 on this branch.
            VintageEffect.vintage4buf(output.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), amount, mode, 0, true, nativeTaskIDProvider.getTaskId());
        }
    }


    public void applyBwPass(Allocation in, Allocation out, int mode, int fade,
                            final CancellationToken cancellationTokenSource) {
        getEffectsManager().blackAndWhite(in, out, mode, fade, cancellationTokenSource);
    }

    /**
     * Narrows amount to float for the effects manager. When called from applyMipmap it is already
     * a float fraction.
     */
    public void applyVintagePass(Allocation in, Allocation out, double amount,
                                 int mode, final CancellationToken cancellationTokenSource) {
        getEffectsManager().vintage(in, out, (float)amount, mode, cancellationTokenSource);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }
}
