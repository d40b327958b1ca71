/*
 * Produces an aged-paper look by combining the image with two texture images loaded through the
 * context at the source's size. On the RenderScript path, renderGrannysPaper smooths both textures
 * and the source into temporary allocations, then one grannysPaper pass writes the result. On the
 * native path, grannyspaper4buf receives the raw texture buffers with their own dimensions. Both
 * textures are created on every call and released after either path.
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

public class GrannysPaperEffect extends MipmapEffect {
    public GrannysPaperEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        // Keys and local names differ. "lines", "brightness" and "contrast" reach both paths in
        // that order, as fade, lighten and blend.
        int fade = ((NumericParameter) parameters.get("lines")).getNumber().intValue();
        int lighten = ((NumericParameter) parameters.get("brightness")).getNumber().intValue();
        int blend = ((NumericParameter) parameters.get("contrast")).getNumber().intValue();

        // Both textures are requested at the source's width and height, and each call to
        // applyMipmap loads them again.
        Bitmap texture3Bitmap = getContext().loadBitmap("2048/texture_3_2048.jpg", source.getWidth(), source.getHeight());
        Bitmap texture1Bitmap = getContext().loadBitmap("2048/texture_1_2048.jpg", source.getWidth(), source.getHeight());
        ImageData2 texture3 = new ImageData2(texture3Bitmap);
        ImageData2 texture1 = new ImageData2(texture1Bitmap);
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            renderGrannysPaper(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), texture3.getAllocation(getRenderScript()), texture1.getAllocation(getRenderScript()), fade, lighten, blend, t);
            getRenderScript().finish();
        } else {
            // The source dimensions are passed twice, then each texture's buffer with that
            // texture's own width and height. The constant 0 precedes the multithread flag and
            // task id.
            grannyspaper4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), texture3.getBuffer(), texture3.getWidth(), texture3.getHeight(), texture1.getBuffer(), texture1.getWidth(), texture1.getHeight(), fade, lighten, blend, 0, true, idProvider.getTaskId());
        }
        // Released after the if/else so that both branches give up the textures. The RenderScript
        // branch has already called finish() by this point.
        texture3.release();
        texture1.release();
    }

    /**
     * input is read only through its smoothed copy, and result is the allocation that grannysPaper
     * writes.
     */
    public void renderGrannysPaper(Allocation input, Allocation result, Allocation texture3, Allocation texture1, int fade, int lighten, int blend, CancellationToken t) {
        BlurRenderer renderer = getEffectsManager();
        int w = input.getType().getX();
        int h = input.getType().getY();

        // Each temporary takes the size of the allocation it smooths, so the texture copies keep
        // the texture dimensions rather than the image's.
        Allocation texture3Blurred = renderer.createAllocation(texture3.getType().getX(), texture3.getType().getY());
        renderer.smooth(texture3, texture3Blurred, t);
        Allocation texture1Blurred = renderer.createAllocation(texture1.getType().getX(), texture1.getType().getY());
        renderer.smooth(texture1, texture1Blurred, t);
        Allocation previousBlurred = renderer.createAllocation(w, h);
        renderer.smooth(input, previousBlurred, t);
        renderer.grannysPaper(result, fade, lighten, blend, texture3Blurred, texture1Blurred, previousBlurred, t);
        texture3Blurred.destroy();
        texture1Blurred.destroy();
        // All three temporaries belong to this method and are destroyed before it returns.
        previousBlurred.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void grannyspaper4buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, Buffer texture3, int texture3Width, int texture3Height, Buffer texture1, int texture1Width, int texture1Height, int st_curve, int centerx, int centery, int b_strip, boolean multiThread, int taskId);
}
