/*
 * Shears one mipmap level in native code, using the angle, size, scale factor and shape read from
 * the parameter map. The input size and both buffers are passed straight through. There is no
 * RenderScript path, which usesRenderScript reports by returning false.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.Map;

public class ShearEffect extends MipmapEffect {

    public ShearEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider) {
        // Each lookup casts with no null check. The map must hold "Angle", "Size", "ScaleFactor"
        // and "Shape" under these exact keys and with these parameter types, or a
        // NullPointerException or ClassCastException is thrown.
        float angle = ((NumericParameter) parameters.get("Angle")).getNumber().floatValue();
        float size = ((NumericParameter) parameters.get("Size")).getNumber().floatValue();
        float scaleFactor = ((NumericParameter) parameters.get("ScaleFactor")).getNumber().floatValue();
        int shape = ((EnumParameter) parameters.get("Shape")).getSelectedIndex();
        shear(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), angle, size, scaleFactor, shape, true, taskIDProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void shear(ByteBuffer input, ByteBuffer output, int inWidth, int inHeight, float angle, float size, float scaleFactor, int shape, boolean needAdjustToSRGB,int taskId);
}
