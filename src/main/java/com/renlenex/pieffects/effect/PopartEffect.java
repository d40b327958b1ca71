/*
 * Applies one of two native pop-art routines, chosen by the effect's name. Popart1 uses popart4buf
 * with saturation centred on zero. Any other name uses popart24buf, which takes an extra position
 * value remapped by interpolate. Both routines receive the four hues and the selected blend mode
 * index.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class PopartEffect extends MipmapEffect {

    private static float POSITION_SCALE = 0.005f;

    public PopartEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 src, ImageData2 dst,
            Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider) {
        // The blend mode passed on is the index of the selected enum entry.
        int blendmode = ((EnumParameter) params.get("blendmode")).getSelectedIndex();

        int hue1 = ((NumericParameter) params.get("hue1")).getNumber().intValue();
        int hue2 = ((NumericParameter) params.get("hue2")).getNumber().intValue();
        int hue3 = ((NumericParameter) params.get("hue3")).getNumber().intValue();
        int hue4 = ((NumericParameter) params.get("hue4")).getNumber().intValue();
        int saturation = ((NumericParameter) params.get("saturation")).getNumber().intValue();

        if ("Popart1".equals(getName())) {
            // Saturation is offset by 50, so a value of 50 becomes 0. The literal 0 fills
            // n_halftones and blendmode fills the mode slot.
            popart4buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), hue1, hue2, hue3, hue4,
                   saturation - 50, 0, blendmode,  true, taskIDProvider.getTaskId());
        } else {
            // This branch passes dst's width and height as the output size, while the Popart1
            // branch passes src's size twice.
            float position = ((NumericParameter) params.get("position")).getNumber().floatValue();

            position = interpolate(position, 0, 100, 0, 0, 75, 0);
            // Here saturation goes in unshifted, position fills n_halftones, 0 fills mode, and
            // blendmode gets its own slot.
            popart24buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight(), hue1, hue2, hue3, hue4,
                    saturation, position, 0, blendmode, true, taskIDProvider.getTaskId());
        }
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public native static void popart4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         float lineHue, float neutralHue, float vectorHue, float halfToneHue,
                                         float saturation, int n_halftones, int mode, boolean intersection, int taskIDisList);

    public native static void popart24buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                         float lineHue, float neutralHue, float vectorHue, float halfToneHue,
                                         float saturation, float n_halftones, int mode, int blendMode, boolean intersection, int taskIDisList);
}
