/*
 * Gives a cartoon look by combining an edge mask with a smoothed copy of the image. applyMipmap
 * turns five slider values into a mask scale/exponent pair and a magic scale/exponent pair. It
 * then either runs applyCartoonizer on RenderScript allocations or hands the same derived values
 * to the native cartoonizer4buf. applyCartoonizer builds and adjusts the mask first, smooths or
 * copies the image into out, and applies the mask to out last.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class CartoonizerEffect extends MipmapEffect {
    public CartoonizerEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int mask1 = ((NumericParameter<?>)parameters.get("mask1")).getNumber().intValue();
        int mask2 = ((NumericParameter<?>)parameters.get("mask2")).getNumber().intValue();
        int magic1 = ((NumericParameter<?>)parameters.get("magic1")).getNumber().intValue();
        int magic2 = ((NumericParameter<?>)parameters.get("magic2")).getNumber().intValue();
        int median = ((NumericParameter<?>)parameters.get("median")).getNumber().intValue();

        float fval;
        float fvale;
        // maskscale is at least 1, and maskexp is mask2 percent of (maskscale - 1). For example,
        // mask1 = 5 and mask2 = 50 give 4 * 50 / 100 = 2.
        int maskscale = Math.max(mask1, 1);
        fvale = (maskscale - 1) * mask2 / 100.f;
        int maskexp = (int)fvale;

        int magicscale = Math.max(magic2, 1);
        // magicexp follows the same pattern over 255 and is clamped to 0 or more. For example,
        // magic2 = 3 and magic1 = 128 give 2 * 128 / 255 ≈ 1.004, truncated to 1.
        fval = (magicscale - 1) * magic1 / 255.f;
        int magicexp = Math.max((int)fval, 0);

        if(isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyCartoonizer(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()),
                    maskscale, maskexp, magicexp, magicscale, median, cancellationTokenSource);
            getEffectsManager().getRenderScript().finish();
        }
        else {
            cartoonizer4buf(input.getBuffer(), output.getBuffer(),
                    input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(),
                    maskscale, maskexp, magicexp, magicscale, median, 0, true, nativeTaskIDProvider.getTaskId());
        }
    }

    public void applyCartoonizer(Allocation in, Allocation out,
                                int maskscale, int maskexp, int magicexp, int magicscale, int median,
                                final CancellationToken cancellationTokenSource) {
        BlurRenderer blurRenderer = getEffectsManager();
        final int w = in.getType().getX();
        final int h = in.getType().getY();

        int kl, fl, kd;
        // Kernel sizes scale with the shorter side and are forced odd by |1, which applies after
        // the arithmetic. For 1000x800 with maskscale 5: kl = 800 * 5 / 500 = 8, then 9. With
        // maskexp 2, fl = 3.
        kl = ((int) Math.min(w, h) * maskscale / 500) | 1;
        fl = ((int) Math.min(w, h) * maskexp / 500) | 1;

        // kd uses a per-mille scale. A median of 10 on an 800-pixel short side gives 8, then 9; a
        // small median gives 1.
        kd = (int) Math.min(w, h) * median / 1000 | 1;

        Allocation smallx = blurRenderer.createAllocation(w, h);
        blurRenderer.grayscale(in, smallx, cancellationTokenSource);
        Allocation smallmask = blurRenderer.createMaskAllocation(w, h);
        Allocation largemask = blurRenderer.createAllocation(w, h);
        blurRenderer.buildEdgeMask(kl, fl, smallx, smallmask, largemask, cancellationTokenSource);
        // Only largemask is needed after buildEdgeMask, so the grayscale allocation and the small
        // mask are freed immediately.
        smallx.destroy();
        smallmask.destroy();

        blurRenderer.adjustMask(magicexp, magicscale, largemask, cancellationTokenSource);

        int rad = kd;
        int passes = 4;
        // kd is always odd, so smoothing runs only when it is 3 or more. The image goes through an
        // ARGB_8888 bitmap copy, four passes, and back into out, and the bitmap is then recycled.
        if (rad > 1) {
            Bitmap initmask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            in.copyTo(initmask);
            blurRenderer.smoothBitmap(initmask, passes, rad, cancellationTokenSource);
            out.copyFrom(initmask);
            initmask.recycle();
        } else {
            // With radius 1 the image is copied unchanged into out, so applyMask still has a base
            // to work on.
            out.copy2DRangeFrom(0, 0, w, h, in, 0, 0);
        }

        blurRenderer.applyMask(out, largemask, cancellationTokenSource);
        largemask.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    static public native void cartoonizer4buf(Buffer ibuffer, Buffer obuffer,
                                             int framew, int frameh,
                                             int texw, int texh,
                                             int maskscale, int maskexp,
                                             int magicexp, int magicscale,
                                             int median, int fade,
                                             boolean isImage, int taskId);
}
