/*
 * Applies a sharpen-dodger filter to one mipmap level. It chooses between a RenderScript pass
 * through the effects manager and the native sharpendodger4buf routine, depending on what
 * isRenderScriptPreferred reports for the image size. Neither path reads anything from the
 * parameter map.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class SharpenDodgerEffect extends MipmapEffect {

    public SharpenDodgerEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(final ImageData2 input, final ImageData2 output, Map<String, Parameter<?>> parameters,
                               final CancellationToken cancellationToken, final NativeTaskIDProvider taskIDProvider) {
        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            Allocation inputAllocation = input.getAllocation(getRenderScript());
            Allocation outputAllocation = output.getAllocation(getRenderScript());
            sharpenAllocations(inputAllocation, outputAllocation, cancellationToken);
            // Calling finish waits for the queued RenderScript work, so the output allocation
            // holds the result when applyMipmap returns.
            getEffectsManager().getRenderScript().finish();
        } else {
            // The input size is passed as both input and output size, with mip level 0 and fillMip
            // true, so output is expected to hold an image the same size as input.
            sharpendodger4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(),
                    input.getHeight(), 0, true, taskIDProvider.getTaskId());
        }
    }

    public void sharpenAllocations(Allocation input, Allocation output, CancellationToken cancellationToken) {
        BlurRenderer renderer = getEffectsManager();
        // Width and height come from the allocation's type, so this method can be called with any
        // allocation pair, not only ones backed by an ImageData2.
        int width = input.getType().getX();
        int height = input.getType().getY();

        renderer.sharpenDodger(input, output, width, height, cancellationToken);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void sharpendodger4buf(Buffer input, Buffer output, int inWidth, int inHeight, int outWidth,
                                                int outHeight, int mip, boolean fillMip, int taskId);


}
