/*
 * Builds a halftone-dot look from a smoothed and blurred copy of the image that is blended back as
 * detail. applyMipmap chooses between renderHalftoneDots on allocations, followed by a finish()
 * wait, and the native halftonedots4buf on buffers. Both receive "pointSize" as the dot size and
 * "contrast" as the dot color.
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

public class HalftoneDotsEffect extends MipmapEffect {
    public HalftoneDotsEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        int dotSize = ((NumericParameter) parameters.get("pointSize")).getNumber().intValue();
        int dotColor = ((NumericParameter) parameters.get("contrast")).getNumber().intValue();
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            renderHalftoneDots(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), dotSize, dotColor, t);
            getEffectsManager().getRenderScript().finish();
            return;
        }
        halftonedots4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), dotSize, dotColor, 0, true, idProvider.getTaskId());
    }

    public void renderHalftoneDots(Allocation input, Allocation output, int dotSize, int dotColor, CancellationToken t) {
        BlurRenderer renderer = getEffectsManager();
        int w = input.getType().getX();
        int h = input.getType().getY();

        Allocation blurred = renderer.createAllocation(w, h);
        renderer.smooth(input, blurred, t);
        // The radius scales with the shorter side. 800 px and dot size 25 give 800 * 25 / 2000 =
        // 10. Sizes small enough to give 0 skip blurInPlace.
        int radius = (Math.min(w, h) * dotSize) / 2000;
        if (radius > 0) {
            renderer.blurInPlace(blurred, radius, t);
        }
        // The box width is forced odd, so 10 becomes 11 and 0 becomes 1. blurred is both the
        // source and the target of this pass.
        renderer.boxBlurPasses(blurred, blurred, (radius * 1) | 1, 1, t);
        // The integer dotColor widens to the blend amount, whereas HDREffect passes a fraction
        // here. blurred is destroyed only after this last use.
        renderer.blendDetail(input, output, dotColor, blurred, t);
        blurred.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void halftonedots4buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, int st_curve, int centerx, int centery, boolean multiThread, int taskId);
}
