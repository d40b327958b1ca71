/*
 * Smooths the image with bilateral and median passes, clamps it, then blends it with a further
 * bilateral copy, all in RenderScript. The native effect44buf is the buffer fallback.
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

public class Effect4 extends MipmapEffect {

    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider provider) {
        // The path is chosen per call from the input size. The native call is given the input
        // dimensions for both buffers, so the output must match the input.
        if (isRenderScriptPreferred(inputImageData.getWidth(), inputImageData.getHeight())) {
            process(inputImageData.getAllocation(getRenderScript()), _output.getAllocation(getRenderScript()), executor);
            // Waits for the queued RenderScript work, so _output is complete before returning.
            getEffectsManager().getRenderScript().finish();
        } else {
            effect44buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), 0, true, provider.getTaskId());
        }
    }

    public void process(Allocation input, Allocation _output, CancellationToken executor) {

        BlurRenderer manager = getEffectsManager();
        // smoothed is a scratch allocation created from _output for the first bilateral pass. The
        // median reads it into _output, after which smoothed is destroyed because nothing else
        // needs it.
        Allocation smoothed = manager.createTemp(_output);
        manager.applyBilateral(input, smoothed, 5, 2, executor);

        manager.applyMedian(smoothed, _output, 8, executor);
        smoothed.destroy();
        manager.applyClamp(_output, executor);
        // A second scratch holds a bilateral copy of _output, which the screen, overlay and
        // multiply steps combine with _output. It is destroyed only after the last of those steps.
        Allocation temp = manager.createTemp(_output);

        manager.applyBilateral(_output, temp, 16, 3, executor);
        manager.applyScreen(_output, temp, executor);
        manager.applyExposure(_output, 1.12f, executor);
        manager.applyOverlay(_output, temp, executor);
        manager.applyMultiply(_output, temp, executor);

        temp.destroy();


        // The final pass runs on _output after both scratch allocations are gone.
        manager.applyFinish(_output, executor);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }


    public Effect4(EffectsContext context) {
        super(context);
    }

    public static native void effect44buf(Buffer src, Buffer dst, int width1, int height1, int width2, int height2, int mode, boolean useOpenCL, int taskId);
}
