/*
 * Renders a sketch look on one mipmap level by combining the input with a texture bitmap loaded
 * from the "2048/" asset folder at the input's size. The lines, brightness and contrast values go
 * either to sketchAllocations or to the native sketchup4buf routine. sketchAllocations converts
 * both the texture and the input into fresh allocations and hands them to the effects manager's
 * sketchUp. The texture image is released at the end of applyMipmap on both paths.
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

public class SketchUp extends MipmapEffect {

    /**
     * Only the first entry is ever used.
     */
    private static final String[] textureNames = new String[]{"texture_3_2048.jpg"};

    public SketchUp(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(final ImageData2 input, final ImageData2 output, Map<String, Parameter<?>> parameters, final CancellationToken cancellationToken, final NativeTaskIDProvider taskIDProvider) {


        final int lines = ((NumericParameter) parameters.get("lines")).getNumber().intValue();
        final int brightness = ((NumericParameter) parameters.get("brightness")).getNumber().intValue();
        final int contrast = ((NumericParameter) parameters.get("contrast")).getNumber().intValue();
        // The texture is loaded again on every mipmap call, with the input's width and height
        // passed to loadBitmap.
        Bitmap textureBitmap = getContext().loadBitmap("2048/" + textureNames[0], input.getWidth(), input.getHeight());
        final ImageData2 texture = new ImageData2(textureBitmap);
        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            Allocation inputAllocation = input.getAllocation(getRenderScript());
            Allocation outputAllocation = output.getAllocation(getRenderScript());
            Allocation textureAllocation = texture.getAllocation(getRenderScript());
            sketchAllocations(inputAllocation, outputAllocation, textureAllocation, lines, brightness, contrast, cancellationToken);
            getRenderScript().finish();
        } else {
            sketchup4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(),
                    input.getHeight(), texture.getBuffer(), texture.getWidth(), texture.getHeight(),
                    lines, brightness, contrast, 0, true, taskIDProvider.getTaskId());
        }
        // Release comes after both branches. On the RenderScript branch finish has already waited
        // for queued work, and the native call has returned, so neither path is still using the
        // texture.
        texture.release();

    }

    public void sketchAllocations(Allocation input, Allocation output, Allocation tex, int lines, int brightness, int contrast, CancellationToken cancellationToken) {


        BlurRenderer renderer = getEffectsManager();

        int width = input.getType().getX();
        int height = input.getType().getY();

        // The texture and input are first converted into newly created allocations: texCopy at the
        // texture's size and fix at the input's size. Both are destroyed after sketchUp, so each
        // call leaves no extra allocations behind.
        Allocation texCopy = renderer.createAllocation(tex.getType().getX(), tex.getType().getY());
        renderer.convertAllocation(tex, texCopy, cancellationToken);

        Allocation fix = renderer.createAllocation(width, height);
        renderer.convertAllocation(input, fix, cancellationToken);

        renderer.sketchUp(output, lines, brightness, contrast, texCopy, fix, cancellationToken);

        texCopy.destroy();
        fix.destroy();


    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void sketchup4buf(Buffer input, Buffer output, int inWidth, int inHeight, int outWidth,
                                           int outHeight, Buffer texture, int textWidth, int textHeight, int lines, int brightness, int contrast, int mip, boolean fillMip, int taskId);
}
