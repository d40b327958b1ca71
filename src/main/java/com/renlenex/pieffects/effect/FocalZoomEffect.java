/*
 * Applies a zoom blur around a chosen center, limits it with a radial mask and fades it back
 * toward the original. When isRenderScriptPreferred allows, renderFocalZoom chains BlurRenderer
 * passes on allocations and the RenderScript queue is finished before returning. Otherwise the
 * native focalzoom4buf works on the buffers. Both paths receive the same values in the same order:
 * zoom amount, center in pixels, mask radius, hardness, mode index and fade.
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

public class FocalZoomEffect extends MipmapEffect {
    public FocalZoomEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        int strength = ((NumericParameter) parameters.get("fade")).getNumber().intValue();
        // An index into the enum's choices. A value of 0 skips the extra applyZoomMode pass in
        // renderFocalZoom.
        int blur = ((EnumParameter) parameters.get("mode")).getSelectedIndex();
        int sharpen = ((NumericParameter) parameters.get("blur")).getNumber().intValue();
        int radius = ((NumericParameter) parameters.get("size")).getNumber().intValue();
        int smooth = ((NumericParameter) parameters.get("hardness")).getNumber().intValue();

        // the center is given in percent of the image size
        int x = (int) ((((float) source.getWidth()) * ((NumericParameter) parameters.get("centerX")).getNumber().floatValue()) / 100.0f);
        // For a 1000x800 image with both centers at 50, the center lands at pixel (500, 400).
        int y = (int) ((((float) source.getHeight()) * ((NumericParameter) parameters.get("centerY")).getNumber().floatValue()) / 100.0f);
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            renderFocalZoom(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), sharpen, x, y, radius, smooth, blur, strength, t);
            getEffectsManager().getRenderScript().finish();
        } else {
            focalzoom4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), sharpen, x, y, radius, smooth, blur, strength, true, idProvider.getTaskId());
        }
    }

    /**
     * Arguments bind by position. strength receives the "blur" amount, blur receives "hardness",
     * blurMode receives the mode index and fade receives "fade".
     */
    public void renderFocalZoom(Allocation input, Allocation output, int strength, int centerX, int centerY, int radius, int blur, int blurMode, int fade, CancellationToken t) {
        BlurRenderer renderer = getEffectsManager();
        int w = input.getType().getX();
        int h = input.getType().getY();
        Allocation t2;
        // A fade of 100 keeps the original. The input is copied over directly and no temporary
        // allocation is created.
        if (fade == 100) {
            output.copy2DRangeFrom(0, 0, w, h, input, 0, 0);
            return;
        } else {
            // The zoom blur fills output first, because the later steps read both input and
            // output.
            renderer.zoomBlur(input, output, strength, centerX, centerY, t);
            t2 = renderer.createAllocation(w, h);

            // hardness splits the mask radius into an inner and an outer radius
            int mask_r = Math.max(1, Math.min(w, h) * radius / 200);
            // For a 1000x800 image with radius 50, mask_r = 800 * 50 / 200 = 200. Hardness 50 then
            // gives an inner radius of 200 * 50 / 101 = 99 and an outer radius of 200 * (2 -
            // 0.495) = 301. Math.max keeps mask_r at least 1.
            renderer.drawRadialMask(centerX, centerY, t2, (int) ((float) mask_r * blur / 101.0f), (int) (mask_r * (2.0f - blur / 101.0f)), t);
            renderer.blendWithMask(input, output, t2, t);
            t2.destroy();
            if (blurMode != 0) {
                renderer.applyZoomMode(input, output, blurMode, t);
            }
            if (fade != 0) {
                // The fade percent becomes a 0..255 weight. Fade 40 gives (60 * 255) / 100 = 153,
                // and fade 0 skips this call.
                renderer.fadeWithSource(input, output, ((100 - fade) * 255) / 100, t);
            }
        }
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void focalzoom4buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, int ng_mode, int mldist, int mlx, int mly, int mlruba, int mellen, int mball, boolean multiThread, int taskId);
}
