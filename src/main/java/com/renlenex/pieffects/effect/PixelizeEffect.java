/*
 * Pixelizes an image in the native pixelize4buf routine, using a block size derived from amount
 * and the longer image side.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class PixelizeEffect extends MipmapEffect
{

	public PixelizeEffect(EffectsContext context)
	{
		super(context);
	}


	@Override
	protected void applyMipmap(ImageData2 src, ImageData2 dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider)
	{
		int resImgWidth = src.getWidth();
		int resImgHeight = src.getHeight();
		
		int amount = ((NumericParameter) params.get("amount")).getNumber().intValue();
		float quality = 100;//param quality isn't used
		// This is five percent of the longer side. quality is fixed at 100, so it drops out of the
		// next line.
		float max_q_mult = ((resImgWidth > resImgHeight ? resImgWidth : resImgHeight) * 5.0f) / 100;
		
		// Block size is that value times amount/20, truncated, made at least 1, doubled and made
		// at least 4. For example, 1000x600 with amount 10 gives 50*0.5 = 25, which doubles to 50.
		float noNormRes = max_q_mult * ((amount / 20.0f) * quality / 100);
		int blockSize = (int)noNormRes;
		if (blockSize== 0)
			blockSize = 1;
		blockSize *= 2;
		if (blockSize < 4)
			blockSize = 4;

		pixelize4buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), blockSize, true, taskIDProvider.getTaskId());
	}

	@Override
	public boolean usesRenderScript()
	{
		return false;
	}

	public native static void pixelize4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int blockSize, boolean intersection,
			int taskID);
}
