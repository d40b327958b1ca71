/*
 * A fixed effect with two implementations: a RenderScript chain of blur, curve and finishing
 * passes, or the native effect124buf working on raw buffers.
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

public class Effect12 extends MipmapEffect {
    public Effect12(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider provider) {
        // The path is chosen per call from the input size. The native call receives the input
        // width and height for both source and destination, so the output must match the input
        // size.
        if (isRenderScriptPreferred(inputImageData.getWidth(), inputImageData.getHeight())) {
            process(inputImageData.getAllocation(getRenderScript()), _output.getAllocation(getRenderScript()), executor);
            // finish blocks until the queued RenderScript work is done, so the output is complete
            // when applyMipmap returns.
            getEffectsManager().getRenderScript().finish();
        } else {
            effect124buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), 0, true, provider.getTaskId());
        }
    }

    public void process(Allocation input, Allocation _output, CancellationToken executor) {

        BlurRenderer manager = getEffectsManager();
        // The blur writes into _output, and the curve and finishing steps then work on _output in
        // place, each reading the previous step's result.
        manager.applyBlur(input, _output, 77, 0.09f, executor);
        manager.applyCurve(_output, _output, 2.69f, 8.11f, 1.98f, 4.94f, 30, 10, executor);
        manager.finishAllocation(_output, executor);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void effect124buf(Buffer src, Buffer dst, int width1, int height1, int width2, int height2, int mode, boolean useOpenCL, int taskId);
}
