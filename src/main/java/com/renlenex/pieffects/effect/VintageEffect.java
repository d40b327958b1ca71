/*
 * Applies a vintage look with a strength and a mode on one mipmap level. applyMipmap turns
 * "amount" into a fraction and the mode into a 1-based number. It then either runs the
 * BlurRenderer vintage kernel through renderVintage when RenderScript is preferred, or calls
 * vintage4buf on the raw buffers.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class VintageEffect extends MipmapEffect {

    public VintageEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inDrawable,
                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {
        // Divided by 100, so 75 becomes 0.75.
        final float amount = ((NumericParameter) params.get("amount")).getNumber().floatValue() / 100;
        // The first option (index 0) becomes mode 1.
        final int m = 1 + ((EnumParameter) params.get("mode")).getSelectedIndex();
        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            final Allocation iMalloc = inDrawable.getAllocation(getRenderScript());
            final Allocation outMalloc = outDrawable.getAllocation(getRenderScript());

            renderVintage(iMalloc, outMalloc, amount, m, token);

            // Waits for the kernel, so the output allocation is complete on return.
            getEffectsManager().getRenderScript().finish();
            return;
        }

        // The float amount widens to double for the native call; the output size equals the input
        // size and the task id goes last.
        vintage4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), amount, m, 0, true, tidProvider.getTaskId());
    }

    /**
     * amount arrives as a float widened to double and is cast back to float for the kernel.
     */
    public void renderVintage(Allocation iMalloc, Allocation outMalloc, double amount, int mode, CancellationToken token) {
        BlurRenderer r = getEffectsManager();
        r.vintage(iMalloc, outMalloc, (float) amount, mode, token);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void vintage4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, double amount, int mode, int memoryLimit, boolean sameThreadUse, int priority);
}
