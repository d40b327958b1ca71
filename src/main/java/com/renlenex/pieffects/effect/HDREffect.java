/*
 * Produces an HDR-style look. It blurs the image, blends the blur back as detail, optionally
 * boosts saturation, and finally fades toward the original. applyMipmap chooses between renderHdr,
 * which chains BlurRenderer passes on allocations and then waits on finish(), and the native
 * hdr4buf on buffers. Both receive the blur, two fractions, the mode number and the fade in the
 * same order.
 */
package com.renlenex.pieffects.effect;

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

public class HDREffect extends MipmapEffect {
    public HDREffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {

        int strength = ((NumericParameter) parameters.get("fade")).getNumber().intValue();
        int blur = ((NumericParameter) parameters.get("blur")).getNumber().intValue();
        // "saturation" feeds edgeStrength and "unsharp" feeds saturate. Both arrive as percentages
        // and become fractions, so 50 becomes 0.5.
        float edgeStrength = ((NumericParameter) parameters.get("saturation")).getNumber().floatValue() / 100.0f;
        float saturate = ((NumericParameter) parameters.get("unsharp")).getNumber().floatValue() / 100.0f;
        // The index is shifted by one, so the first choice arrives as 1 and selects overlayDetail
        // in renderHdr. Every other choice selects blendDetail.
        int sharpen = ((EnumParameter) parameters.get("mode")).getSelectedIndex() + 1;

        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            renderHdr(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), blur, (double) saturate, (double) edgeStrength, sharpen, strength, t);
            getEffectsManager().getRenderScript().finish();
            return;
        }
        hdr4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), blur, (double) saturate, (double) edgeStrength, sharpen, strength, true, idProvider.getTaskId());
    }

    protected void renderHdr(Allocation input, Allocation output, int blur, double saturate, double edgeStrength, int sharpen, int strength, CancellationToken t) {
        BlurRenderer renderer = getEffectsManager();

        int w = input.getType().getX();
        int h = input.getType().getY();
        // A fade of 100 keeps the original. The input is copied over and no blur is computed.
        if (strength == 100) {
            output.copy2DRangeFrom(0, 0, w, h, input, 0, 0);
            return;
        }
        // odd blur radius derived from the image size
        int ss = Math.round(((((Math.min(w, h) * blur / 200 | 1) - 1) * 0.5f - 1.0f) * 0.3f + 0.8f) * 2.0f) | 1;
        // t2 holds the blurred base that both detail blends take. It is shaped like output and
        // destroyed right after the blend.
        Allocation t2 = renderer.createAllocationLike(output);
        renderer.blurPasses(input, t2, ss, 3, t);
        if (sharpen == 1) {
            renderer.overlayDetail(input, output, (float) saturate, t2, t);
        } else {
            renderer.blendDetail(input, output, (float) saturate, t2, t);
        }
        t2.destroy();
        // Values below 1 percent leave the colours untouched.
        if (edgeStrength >= 0.01d) {
            // saturation matrix with luminance weights
            float f = (float) (1.0d + edgeStrength);
            // The nine values are a row-major saturation matrix with weights 0.3086, 0.6094 and
            // 0.082, scaled by 255, so each row sums to about 255. At 0.5, f = 1.5 and the first
            // row truncates toward zero to 343, -77, -10.
            renderer.applyColorMatrix(output, (int) (255.0d * ((1.0d - f) * 0.3086f + f)), (int) (255.0d * (1.0d - f) * 0.6094f), (int) (255.0d * (1.0d - f) * 0.082f), (int) (255.0d * (1.0d - f) * 0.3086f), (int) (255.0d * ((1.0d - f) * 0.6094f + f)), (int) (255.0d * (1.0d - f) * 0.082f), (int) (255.0d * (1.0d - f) * 0.3086f), (int) (255.0d * (1.0d - f) * 0.6094f), (int) ((0.082f * (1.0d - f) + f) * 255.0d), t);
        }
        if (strength != 0) {
            // Fade 30 gives (70 * 255) / 100 = 178 as the weight, and 0 skips the call.
            renderer.fadeWithSource(input, output, ((100 - strength) * 255) / 100, t);
        }
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void hdr4buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, int st_curve, double strength_theta, double edge_enhance_theta, int conversion_type, int centerx, boolean multiThread, int taskId);
}
