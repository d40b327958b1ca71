/*
 * Softens one mipmap level with a plain blur whose strength is the "blur" parameter. It runs
 * through RenderScript or the native soften4buf, depending on the size preference. Only the
 * RenderScript path scales the blur by image size; the native routine receives the raw value.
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

public class SoftenEffect extends MipmapEffect {

    public SoftenEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(final ImageData2 input, final ImageData2 output, Map<String, Parameter<?>> parameters,
                               final CancellationToken cancellationToken, final NativeTaskIDProvider taskIDProvider) {

        final int blur = ((NumericParameter) parameters.get("blur")).getNumber().intValue();
        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            Allocation inputAllocation = input.getAllocation(getRenderScript());
            Allocation outputAllocation = output.getAllocation(getRenderScript());
            softenAllocations(inputAllocation, outputAllocation, blur, cancellationToken);
            // finish waits for the queued blur, so output holds the result when applyMipmap
            // returns.
            getEffectsManager().getRenderScript().finish();
        } else {
            // Mip level 0 and fillMip true are passed, with the input size serving as both input
            // and output size.
            soften4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(),
                    input.getHeight(), blur, 0, true, taskIDProvider.getTaskId());
        }
    }

    public void softenAllocations(Allocation input, Allocation output, int blur, CancellationToken cancellationToken) {
        BlurRenderer renderer = getEffectsManager();
        int width = input.getType().getX();
        // The blur size scales with the smaller of width and height.
        int minSize = Math.min(width, input.getType().getY());

        // Integer math is used. For example, blur=50 and minSize=1000 give 16*50*1000/10000=80, and
        // "| 1" makes it 81. Narrow images or low blur values give 1.
        int nBlur = (16 * blur * (minSize) / 10000) | 1;

        // The blur writes straight into output with no temporary allocation; the value 2 is passed
        // as is, as in the smart blur path.
        renderer.blur(input, output, nBlur, 2, cancellationToken);

    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void soften4buf(Buffer input, Buffer output, int inWidth, int inHeight, int outWidth,
                                         int outHeight, int blur, int mip, boolean fillMip, int taskId);
}
