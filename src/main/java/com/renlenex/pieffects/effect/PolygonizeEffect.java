/*
 * Polygonizes an image in the native polygonize4buf routine, passing fade unchanged and a remapped
 * density.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class PolygonizeEffect extends MipmapEffect
{

	public PolygonizeEffect(EffectsContext context)
	{
		super(context);
	}

	@Override
	protected void applyMipmap(ImageData2 src, ImageData2 dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider)
	{
		int fade = ((NumericParameter) params.get("fade")).getNumber().intValue();
		float density = ((NumericParameter) params.get("density")).getNumber().intValue() / 100.0f;

		// The curve takes the larger of density^5 and 1-(1-density)^0.2, and the next line scales
		// it to 0..30. Density 0.5 gives max(0.031, 0.129) = 0.129, and 0.129 times 30 is about
		// 3.9.
		density = Math.max((float) Math.pow(density, 5), (float) (1 - Math.pow(1 - density, 0.2f)));
		density *= 30;

		polygonize4buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), density, fade, true,
				taskIDProvider.getTaskId());
	}

	@Override
	public boolean usesRenderScript()
	{
		return false;
	}

	public native static void polygonize4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float density, int fade,
			boolean intersection, int taskID);
}
