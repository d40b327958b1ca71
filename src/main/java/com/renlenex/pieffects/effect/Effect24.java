/*
 * A RenderScript chain of downsample, two kernel passes with a merge, normalisation and gamma,
 * with the native effect244buf as the buffer fallback.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import android.renderscript.Allocation;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class Effect24 extends MipmapEffect {
    public Effect24(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider provider) {
        // The path is chosen per call from the input size. The native call reuses the input
        // dimensions for the output, so both images must be the same size.
        if (isRenderScriptPreferred(inputImageData.getWidth(), inputImageData.getHeight())) {
            process(inputImageData.getAllocation(getRenderScript()), _output.getAllocation(getRenderScript()), executor);
            // Blocks until the queued RenderScript work finishes, so the output is ready on
            // return.
            getEffectsManager().getRenderScript().finish();
        } else {
            effect244buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), 0, true, provider.getTaskId());
        }
    }

    private void process(Allocation mipmapAllocation, Allocation _output, CancellationToken executor) {
        BlurRenderer manager = getEffectsManager();

        // The downsample is given the input's own dimensions, read from its Type, and writes into
        // _output, which every later step works on.
        manager.applyDownsample(mipmapAllocation, _output, mipmapAllocation.getType().getX(), mipmapAllocation.getType().getY(), executor);
        // temp is created from _output and holds the first kernel's result until applyMerge
        // combines it back. It is destroyed right after the merge because no later step reads it.
        Allocation temp = manager.createTemp(_output);

        manager.applyKernel(_output, temp, 7, 13, 17, 0, -8, 25, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, 0, 11, -5, 10, 0, 0, 0, 0, 1, executor);
        manager.applyMerge(_output, temp, executor);
        temp.destroy();
        manager.applyNormalize(_output, executor);
        // The second kernel reads and writes _output itself, after normalisation and before gamma.
        manager.applyKernel(_output, _output, 25, 3, 4, 0, -22, 7, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, executor);
        manager.applyGamma(_output, executor);
    }


    @Override
    public boolean usesRenderScript() {
        return true;
    }


    public static native void effect244buf(Buffer src, Buffer dst, int width1, int height1, int width2, int height2, int mode, boolean useOpenCL, int taskId);
}
