/*
 * Gives one mipmap level a warm amber grade, choosing by image size between a RenderScript
 * pipeline and the native warmingamber4buf routine. The RenderScript branch wraps both images as
 * allocations and runs applyWarmingAmber. That method chains a color-matrix pass, a contrast pass
 * and a second color-matrix toning pass through the shared effects manager. Both branches write an
 * output with the input's width and height.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class WarmingAmberEffect extends MipmapEffect {

    public WarmingAmberEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameterMap, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider) {
        if(isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
                Allocation alloc_in = input.getAllocation(getRenderScript());
                Allocation alloc_out = output.getAllocation(getRenderScript());
                applyWarmingAmber(alloc_in, alloc_out, cancellationToken);
                // RenderScript runs asynchronously, so finish blocks until every queued pass has
                // written alloc_out before the method returns.
                getEffectsManager().getRenderScript().finish();
        } else {
            // The input size is passed as both source and destination size, so the native routine
            // produces a same-size image.
            warmingamber4buf(input.getBuffer(), output.getBuffer(), (int)input.getWidth(), (int)input.getHeight(), (int)input.getWidth(), (int)input.getHeight(), 0, true, taskIDProvider.getTaskId());
        }
    }

    @Override
    public boolean usesRenderScript() {
        // Reports true even though applyMipmap may take the native branch; it only states that
        // RenderScript may be used.
        return true;
    }

    public static native void warmingamber4buf(Buffer input, Buffer output, int in_wid, int in_hei, int out_wid, int out_hei, int in_out, boolean crop, int tid);

    public void applyWarmingAmber(Allocation input, Allocation output, CancellationToken cancellationToken) {

        // apply warming filter
        BlurRenderer effectsManager = getEffectsManager();

        effectsManager.applyColorMatrix(input, output,
                0.6902736f , 0.31083983f , 0.18178019f , 0.12752865f ,
                0.81724995f , 0.0023838521f, 0.16134284f , 0.13271363f ,
                0.49147716f, cancellationToken);


        // adjust contrast
        float contrastParam = 0.25f;
        effectsManager.prepareContrast(output, cancellationToken);
        // contOutput aliases output, so contrast is adjusted in place and the toning pass reads
        // and writes the same allocation; the prepare, adjust and finish calls bracket that
        // in-place step.
        Allocation contOutput = output;
        effectsManager.adjustContrast(output, contOutput, 3, contrastParam, cancellationToken);
        effectsManager.finishContrast(output, cancellationToken);

        // apply color toning
        effectsManager.applyColorMatrix(contOutput, output,
                0.89789546f , 0.05072874f, 0.1292816f  , 0.04905615f , 0.9839892f   , -0.03334523f,
                0.015641356f, -0.05293298f, 0.8270896f  , cancellationToken);
        effectsManager.finishToning(contOutput, cancellationToken);
    }

}
