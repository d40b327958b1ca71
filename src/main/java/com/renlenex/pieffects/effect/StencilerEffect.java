/*
 * Produces a stencil effect on one mipmap level over one of eight paper texture bitmaps chosen by
 * the texture parameter. applyMipmap scales gamma and vignette and loads the chosen texture at the
 * input's size. It then runs either stencilAllocations or the native stenciler4buf, and releases
 * the texture afterwards. stencilAllocations builds an alpha mask from the input and may
 * median-filter it through an ALPHA_8 bitmap. It then composites the color and texture through the
 * mask into output.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class StencilerEffect extends MipmapEffect {

    /**
     * The texture parameter's selected index indexes this array directly, so it must lie in 0 to
     * 7; any other index throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] paperTextureNames = new String[]{
            "paper_1_2048.jpg",
            "paper_2_2048.jpg",
            "paper_3_2048.jpg",
            "paper_4_2048.jpg",
            "paper_5_2048.jpg",
            "paper_6_2048.jpg",
            "paper_7_2048.jpg",
            "paper_8_2048.jpg"
    };

    public StencilerEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(final ImageData2 input, final ImageData2 output, Map<String, Parameter<?>> parameters,
                               final CancellationToken cancellationToken, final NativeTaskIDProvider taskIDProvider) {

        final int intencity = ((NumericParameter) parameters.get("intensity")).getNumber().intValue();
        // Gamma is divided by 100 and multiplied by 2.55, and vignette is divided by 100. For
        // example, gamma 100 gives 2.55 and vignette 50 gives 0.5.
        final float gamma = (((NumericParameter) parameters.get("gamma")).getNumber().floatValue() / 100f) * 2.55f;
        final int median = ((NumericParameter) parameters.get("median")).getNumber().intValue();
        final float vignette = ((NumericParameter) parameters.get("vignette")).getNumber().floatValue() / 100f;
        final int color = ((ColorParameter) parameters.get("color")).getColor();
        final int texture = ((EnumParameter) parameters.get("texture")).getSelectedIndex();

        Bitmap textureBitmap = getContext().loadBitmap("2048/" + paperTextureNames[texture],
                input.getWidth(), input.getHeight());
        final ImageData2 textureImage = new ImageData2(textureBitmap);

        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            Allocation inputAllocation = input.getAllocation(getRenderScript());
            Allocation outputAllocation = output.getAllocation(getRenderScript());
            Allocation ta = textureImage.getAllocation(getRenderScript());
            stencilAllocations(inputAllocation, outputAllocation, ta, vignette, median, intencity, gamma, color, cancellationToken);
            getRenderScript().finish();
        } else {
            stenciler4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(),
                    input.getHeight(), vignette, median, intencity, gamma, color, textureImage.getBuffer(),
                    textureImage.getWidth(), textureImage.getHeight(), 0, true, taskIDProvider.getTaskId());
        }
        textureImage.release();

    }

    private void stencilAllocations(Allocation input, Allocation output, Allocation ta, double vignette, int median,
                                    int intencity, float gamma, int color, CancellationToken cancellationToken) {
        BlurRenderer renderer = getEffectsManager();
        int width = input.getType().getX();
        int height = input.getType().getY();
        Allocation mask = renderer.createAlphaAllocation(width, height);
        // The mask is an alpha-only allocation at input size. stencilMask fills it from the input,
        // using the vignette narrowed back to float, plus intensity and gamma.
        renderer.stencilMask(input, (float) vignette, intencity, gamma, width, height, mask, cancellationToken);

        // The median window is the smaller side times median over 1000, forced odd. For minSize
        // 1000 and median 10 it is 11. Small values give 1, which skips filtering entirely.
        int umedian = Math.min(width, height) * median / 1000;
        umedian |= 1;
        if (umedian > 1) {
            // The median filter works on an alpha bitmap copy of the mask.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            // The mask round-trips through the bitmap: it is copied out, filtered, and copied
            // back, and then the bitmap is recycled.
            mask.copyTo(bmp);

            renderer.medianFilter(bmp, 1, umedian, cancellationToken);

            mask.copyFrom(bmp);
            bmp.recycle();
        }
        renderer.stencilComposite(output, ta, color, mask, cancellationToken);
        // Destroying the mask after compositing leaves no temporary allocation behind; only output
        // keeps the result.
        mask.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void stenciler4buf(Buffer input, Buffer output, int inWidth, int inHeight, int outWidth,
                                            int outHeight, double vignette, int median, int intencity,
                                            double gamma, int color, Buffer texture, int textureWidth, int textureHeight, int mip, boolean fillMip, int taskId);
}
