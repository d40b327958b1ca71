/*
 * Applies a vignette with a chosen colour, size and mode on one mipmap level. applyMipmap reads
 * the colour, the "size" value as the radius, and a 1-based mode. It then either hands the
 * allocations to renderVignette, which adds the input's dimensions for the BlurRenderer kernel, or
 * calls vignette4buf on the raw buffers.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class VignetteEffect extends MipmapEffect {
    public VignetteEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 inDrawable,
                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {

        // A packed colour int, passed unchanged to both paths.
        final int color = ((ColorParameter) params.get("color"))
                .getColor();
        final int radius = ((NumericParameter) params.get("size"))
                .getNumber().intValue();
        // The first option (index 0) becomes mode 1.
        final int m = 1 + ((EnumParameter) params.get("mode")).getSelectedIndex();

        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            final Allocation i = inDrawable.getAllocation(getRenderScript());
            final Allocation out = outDrawable.getAllocation(getRenderScript());

            renderVignette(i, out, color, radius, m, token);
            // Waits for the kernel, so the output is complete when this method returns.
            getEffectsManager().getRenderScript().finish();
            return;
        }

        // Colour, radius and mode match the RenderScript path; the output size equals the input
        // size and the task id goes last.
        vignette4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), color, radius, m, 0, true, tidProvider.getTaskId());
    }

    public void renderVignette(Allocation iMalloc, Allocation outMalloc,
                               int color, int radius, int mode, CancellationToken token) {
        BlurRenderer r = getEffectsManager();
        // X and Y of the input allocation's Type are its width and height in elements; only the
        // input's size is read and passed on.
        int x = iMalloc.getType().getX();
        int y = iMalloc.getType().getY();
        r.vignette(iMalloc, outMalloc, color, radius, mode, x, y, token);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void vignette4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, int color, int radius, int mode, int memoryLimit, boolean sameThreadUse, int priority);
}
