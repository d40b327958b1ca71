/*
 * Posterizes a mipmap level, turning the colors parameter into a count between 2 and 255 and using
 * details to set how much the image is blurred first. When RenderScript is preferred for the image
 * size, applyPosterizeMipmap blurs or copies the source and then passes a 50×50 thumbnail of it to
 * the renderer's posterize. Other images go to the native posterize4buf, which receives details
 * unchanged as its space argument.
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

public class PosterizeEffect extends MipmapEffect {

    public PosterizeEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 inputOut, Map<String, Parameter<?>> params, CancellationToken ct, NativeTaskIDProvider provider) {
        // details is truncated to an integer; the RenderScript path compares it against 100 and
        // the native path forwards it as is.
        int details = ((NumericParameter) params.get("details")).getNumber().intValue();
        float colorsValue = ((NumericParameter) params.get("colors")).getNumber().floatValue();
        float min = ((NumericParameter) params.get("colors")).getMinValue().floatValue();
        float max = ((NumericParameter) params.get("colors")).getMaxValue().floatValue();
        // With a colors range of 0..100 set to 50, the mapping below gives 0.5 * 253 + 2 = 128.5,
        // which truncates to 128.
        float mapMax = 255;
        float mapMin = 2;
        // Maps the colors parameter onto the range 2..255
        int colors = (int) (((colorsValue - min) / (max - min)) * (mapMax - mapMin) + mapMin);
        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyPosterizeMipmap(input.getAllocation(getRenderScript()),
                    inputOut.getAllocation(getRenderScript()), colors, details, ct);

            BlurRenderer renderer = getEffectsManager();
            // finish blocks until the queued RenderScript work completes, so inputOut holds the
            // result when this method returns.
            renderer.getRenderScript().finish();
        } else {
            // The whole image is processed, so its width and height serve as both the rectangle
            // and the source size; flags is 0 and the call blocks under the provider's task id.
            PosterizeEffect.posterize4buf(input.getBuffer(), inputOut.getBuffer(), input.getWidth(),
                    input.getHeight(), input.getWidth(), input.getHeight(), colors, details, 0, true, provider.getTaskId());
        }
    }

    public void applyPosterizeMipmap(Allocation fromAllocation, Allocation intoAllocation, int colors, int details, final CancellationToken ct) {
        BlurRenderer renderer = getEffectsManager();
        int width = fromAllocation.getType().getX();
        int height = fromAllocation.getType().getY();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        fromAllocation.copyTo(bitmap);
        // The unfiltered thumbnail is built from a full-size copy that is recycled at once; only
        // the 50×50 allocation outlives this step, and it is destroyed after posterize.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
        bitmap.recycle();
        Allocation compareAllocation = renderer.createAllocation(scaledBitmap);
        scaledBitmap.recycle();
        int radius;
        if (details < 100) {
            // The radius shrinks as details grows: a 1000×800 source with details 50 gives 800 *
            // 50 / 2000 = 20, and OR-ing with 1 makes it 21, so the radius is always odd and at
            // least 1.
            radius = Math.min(width, height) * (100 - details) / 2000;
            radius = radius | 1;
            renderer.blur(fromAllocation, intoAllocation, radius, 2, ct);
        } else {
            // At details 100 or more nothing is blurred; the source is copied unchanged into the
            // target, which posterize then works on in place.
            intoAllocation.copy2DRangeFrom(0, 0, width, height, fromAllocation, 0, 0);
        }
        renderer.posterize(intoAllocation, colors, compareAllocation, ct);
        compareAllocation.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void posterize4buf(Buffer src, Buffer dst, int rect_w, int rect_h, int src_w, int src_h, int colors, int space, int flags, boolean blocking, int taskId);
}
