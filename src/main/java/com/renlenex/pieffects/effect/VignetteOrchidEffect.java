/*
 * Applies a fixed orchid look, with no parameters, on one mipmap level. On the RenderScript path
 * renderOrchid chains four BlurRenderer steps; otherwise vignetteorchid4buf works on the raw
 * buffers.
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

public class VignetteOrchidEffect extends MipmapEffect {

    public VignetteOrchidEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 inDrawable,
                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {
        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            final Allocation i = inDrawable.getAllocation(getRenderScript());
            final Allocation out = outDrawable.getAllocation(getRenderScript());
            renderOrchid(i, out, token);
            // Waits for all four kernels to finish before returning.
            getEffectsManager().getRenderScript().finish();
            return;
        }

        // Only sizes, memoryLimit 0 and the task id are passed; the output size equals the input
        // size.
        vignetteorchid4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), 0, true, tidProvider.getTaskId());
    }

    public void renderOrchid(Allocation i, Allocation o, CancellationToken token) {
        BlurRenderer r = getEffectsManager();

        // The colour matrix reads i and writes o. Each later step reads and writes o in place, so
        // this step must run first, and the calls below apply their layers in the order shown.
        r.applyColorMatrix(i, o, 0.77792674f, 0.28278098f, 0.23230086f, 0.08397989f, 0.85444270f,
                -0.027820384f, 0.16116436f, 0.00851816f, 0.51575620f, token);

        r.orchidTone(o, token);

        r.orchidVignette(o, o, 3, 0.25f, token);
        r.orchidFinish(o, token);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void vignetteorchid4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, int memoryLimit, boolean sameThreadUse, int priority);
}
