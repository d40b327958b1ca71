/*
 * Produces an Orton glow. A greyscale layer is made from the source, blurred into the destination
 * and blended back using amount and upper intensity. applyMipmap turns the blur slider into a
 * size, then picks the RenderScript path or the native orton4buf buffer call depending on image
 * size.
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

public class OrtonEffect extends MipmapEffect
{

	public OrtonEffect(EffectsContext context)
	{
		super(context);
	}

	@Override
	protected void applyMipmap(ImageData2 src, ImageData2 dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider)
	{
		int blur = ((NumericParameter) params.get("blur")).getNumber().intValue();
		int amount = ((NumericParameter) params.get("amount")).getNumber().intValue();
		int upperIntensity = ((NumericParameter) params.get("upperIntensity")).getNumber().intValue();
		int minBlur = ((NumericParameter) params.get("blur")).getMinValue().intValue();
		int maxBlur = ((NumericParameter) params.get("blur")).getMaxValue().intValue();
		// Blur size runs inversely to the slider. With a blur range of 0..100, blur 0 gives 45,
		// blur 50 gives 45 - 22 = 23, and blur 100 gives 0, which is raised to 1 below. The range
		// must not be empty, because its width is the divisor.
		int blurSize = 45 - blur * 45 / (maxBlur - minBlur);
		if (blurSize <= 0)
			blurSize = 1;

		if (isRenderScriptPreferred(src.getWidth(), src.getHeight()))
		{
			applyOrtonRenderScript(src.getAllocation(getRenderScript()), dst.getAllocation(getRenderScript()), blurSize, amount, upperIntensity, cancellationToken);
			// finish blocks until queued RenderScript work completes, so dst holds the result when
			// the method returns.
			getEffectsManager().getRenderScript().finish();
		}
		else
		{
			orton4buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), blurSize, amount, upperIntensity, 0, true,
					taskIDProvider.getTaskId());
		}
	}

	protected void applyOrtonRenderScript(Allocation src, Allocation dst, int blurSize, int amount, int upperIntensity, CancellationToken cancellationToken)
	{
		BlurRenderer renderer = getEffectsManager();
		int width = src.getType().getX();
		int height = src.getType().getY();
		Allocation ivGreyscale = renderer.createAllocationLike(dst);
		renderer.prepareOrtonLayer(src, ivGreyscale, cancellationToken);
		// blur radius is a percentage of the shorter side, forced to be odd
		renderer.blur(ivGreyscale, dst, Math.min(width, height) * blurSize / 100 | 1, 1, cancellationToken);
		renderer.ortonBlend(dst, amount, upperIntensity, ivGreyscale, cancellationToken);
		// The temporary greyscale allocation is destroyed only after ortonBlend, which still reads
		// it.
		ivGreyscale.destroy();
	}

	@Override
	public boolean usesRenderScript()
	{
		return true;
	}

	public native static void orton4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int blurSize, int softness, int alpha,
			int mode, boolean intersection, int taskID);
}
