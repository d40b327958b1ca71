/*
 * Renders a pastel drawing by combining the source with a line texture loaded from assets. On the
 * RenderScript path the effect works on greyscale copies of the texture and the source; otherwise
 * the native pastelperfect4buf works on raw buffers. On both paths the texture image is released
 * afterwards.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class PastelEffect extends MipmapEffect
{
	public PastelEffect(EffectsContext context)
	{
		super(context);
	}

	@Override
	protected void applyMipmap(ImageData2 src, ImageData2 dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider)
	{
		int lines = ((NumericParameter) params.get("lines")).getNumber().intValue();
		int brightness = ((NumericParameter) params.get("brightness")).getNumber().intValue();
		int contrast = ((NumericParameter) params.get("contrast")).getNumber().intValue();

		// The texture is loaded on every call and is requested at the source's width and height.
		Bitmap bitmapLines = getContext().loadBitmap("2048/texture_3_2048.jpg", src.getWidth(), src.getHeight());
		ImageData2 linesImg = new ImageData2(bitmapLines);
		if (isRenderScriptPreferred(src.getWidth(), src.getHeight()))
		{
			applyPastelRenderScript(src.getAllocation(getRenderScript()), dst.getAllocation(getRenderScript()), linesImg.getAllocation(getRenderScript()), lines,
					brightness, contrast, cancellationToken);
			// Waits for the queued RenderScript work to finish before the texture is released
			// below.
			getEffectsManager().getRenderScript().finish();
		}
		else
			pastelperfect4buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), linesImg.getBuffer(),
					linesImg.getWidth(), linesImg.getHeight(), lines, brightness, contrast, 0, true, taskIDProvider.getTaskId());
		// Release runs after either branch, because both read the texture during the call.
		linesImg.release();
	}

	public void applyPastelRenderScript(Allocation src, Allocation dst, Allocation linesTexture, int lines, int brightness, int contrast, CancellationToken cancellationToken)
	{
		BlurRenderer renderer = getEffectsManager();
		int width = src.getType().getX();
		int height = src.getType().getY();
		//TODO: better maintain allocation size & dispose
		Allocation ivBW = renderer.createGrayAllocation(linesTexture.getType().getX(), linesTexture.getType().getY());
		renderer.toGray(linesTexture, ivBW, cancellationToken);
		Allocation ivGauss = renderer.createGrayAllocation(width, height);
		renderer.toGray(src, ivGauss, cancellationToken);
		renderer.pastel(src, dst, lines, brightness, contrast, ivBW, ivGauss, cancellationToken);
		ivBW.destroy();
		ivGauss.destroy();
	}

	@Override
	public boolean usesRenderScript()
	{
		return true;
	}

	public native static void pastelperfect4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, Buffer mask, int maskWidth,
			int maskHeight, int lines, int brightness, int contrast, int mode, boolean intersection, int taskID);
}
