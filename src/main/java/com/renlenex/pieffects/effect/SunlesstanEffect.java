/*
 * Applies the sunlesstan filter to one mipmap level, using either a RenderScript kernel or a
 * native buffer routine. applyMipmap reads the "mode" choice and asks the base class whether
 * RenderScript suits this image size. If it does, renderWithAllocations hands the input and output
 * allocations to the shared BlurRenderer. Otherwise applyMipmap calls sunlesstan4buf on the raw
 * pixel buffers.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class SunlesstanEffect extends MipmapEffect {

    public SunlesstanEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 inDrawable,
                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {
        // The mode passed on both paths is 1-based, so the first option (index 0) is sent as mode
        // 1.
        final int m = 1 + ((EnumParameter) params.get("mode")).getSelectedIndex();
        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            final Allocation iMalloc = inDrawable.getAllocation(getRenderScript());
            final Allocation outMalloc = outDrawable.getAllocation(getRenderScript());

            renderWithAllocations(iMalloc, outMalloc, m, token);

            // Blocks until the queued kernel has finished, so the output allocation is complete
            // when applyMipmap returns.
            getRenderScript().finish();
            return;
        }

        // The input width and height are passed twice because the output has the same size.
        // memoryLimit is 0, and the priority parameter carries the native task id from
        // tidProvider.
        sunlesstan4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), m, 0, true, tidProvider.getTaskId());
    }

    public void renderWithAllocations(Allocation iMalloc, Allocation outMalloc, int mode, CancellationToken token) {
        BlurRenderer r = getEffectsManager();
        r.sunlesstan(iMalloc, outMalloc, mode, token);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void sunlesstan4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, int mode, int memoryLimit, boolean sameThreadUse, int priority);
}
