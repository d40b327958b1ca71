/*
 * Applies the fixed vintage ivory look, which has no parameters, on one mipmap level. When the
 * base class prefers RenderScript for this size, it uses the BlurRenderer vintageIvory kernel
 * through renderIvory. Otherwise it uses vintageivory4buf on the raw buffers.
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

public class VintageIvoryEffect extends MipmapEffect {
    public VintageIvoryEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 inDrawable,
                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {
        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            Allocation i = inDrawable.getAllocation(getRenderScript());
            Allocation out = outDrawable.getAllocation(getRenderScript());

            renderIvory(i, out, token);
            // Waits for the kernel to finish, so the output allocation is complete when
            // applyMipmap returns.
            getEffectsManager().getRenderScript().finish();
            return;
        }

        // The output dimensions repeat the input's, memoryLimit is 0, and the task id goes in the
        // last slot.
        vintageivory4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), 0, true, tidProvider.getTaskId());
    }

    public void renderIvory(Allocation i, Allocation o, CancellationToken token) {
        BlurRenderer r = getEffectsManager();
        r.vintageIvory(i, o, token);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void vintageivory4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, int memoryLimit, boolean sameThreadUse, int priority);
}
