/*
 * Maps colours through a single RenderScript color-map pass when that path is preferred, and
 * otherwise runs the native effect144buf on the image buffers.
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

public class Effect14 extends MipmapEffect {
    public Effect14(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider provider) {
        // The path is chosen per call from the input size. The native fallback receives the input
        // dimensions for the output as well, so both images must share a size.
        if (isRenderScriptPreferred(inputImageData.getWidth(), inputImageData.getHeight())) {
            process(inputImageData.getAllocation(getRenderScript()), _output.getAllocation(getRenderScript()), executor);
            // finish blocks until the RenderScript queue drains, so _output is complete on return.
            getEffectsManager().getRenderScript().finish();
        } else {
            effect144buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), 0, true, provider.getTaskId());
        }
    }

    public void process(Allocation input, Allocation _output, CancellationToken executor) {
        BlurRenderer manager = getEffectsManager();
        // One call reads input and writes _output, with the cancellation token passed along.
        manager.applyColorMap(input, _output, executor);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void effect144buf(Buffer src, Buffer dst, int width1, int height1, int width2, int height2, int mode, boolean useOpenCL, int taskId);
}
