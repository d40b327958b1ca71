/*
 * Gives a toy-camera look by overlaying one of four textures and then darkening the edges. On the
 * RenderScript path, applyTextureOverlay writes the textured image into dest, then applyVignette
 * runs on dest in place, and finish() waits for the queue. On the native path, holgaart4buf takes
 * the same values plus the texture buffer in one call. The texture is loaded at the source size on
 * each call and released after either path.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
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

public class HolgaOneEffect extends MipmapEffect {
    /**
     * Indexed by the "textureIndex" choice. An index outside 0..3 throws
     * ArrayIndexOutOfBoundsException before any texture is loaded.
     */
    private static final String[] textureFileNames = new String[]{"texture_1_2048.jpg", "texture_2_2048.jpg", "texture_3_2048.jpg", "texture_4_2048.jpg"};

    public HolgaOneEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        int numHoles = ((NumericParameter) parameters.get("left")).getNumber().intValue();
        int holeRadius = ((NumericParameter) parameters.get("right")).getNumber().intValue();
        int line = ((NumericParameter) parameters.get("vignette")).getNumber().intValue();
        int textureIndex = ((EnumParameter) parameters.get("textureIndex")).getSelectedIndex();

        Bitmap textureBitmap = getContext().loadBitmap("2048/" + textureFileNames[textureIndex], source.getWidth(), source.getHeight());
        ImageData2 texture = new ImageData2(textureBitmap);
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            applyTextureOverlay(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), texture.getAllocation(getRenderScript()), numHoles, holeRadius, t);
            // Input and output are the same dest allocation, so the vignette is applied over the
            // textured result. Texture mode 0 and factor 5 are fixed here.
            applyVignette(dest.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), 0, line, 5, t);
            getEffectsManager().getRenderScript().finish();
        } else {
            // The native call receives "vignette" as line alongside the texture buffer and its own
            // dimensions, so the vignette step happens inside this single call.
            holgaart4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), numHoles, holeRadius, line, texture.getBuffer(), texture.getWidth(), texture.getHeight(), 0, true, idProvider.getTaskId());
        }
        texture.release();
    }

    public void applyTextureOverlay(Allocation input, Allocation output, Allocation texture, int numHoles, int holeRadius, CancellationToken t) {
        BlurRenderer renderer = getEffectsManager();
        input.getType().getX();
        input.getType().getY();

        // tmp is a scratch allocation shaped like output. It is handed to both renderer calls in
        // turn and destroyed after the second.
        Allocation tmp = renderer.createAllocationLike(output);
        renderer.applyHolgaTexture(input, output, texture, numHoles, tmp, t);
        renderer.applyHolgaRight(input, output, holeRadius, tmp, t);
        tmp.destroy();
    }

    /**
     * w and h are taken from input only and passed alongside output to the renderer.
     */
    public void applyVignette(Allocation input, Allocation output, int textureMode, int line, int factor, CancellationToken t) {
        int w = input.getType().getX();
        int h = input.getType().getY();
        getEffectsManager().vignette(input, output, textureMode, line, factor, w, h, t);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void holgaart4buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, int st_curve, int centerx, int centery, Buffer holetexture, int texture_width, int texture_height, int hole_mode, boolean multiThread, int taskId);
}
