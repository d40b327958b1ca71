/*
 * Applies a colour-matrix adjustment, then exposure and a dimension step, in RenderScript, or the
 * native effect404buf on buffers.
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

public class Effect40 extends MipmapEffect {
    public Effect40(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputImageData, ImageData2 _output, Map<String, Parameter<?>> _params, CancellationToken executor, NativeTaskIDProvider provider) {
        // The path is chosen per call from the input size. The native fallback uses the input
        // dimensions for both source and destination, so the sizes must match.
        if (isRenderScriptPreferred(inputImageData.getWidth(), inputImageData.getHeight())) {
            process(inputImageData.getAllocation(getRenderScript()), _output.getAllocation(getRenderScript()), executor);
            // Blocks until the RenderScript queue drains, so _output is ready on return.
            getEffectsManager().getRenderScript().finish();
        } else {
            effect404buf(inputImageData.getBuffer(), _output.getBuffer(), inputImageData.getWidth(), inputImageData.getHeight(), inputImageData.getWidth(), inputImageData.getHeight(), 0, true, provider.getTaskId());
        }
    }

    private void process(Allocation mipmapAllocation, Allocation _output, CancellationToken executor) {
        int w, h;
        BlurRenderer manager = getEffectsManager();
        // Width and height are read from the input allocation before any pass runs, and are handed
        // to applyDimensions at the end.
        w = mipmapAllocation.getType().getX();
        h = mipmapAllocation.getType().getY();
        // The nine coefficients are passed as given. The result lands in _output, which exposure
        // and applyDimensions then modify in place.
        manager.applyColorMatrix(mipmapAllocation, _output, 0.8594344f, 0.076001555f, 0.086131945f, -0.031341106f, 0.948999f, -0.020672958f, -0.010291035f, -0.033200335f, 0.9027592f, executor);
        manager.applyExposure(_output, 1.05f, executor);

        manager.applyDimensions(_output, w, h, executor);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void effect404buf(Buffer src, Buffer dst, int width1, int height1, int width2, int height2, int mode, boolean useOpenCL, int taskId);
}
