/*
 * Blurs each mipmap through either RenderScript allocations or a native buffer call, chosen by
 * isRenderScriptPreferred from the mipmap size. The RenderScript route derives a sampling stride
 * and an odd kernel size from radius, image size and shape. It then runs three renderer passes
 * through two scratch allocations and can blend the original back in according to fade.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class LensBlurEffect extends MipmapEffect
{

    /**
     * Implemented natively.
     *
     * @param input       the source image buffer
     * @param output      the destination image buffer
     * @param inputWidth  width of the input buffer
     * @param inputHeight height of the input buffer
     * @param radius      blur radius
     * @param taskID      the id of the native task
     */
    public native static void lensblur4buf(Buffer input, Buffer output, int inputWidth, int inputHeight, int outputW, int outputH, int fadeLevel, int lightLevel, int threshold, int radius, int mode, int multiplier, boolean source, int taskID);


    public LensBlurEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputMipmap, ImageData2 outputMipmap, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken, NativeTaskIDProvider taskIdProvider) {
        Logger.logError("Lens start");
        // "fade", "lightness", "threshold_rm", "radius" and "multi" must be NumericParameter
        // entries and "shape" an EnumParameter; a missing one throws.
        final int fadeLevel = ((NumericParameter) parameters.get("fade")).getNumber().intValue();

        Logger.logError("Lens forward");
        final int lightLevel = ((NumericParameter) parameters.get("lightness")).getNumber().intValue();
        final int threshold = ((NumericParameter) parameters.get("threshold_rm")).getNumber().intValue();

        final int radius = ((NumericParameter) parameters.get("radius")).getNumber().intValue();
        final int mode = ((EnumParameter) parameters.get("shape")).getSelectedIndex();
        final int multiplier = ((NumericParameter) parameters.get("multi")).getNumber().intValue();

        if (isRenderScriptPreferred(inputMipmap.getWidth(), inputMipmap.getHeight())) {
            blurAllocations(inputMipmap.getAllocation(getRenderScript()), outputMipmap.getAllocation(getRenderScript()), fadeLevel, lightLevel, threshold, radius, mode, multiplier, cancellationToken);
            // RenderScript.finish blocks until the queued kernels are done, so outputMipmap holds
            // the result when applyMipmap returns.
            getEffectsManager().getRenderScript().finish();
        } else {
            lensblur4buf(inputMipmap.getBuffer(), outputMipmap.getBuffer(), inputMipmap.getWidth(), inputMipmap.getHeight(), inputMipmap.getWidth(), inputMipmap.getHeight(), fadeLevel, lightLevel, threshold, radius, mode, multiplier, true, taskIdProvider.getTaskId());
        }
    }


    public void blurAllocations(Allocation inputMipmap, Allocation outputMipmap, int fade, int lightness, int threshold, int radius, int shape, int multiplier, CancellationToken cancellationToken) {
        BlurRenderer renderer = getEffectsManager();

        final int imgWidth = inputMipmap.getType().getX();
        final int imgHeight = inputMipmap.getType().getY();

        int blurSize = radius / 2;
        // 1048576 is 2^20, and integer division truncates: a 4000x3000 image gives 11.
        int megapixels = imgWidth * imgHeight / 1048576;

        int stride = (int) Math.sqrt(blurSize);
        if (stride == 0) {
            stride = 1;
        }

        // Example: radius 100 gives blurSize 50 and stride 7. On the 11-megapixel image, 3 is
        // added to make 10. The cap is 50/5 = 10, and 10 > 10 is false, so the stride stays 10.
        if (blurSize > 16 && megapixels >= 4) {
            stride += (int) Math.sqrt(megapixels);
        }

        if (stride > blurSize / 5) {
            stride = blurSize / 5 + 1;
        }

        // fade 100 means full original, and a radius below 2 means no blur, so the input is copied
        // straight to the output.
        if (fade == 100 || blurSize == 0 || stride == 0) {
            outputMipmap.copy2DRangeFrom(0, 0, imgWidth, imgHeight, inputMipmap, 0, 0);
            return;
        }

        // small images use a fixed small kernel
        if (blurSize == 12 && imgWidth * imgHeight <= 256 * 256) {
            blurSize = 4;
            stride = 1;
        }

        // Each size is odd, (n / stride) * 2 + 1, with n scaled by shape: about 0.644 times
        // blurSize for shape 0, 1 for shape 1 and 0.866 for shape 2. With blurSize 50 and stride
        // 10 this gives 7, 11 and 9. Any other shape gives 0 and a plain copy.
        int kernelSize;
        switch (shape) {
            case 0:
                kernelSize = (int) (blurSize * Math.sqrt(Math.sqrt(2) - 1)) / stride * 2 + 1;
                break;
            case 1:
                kernelSize = blurSize / stride * 2 + 1;
                break;
            case 2:
                kernelSize = (int) (Math.sqrt(3) * blurSize / 2) / stride * 2 + 1;
                break;
            default:
                kernelSize = 0;
                break;
        }

        if (kernelSize == 0) {
            outputMipmap.copy2DRangeFrom(0, 0, imgWidth, imgHeight, inputMipmap, 0, 0);
            return;
        }

        // Each pass reads the previous pass's output: blurPass fills tmp1, transposePass turns
        // tmp1 into tmp2, and applyKernel reads both to write outputMipmap. The scratch
        // allocations are destroyed once the passes are queued.
        Allocation tmp1 = renderer.createScratchA(imgWidth, imgHeight);
        Allocation tmp2 = renderer.createScratchB(imgWidth, imgHeight);

        renderer.blurPass(inputMipmap, lightness, threshold, multiplier, tmp1, cancellationToken);
        renderer.transposePass(tmp1, tmp2, cancellationToken);
        renderer.applyKernel(outputMipmap, blurSize, shape, stride, kernelSize, tmp1, tmp2, cancellationToken);

        tmp1.destroy();
        tmp2.destroy();

        if (fade != 0) {
            // Fade is turned into a 0..255 weight, so fade 40 gives 153. Fade 0 skips this step
            // and leaves the pure blur.
            renderer.blendResult(inputMipmap, outputMipmap, (100 - fade) * 255 / 100, cancellationToken);
        }
    }


    @Override
    public boolean usesRenderScript() {
        return true;
    }
}
