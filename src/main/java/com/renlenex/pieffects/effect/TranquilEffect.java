/*
 * Adjusts brightness and contrast on one mipmap level. applyMipmap reads both as ints. When the
 * base class prefers RenderScript for this size, it runs the BlurRenderer tranquil kernel through
 * renderTranquil and waits for it. Otherwise it calls tranquil4buf on the raw buffers.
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

public class TranquilEffect extends MipmapEffect {

    public TranquilEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 inDrawable,
                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {

        final int brightness = ((NumericParameter) params.get("brightness"))
                .getNumber().intValue();
        final int contrast = ((NumericParameter) params.get("contrast"))
                .getNumber().intValue();

        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            final Allocation i = inDrawable.getAllocation(getRenderScript());
            final Allocation o = outDrawable.getAllocation(getRenderScript());
            // Contrast comes before brightness here and in tranquil4buf, the reverse of the order
            // in which they are read above.
            renderTranquil(i, o, contrast, brightness, token);
            // Waits until the kernel is done, so the output allocation is finished before
            // returning.
            getEffectsManager().getRenderScript().finish();
            return;
        }

        // The output size equals the input size, memoryLimit is 0 and the native task id goes
        // last.
        tranquil4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), contrast, brightness, 0, true, tidProvider.getTaskId());
    }

    public void renderTranquil(Allocation i, Allocation o, int contrast,
                               int bright, CancellationToken token) {
        BlurRenderer r = getEffectsManager();
        r.tranquil(i, o, contrast, bright, token);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void tranquil4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, int contrast, int bright, int memoryLimit, boolean sameThreadUse, int priority);
}
