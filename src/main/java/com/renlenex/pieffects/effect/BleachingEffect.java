/*
 * Produces a bleached look by combining the input with a texture image loaded at the input's size.
 * On the RenderScript route, grayscale versions of the texture and the input are passed to the
 * effects manager's bleach kernel. On the native route, bleaching4buf receives the raw texture
 * buffer instead. The texture wrapper is released after whichever branch ran.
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

public class BleachingEffect extends MipmapEffect {
    public BleachingEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputImage, ImageData2 outputImage,
                               Map<String, Parameter<?>> parameters,
                               CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        // Lines, brightness and contrast pass through to both engines as raw integers, without
        // scaling.
        int lines = ((NumericParameter<?>)parameters.get("lines")).getNumber().intValue();
        int brightness = ((NumericParameter<?>)parameters.get("brightness")).getNumber().intValue();
        int contrast = ((NumericParameter<?>)parameters.get("contrast")).getNumber().intValue();

        // The texture asset is requested at the input's width and height. Later steps read its
        // real dimensions back from the wrapper rather than assuming them.
        Bitmap map = getContext().loadBitmap("2048/texture_2_2048.jpg", inputImage.getWidth(), inputImage.getHeight());
        ImageData2 textureImage = new ImageData2(map);

        if(isRenderScriptPreferred(inputImage.getWidth(), inputImage.getHeight())) {
            applyBleaching(inputImage.getAllocation(getRenderScript()), outputImage.getAllocation(getRenderScript()), textureImage.getAllocation(getRenderScript()),  lines, brightness, contrast, cancellationTokenSource);
            getRenderScript().finish();
        }
        else {
            // The native branch gets the texture's own size separately from the frame size. Fade
            // is fixed at 0.
            bleaching4buf(inputImage.getBuffer(), outputImage.getBuffer(), inputImage.getWidth(), inputImage.getHeight(), inputImage.getWidth(), inputImage.getHeight(),
                    textureImage.getBuffer(), textureImage.getWidth(), textureImage.getHeight(),
                    lines, brightness, contrast, 0, true, nativeTaskIDProvider.getTaskId());
        }

        // This runs on both branches, so the texture is freed only after the chosen path is done
        // with it. On the RenderScript path that is after finish has drained the queued work.
        textureImage.release();
    }



    /**
     * Builds two temporary grayscale allocations. threshold is sized like the texture and
     * gaussBlur like the input. Both are filled by grayscale, then read by bleach together with
     * the colour input, and destroyed afterwards.
     */
    public void applyBleaching(Allocation in, Allocation out, Allocation texture,
                               int lines, int brightness, int contrast,
                               final CancellationToken cancellationTokenSource) {
        BlurRenderer blurRenderer = getEffectsManager();

        int w = in.getType().getX();
        int h = in.getType().getY();

        Allocation threshold = blurRenderer.createAllocation(texture.getType().getX(), texture.getType().getY());
        blurRenderer.grayscale(texture, threshold, cancellationTokenSource);

        Allocation gaussBlur = blurRenderer.createAllocation(w, h);
        blurRenderer.grayscale(in, gaussBlur, cancellationTokenSource);

        blurRenderer.bleach(in, out, lines, brightness, contrast, threshold, gaussBlur, cancellationTokenSource);
        threshold.destroy();
        gaussBlur.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    static public native void bleaching4buf(Buffer ibuffer, Buffer obuffer,
                                            int framew, int frameh,
                                            int texw, int texh,
                                            Buffer texture_buffer, int texture_w, int texture_h,
                                            int lines, int brightness, int contrast,
                                            int fade, boolean isImage, int taskId);
}
