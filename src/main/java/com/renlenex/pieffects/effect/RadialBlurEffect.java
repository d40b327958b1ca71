/*
 * Applies a native radial blur to a mipmap level and never uses RenderScript. The blur parameter
 * is rescaled linearly onto 1..20 and passed with fixed add and multiply factors and the center
 * coordinates, which are truncated to whole numbers first.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class RadialBlurEffect extends MipmapEffect {

    public RadialBlurEffect(EffectsContext context) {
        super(context);
    }


    public static native void radialblur4buf(Buffer src, Buffer dst, int rect_w, int rect_h,
											 int src_w, int src_h, float fixHeight, float nADD, float nMUL,
											 float nCenterX, float nCenterY, boolean blocking, int taskId);

	@Override
	protected void applyMipmap(ImageData2 input, ImageData2 inputOut, Map<String, Parameter<?>> params, CancellationToken ct, NativeTaskIDProvider provider) {
		float blur = ((NumericParameter) params.get("blur")).getNumber().floatValue();
		float minBlur = ((NumericParameter) params.get("blur")).getMinValue().floatValue();
		float maxBlur = ((NumericParameter) params.get("blur")).getMaxValue().floatValue();

		// With a blur range of 0..100 set to 50, mapRange yields 0.5 * 19 + 1 = 10.5, passed as
		// fixHeight.
		float blurRadius = mapRange(blur, minBlur, maxBlur, 1, 20);
		float mul = 20, add = 1;
		int centerX = ((NumericParameter) params.get("centerX")).getNumber().intValue();
		int centerY = ((NumericParameter) params.get("centerY")).getNumber().intValue();
		// The whole image is processed and the call blocks under the provider's task id.
		radialblur4buf(input.getBuffer(), inputOut.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(),
				input.getHeight(), blurRadius, add, mul, centerX, centerY, true, provider.getTaskId());
	}

	@Override
	public boolean usesRenderScript() {
		return false;
	}

	/**
	 * Linear remap with no clamping, so a value outside the source range lands outside the target
	 * range in proportion.
	 */
	private float mapRange(float value, float valueCoverStart, float valueCoverEnd, float targetCoverStart, float targetCoverEnd) {
		float normalized = (value - valueCoverStart) / (valueCoverEnd - valueCoverStart);
		return normalized * (targetCoverEnd - targetCoverStart) + targetCoverStart;
	}
}
