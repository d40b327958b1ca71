/*
 * Produces a sketch effect on one mipmap level. applyMipmap normalises the mask and magic
 * parameters, then passes them with two colors and a mode to either sketchAllocations or the
 * native sketcher4buf. sketchAllocations converts the input and builds a sketch mask from two odd
 * window sizes. It then adjusts the mask with the magic values and colorizes it, either alone or
 * over the converted source.
 */
package com.renlenex.pieffects.effect;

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

public class SketcherEffect extends MipmapEffect {

    public SketcherEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(final ImageData2 input, final ImageData2 output, Map<String, Parameter<?>> parameters,
                               final CancellationToken cancellationToken, final NativeTaskIDProvider taskIDProvider) {


        final int mask1 = ((NumericParameter) parameters.get("mask1")).getNumber().intValue();
        final int mask2 = ((NumericParameter) parameters.get("mask2")).getNumber().intValue();
        final int magic1 = ((NumericParameter) parameters.get("magic1")).getNumber().intValue();
        final int magic2 = ((NumericParameter) parameters.get("magic2")).getNumber().intValue();
        final int color1 = ((ColorParameter) parameters.get("color1")).getColor();
        final int color2 = ((ColorParameter) parameters.get("color2")).getColor();
        final int mode = ((EnumParameter) parameters.get("mode")).getSelectedIndex();
        // mask1 and magic2 are floored at 1. nProgress is mask2 percent of nMask1 - 1, and nMagic1
        // is magic1/255 of nMagic2 - 1, floored at 0. For example, mask1=21 and mask2=50 give
        // nProgress=10, and magic2=101 and magic1=51 give nMagic1=20.
        int nMask1 = Math.max(mask1, 1);
        int nProgress = (int) (((nMask1 - 1) * mask2 / 100f));
        int nMagic2 = Math.max(magic2, 1);
        int nMagic1 = Math.max((int) (((nMagic2 - 1) * magic1 / 255f)), 0);
        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            Allocation inputAllocation = input.getAllocation(getRenderScript());
            Allocation outputAllocation = output.getAllocation(getRenderScript());
            sketchAllocations(inputAllocation, outputAllocation, nMask1, nProgress, nMagic1, nMagic2, color1, color2, mode, cancellationToken);
            getEffectsManager().getRenderScript().finish();
        } else {
            sketcher4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(),
                    input.getHeight(), nMask1, nProgress, nMagic1, nMagic2, color1, color2, mode, 0, true, taskIDProvider.getTaskId());
        }
    }

    public void sketchAllocations(Allocation input, Allocation output, int mask1, int mask2, int magic1, int magic2, int color1, int color2, int mode, CancellationToken cancellationToken) {
        BlurRenderer renderer = getEffectsManager();

        int width = input.getType().getX();
        int height = input.getType().getY();

        int minSize = Math.min(width, height);

        // Each level is the smaller side times the value over 500, later forced odd with | 1. For
        // minSize=1000 and mask1=10, level1 is 20, which is passed as 21. Small sizes or values
        // give 1.
        int level1 = minSize * mask1 / 500;
        int level2 = minSize * mask2 / 500;

        Allocation fix = renderer.createAllocation(width, height);
        renderer.convertAllocation(input, fix, cancellationToken);

        // src1 is made with createWorkAllocation, unlike the others. It is destroyed right after
        // buildSketchMask because only src2 is read afterwards.
        Allocation src1 = renderer.createWorkAllocation(width, height);
        Allocation src2 = renderer.createAllocation(width, height);


        renderer.buildSketchMask(level1 | 1, level2 | 1, fix, src1, src2, cancellationToken);

        src1.destroy();

        renderer.adjustSketchMask(magic1, magic2, src2, cancellationToken);

        // Mode 1 colorizes the mask alone; every other mode index blends it over the converted
        // source in fix.
        if (mode == 1) {
            renderer.colorizeSketch(output, color1, color2, src2, cancellationToken);

        } else {
            renderer.colorizeSketchOverSource(output, color1, color2, fix, src2, cancellationToken);
        }

        fix.destroy();
        src2.destroy();

    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void sketcher4buf(Buffer input, Buffer output, int inWidth, int inHeight, int outWidth,
                                           int outHeight, int mask1, int mask2, int magic1, int magic2, int color1,
                                           int color2, int mode, int mip, boolean fillMip, int taskId);
}
