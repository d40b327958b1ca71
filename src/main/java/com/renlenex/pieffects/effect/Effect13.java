/*
 * Applies a single matrix pass through RenderScript when that path is preferred, and otherwise the
 * native effect134buf on the image buffers.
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

public class Effect13 extends MipmapEffect {
    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider provider) {
        // The path is chosen per call from the input size. The native call gets the input width
        // and height for both source and destination, so the output must match the input size.
        if (isRenderScriptPreferred(inputImageData.getWidth(), inputImageData.getHeight())) {
            process(inputImageData.getAllocation(getRenderScript()), _output.getAllocation(getRenderScript()), executor);
            // Waits for the queued RenderScript work, so the output allocation is filled before
            // returning.
            getEffectsManager().getRenderScript().finish();
        } else {
            effect134buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), 0, true, provider.getTaskId());
        }
    }

    public void process(Allocation input, Allocation _output, CancellationToken executor) {
        input.getType().getX();
        input.getType().getY();
        BlurRenderer effectManager = getEffectsManager();
        // A single step reads input and writes _output, with the cancellation token passed along.
        effectManager.applyMatrix(input, _output, executor);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public Effect13(EffectsContext context) {
        super(context);
    }

    public static native void effect134buf(Buffer src, Buffer dst, int width1, int height1, int width2, int height2, int mode, boolean useOpenCL, int taskId);
}
