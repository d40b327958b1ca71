/*
 * Applies a smart blur to one mipmap level, reading maxBlur and an inverted hardness and sending
 * them to RenderScript or native code. The RenderScript path blurs the input into one temporary
 * allocation and converts the input into another. The effects manager's smartBlur then combines
 * the input and both temporaries into the output.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class SmartBlurEffect extends MipmapEffect {

    public SmartBlurEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(final ImageData2 input, final ImageData2 output, Map<String, Parameter<?>> parameters,
                               final CancellationToken cancellationToken, final NativeTaskIDProvider taskIDProvider) {

        final int maxBlur = ((NumericParameter) parameters.get("maxBlur")).getNumber().intValue();
        // Hardness is inverted here, so a hardness parameter of 30 reaches both paths as 70.
        final int hardness = 100 - ((NumericParameter) parameters.get("hardness")).getNumber().intValue();
        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            Allocation inputAllocation = input.getAllocation(getRenderScript());
            Allocation outputAllocation = output.getAllocation(getRenderScript());
            blurAllocations(inputAllocation, outputAllocation, maxBlur, hardness, cancellationToken);
            getEffectsManager().getRenderScript().finish();
        } else {
            smartblur4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(),
                    input.getHeight(), maxBlur, hardness, 0, true, taskIDProvider.getTaskId());
        }
    }

    public void blurAllocations(Allocation input, Allocation output, int maxBlur, int hardness, CancellationToken cancellationToken) {
        BlurRenderer renderer = getEffectsManager();

        // The input's width and height size the converted copy below.
        int width = input.getType().getX();
        int height = input.getType().getY();

        // The blur result goes into an allocation shaped like output, with the window forced odd:
        // maxBlur 10 becomes 11, and 0 becomes 1.
        Allocation source = renderer.createAllocationLike(output);
        renderer.blur(input, source, (maxBlur | 1), 2, cancellationToken);

        Allocation blurred = renderer.createAllocation(width, height);
        renderer.convertAllocation(input, blurred, cancellationToken);

        renderer.smartBlur(input, output, hardness, source, blurred, cancellationToken);

        // Both temporaries are destroyed after smartBlur, so repeated calls do not accumulate
        // allocations.
        source.destroy();
        blurred.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void smartblur4buf(Buffer input, Buffer output, int inWidth, int inHeight, int outWidth,
                           int outHeight, int maxBlur, int hardness, int mip, boolean fillMip, int taskId);
}
