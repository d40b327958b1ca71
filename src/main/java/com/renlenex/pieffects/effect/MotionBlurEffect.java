/*
 * Motion blur effect whose CPU step reads distance, angle, noise and optional colorize settings.
 * Depending on isRenderScriptPreferred for the image size, it then runs either a RenderScript path
 * through BlurRenderer or a native buffer routine. The native path carries the provider's task id,
 * so a cancelled token can interrupt it through NativeTaskIDProvider.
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

public class MotionBlurEffect extends MipmapEffect {

    public MotionBlurEffect(EffectsContext context) {
        super(context);
    }
    @Override
    protected void applyMipmap(final ImageData2 inputImage, final ImageData2 outputImage, final Map<String, Parameter<?>> params,
                               final CancellationToken ct, NativeTaskIDProvider nativeTaskIDProvide) {
        int r = ((NumericParameter)params.get("distance")).getNumber().intValue();
        int a = ((NumericParameter)params.get("angle")).getNumber().intValue();
        int gs = ((NumericParameter)params.get("noise")).getNumber().intValue();
        // colorize is a numeric parameter read as a boolean switch; the RenderScript path uses
        // hue, saturation and value only when it is on.
        boolean bc = ((NumericParameter)params.get("colorize")).getBooleanValue();
        int colorizeHue = ((NumericParameter)params.get("hue")).getNumber().intValue();
        int colorizeSat = ((NumericParameter)params.get("saturation")).getNumber().intValue();
        int colorizeVal = ((NumericParameter)params.get("value")).getNumber().intValue();
            if (isRenderScriptPreferred(inputImage.getWidth(), inputImage.getHeight())) {
                blurWithRenderScript(inputImage.getAllocation(getRenderScript()), outputImage.getAllocation(getRenderScript()), r, a, bc, colorizeHue, colorizeVal, colorizeSat, gs, ct);
                // Waits for the queued RenderScript work before applyMipmap returns.
                getEffectsManager().getRenderScript().finish();
            } else {
                boolean isFilterOptimization = true;
                // The argument order here is hue, saturation, value, unlike blurWithRenderScript's
                // hue, value, saturation. The fill option of 0 and the optimization flag are
                // fixed.
                motionblur4buf(inputImage.getBuffer(), outputImage.getBuffer(), inputImage.getWidth(), inputImage.getHeight(), inputImage.getWidth(), inputImage.getHeight(), r, a, bc, colorizeHue, colorizeSat, colorizeVal, gs, 0, isFilterOptimization, nativeTaskIDProvide.getTaskId());
            }
    }
    /**
     * With colorize on, the input is colorized into a temporary allocation shaped like the output,
     * blurred from there into the output, and the temporary is destroyed. Otherwise the input is
     * blurred directly. motionBlur takes the output first and its source last.
     */
    public void blurWithRenderScript(final Allocation inputImage, final Allocation outputImage, int r, int a, boolean bc, int colorizeHue,
                                     int colorizeVal, int colorizeSat, int gs, CancellationToken ct) {
        final BlurRenderer blurRenderer = getEffectsManager();
        if (bc) {

            Allocation tempAllocation = blurRenderer.createCompatibleAllocation(outputImage);
            blurRenderer.colorize(inputImage, colorizeHue, colorizeVal, colorizeSat, tempAllocation, ct);
            blurRenderer.motionBlur(outputImage, r, a, gs, tempAllocation, ct);
            tempAllocation.destroy();
        } else {
            blurRenderer.motionBlur(outputImage, r, a, gs, inputImage, ct);
        }
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }
    public static native void motionblur4buf(Buffer in, Buffer out, int originalImageWidth, int originalImageHeight, int scaledImageWidth, int scaledImageHeight,
                              int r, int a,
                              boolean bc, int hue, int saturation, int value, int gs, int fillOption, boolean opt, int instanceId);
}
