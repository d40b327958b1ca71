/*
 * Produces a dusk look on one mipmap level from a single "vignette" percentage, through
 * RenderScript or a native buffer routine chosen by the source size.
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

public class DuskEffect extends MipmapEffect {
    public DuskEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 source, ImageData2 dest, Map<String, Parameter<?>> parameterMap,
                               CancellationToken cancelToken, NativeTaskIDProvider tasksHandler) {
        // Percent to fraction, so a vignette of 40 becomes 0.4.
        float amount = ((NumericParameter) parameterMap.get("vignette")).getNumber().floatValue() / 100.0f;
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            applyDusk(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), amount, cancelToken);
            // Waits for all three queued RenderScript stages to complete before returning.
            getEffectsManager().getRenderScript().finish();
        } else {
            // The native path gets vignette type 0 and the fractional amount, with the source size
            // for both input and output.
            dusk4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), 0, amount, true, tasksHandler.getTaskId());
        }
    }

    private void applyDusk(Allocation input, Allocation output, float amount, CancellationToken cancelToken) {
        BlurRenderer renderer = getEffectsManager();
        // The vignette writes from input into output; tint and finish then work on output in
        // place, so this order must be kept.
        renderer.duskVignette(input, output, amount, input.getType().getX(), input.getType().getY(), -110, cancelToken);
        renderer.duskTint(output, 193, 55, 7, 20, 193, 5, 23, 44, 193, cancelToken);
        renderer.duskFinish(output, cancelToken);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void dusk4buf(Buffer inBuff, Buffer outBuff, int inW, int inH, int outW, int outH, int vignetType, float amount, boolean useAsm, int taskId);
}
