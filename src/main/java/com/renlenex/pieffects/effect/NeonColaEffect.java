/*
 * Applies a neon-style effect to one mipmap level on one of two paths chosen by image size. On the
 * RenderScript path, a blurred copy of the source goes with the original into the renderer's
 * neonCola kernel. On the CPU path, a native routine writes into a destination of the same
 * dimensions. Both paths read the same three numeric parameters.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class NeonColaEffect extends MipmapEffect {

    public NeonColaEffect(EffectsContext context) {
        super(context);
    }

    public static native void neoncola4buf(Buffer srcB, Buffer dstB, int srcW, int srcH, int dstW, int dstH, int spectrum, int amount, int fade, int adjH, boolean adjustASpect, int taskId);

    @Override
    protected void applyMipmap(ImageData2 src, ImageData2 dest, Map<String, Parameter<?>> params, CancellationToken token, NativeTaskIDProvider taskIDProvider) {
        // Each parameter value is truncated to int, so a value of 37.9 for "lines" becomes a
        // spectrum of 37.
        int spectrum = ((NumericParameter) params.get("lines")).getNumber().intValue();
        int amount = ((NumericParameter) params.get("brightness")).getNumber().intValue();
        int fade = ((NumericParameter) params.get("contrast")).getNumber().intValue();
        if (isRenderScriptPreferred(src.getWidth(), src.getHeight())) {
            runRenderScript(src.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), spectrum, amount, fade, token);
            // finish() blocks until all queued RenderScript work has run, so dest already holds
            // the result when applyMipmap returns to its caller.
            getEffectsManager().getRenderScript().finish();
        } else
            neoncola4buf(src.getBuffer(), dest.getBuffer(), src.getWidth(), src.getHeight(),
                    src.getWidth(), src.getHeight(), spectrum, amount, fade, 0, true, taskIDProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    /**
     * Allocates a scratch allocation the size of src and blurs src into it. It hands both the
     * original and the blurred copy to neonCola, then destroys the scratch allocation because
     * nothing else references it.
     */
    public void runRenderScript(Allocation src, Allocation dest, int spectrum, int luma, int fade, CancellationToken token) {
        BlurRenderer blurRenderer = getEffectsManager();
        Allocation tmp = blurRenderer.createAllocation(src.getType().getX(), src.getType().getY());
        blurRenderer.blur(src, tmp, token);
        blurRenderer.neonCola(src, dest, spectrum, luma, fade, tmp, token);
        tmp.destroy();
    }
}
