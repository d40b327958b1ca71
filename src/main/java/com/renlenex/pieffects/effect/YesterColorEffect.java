/*
 * Blends an image through masks derived from itself and can paint solid corner caps in a chosen
 * color, driven by the color and roundCorner parameters. When RenderScript is preferred for the
 * input size, applyColorWithRoundedCorners extracts a full-size mask and builds a second mask from
 * a copy shrunk to at most 640 pixels per side. It then calls blendWithMasks with input, output
 * and both masks, and hands the result to drawRoundedCorners if roundCorner is nonzero. Otherwise
 * the native yestercolor4buf routine receives the raw color and roundCorner values. Each
 * intermediate bitmap and allocation is freed inside the method that creates it.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class YesterColorEffect extends MipmapEffect {

    public YesterColorEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameterMap, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider) {
        final int color = ((ColorParameter) parameterMap.get("color")).getColor();
        final int roundCorner = ((NumericParameter)parameterMap.get("roundCorner")).getNumber().intValue();

        if(isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            Allocation alloc_in = input.getAllocation(getRenderScript());
            Allocation alloc_out = output.getAllocation(getRenderScript());
            // Only this branch reduces roundCorner to a flag; any nonzero value turns the corners
            // on.
            applyColorWithRoundedCorners(alloc_in, alloc_out, color, roundCorner != 0, cancellationToken);
            // finish waits for queued RenderScript work so alloc_out is complete when the method
            // returns.
            getEffectsManager().getRenderScript().finish();
        } else {
            yestercolor4buf(input.getBuffer(), output.getBuffer(), (int)input.getWidth(), (int)input.getHeight(), (int)input.getWidth(), (int)input.getHeight(), color, roundCorner, 0, true, taskIDProvider.getTaskId());
        }
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void yestercolor4buf(Buffer input, Buffer output, int in_wid, int in_hei, int out_wid, int out_hei, int color, int roundCorner, int in_out, boolean crop, int tid);

    private void applyColorWithRoundedCorners(Allocation input, Allocation output, int color, boolean withRidge, CancellationToken cancellationToken) {
        BlurRenderer effectsManager = getEffectsManager();
        int w = input.getType().getX(), h = input.getType().getY();
        Allocation inputSmall = effectsManager.createAllocation(w, h);
        effectsManager.extractMask(input, inputSmall, cancellationToken);
        // The ALPHA_8 bitmap is created at the same w by h as inputSmall so that copyTo receives
        // matching dimensions.
        Bitmap oldBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        inputSmall.copyTo(oldBitmap);
        // the mask is downscaled to at most 640 pixels per side
        Bitmap sbitmap = Bitmap.createScaledBitmap(oldBitmap, Math.min(w, 640), Math.min(h, 640), false);
        // The source bitmap is recycled as soon as the scaled copy exists, and sbitmap once its
        // pixels have been copied into the alpha allocation.
        oldBitmap.recycle();
        Allocation alpha = effectsManager.createAllocationFromBitmap(sbitmap);
        sbitmap.recycle();

        effectsManager.blendWithMasks(input, output, inputSmall, alpha, cancellationToken);
        inputSmall.destroy();
        alpha.destroy();

        if(withRidge) {
            // Corner size is a fourteenth of the shorter side, e.g. 1400 by 700 gives 50 pixels;
            // OR-ing 0xff into the top byte makes the paint fully opaque whatever alpha the color
            // had.
            drawRoundedCorners(output, Math.min(w, h) / 14.f, 0xff << 24 | color);
        }
    }

    /**
     * Copies the allocation into an ARGB_8888 bitmap, fills four corner regions on a canvas and
     * copies the pixels back, so the allocation is changed in place.
     */
    private void drawRoundedCorners(Allocation allocation, float cornerSize, int color) {
        int w = allocation.getType().getX(), h = allocation.getType().getY();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        allocation.copyTo(bitmap);
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        final Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // Each subpath starts at an image corner, runs along the top or bottom edge by cornerSize,
        // follows a quarter circle of radius cornerSize to the side edge and closes, filling only
        // the area between the square corner and the arc. For the top-left corner the arc starts
        // at -90 degrees, which is its topmost point and equals the current point. It then sweeps
        // -90 degrees to end at (0, cornerSize).
        path.moveTo(0, 0);
        path.lineTo(cornerSize, 0);
        path.arcTo(new RectF(0, 0, 2.f * cornerSize, 2.f * cornerSize), -90, -90);
        path.close();
        path.moveTo(w, 0);
        path.lineTo(w - cornerSize, 0);
        path.arcTo(new RectF(w - 2.f * cornerSize, 0, w, 2.f * cornerSize), -90, 90);
        path.close();
        path.moveTo(0, h);
        path.lineTo(cornerSize, h);
        path.arcTo(new RectF(0, h - 2.f * cornerSize, 2.f * cornerSize, h), 90, 90);
        path.close();
        path.moveTo(w, h);
        path.lineTo(w - cornerSize, h);
        path.arcTo(new RectF(w - 2.f * cornerSize, h - 2.f * cornerSize, w, h), 90, -90);
        path.close();
        c.drawPath(path, paint);

        allocation.copyFrom(bitmap);
        bitmap.recycle();
    }
}
