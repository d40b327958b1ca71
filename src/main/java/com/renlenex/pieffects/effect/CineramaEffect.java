/*
 * Creates a cinerama look from the input and a grayscale mask of it. isRenderScriptPreferred
 * chooses between RenderScript and the native cinerama4buf. The RenderScript route builds the mask
 * at full size and a reduced copy of it through bitmaps. It then hands the input, the mask and the
 * reduced texture to the effects manager before freeing both allocations.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class CineramaEffect extends MipmapEffect {
    public CineramaEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        if(isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyCineramaPass(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), cancellationTokenSource);
            getEffectsManager().getRenderScript().finish();
        }
        else {
            // The native branch receives no separate mask, and fade is fixed at 0.
            cinerama4buf(input.getBuffer(), output.getBuffer(),
                    input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), 0, true, nativeTaskIDProvider.getTaskId());
        }
    }

    private void applyCineramaPass(Allocation in, Allocation out, CancellationToken cancellationTokenSource) {
        BlurRenderer blurRenderer = getEffectsManager();
        int w = in.getType().getX();
        int h = in.getType().getY();

        Allocation mask = blurRenderer.createAlphaAllocation(w, h);
        blurRenderer.grayscale(in, mask, cancellationTokenSource);

        // The alpha mask is copied into an ALPHA_8 bitmap so createScaledBitmap can shrink it.
        // Each intermediate bitmap is recycled once the next one exists.
        Bitmap mask_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        mask.copyTo(mask_bmp);

        // Each side is capped at 640 independently, so the aspect ratio can change: 1920x1080
        // becomes 640x640, while 500x300 stays as it is. The false argument turns off filtering.
        Bitmap mask_scaled = Bitmap.createScaledBitmap(mask_bmp, Math.min(w, 640), Math.min(h, 640), false);
        mask_bmp.recycle();

        Allocation cineramaTexture =  blurRenderer.createAllocationFromBitmap(mask_scaled);
        mask_scaled.recycle();
        blurRenderer.cinerama(in, out, mask, cineramaTexture, cancellationTokenSource);
        mask.destroy();
        cineramaTexture.destroy();

    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    static public native void cinerama4buf(Buffer ibuffer, Buffer obuffer,
                                           int framew, int frameh,
                                           int texw, int texh,
                                           int fade, boolean isImage, int taskId);
}
