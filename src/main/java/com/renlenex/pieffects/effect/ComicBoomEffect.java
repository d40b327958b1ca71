/*
 * Renders a comic-book look from the source, a texture loaded from the context, and the lines and
 * brightness settings. Depending on image size, it runs either RenderScript or a native CPU
 * routine. The texture is loaded at the input size on each call and released once either path has
 * finished.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class ComicBoomEffect extends MipmapEffect {

	public ComicBoomEffect(EffectsContext context) {
		super(context);
	}

	@Override
	protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> params, CancellationToken task, NativeTaskIDProvider taskIdProvider) {
		int lines = ((NumericParameter) params.get("lines")).getValue().intValue();
		int brightness = ((NumericParameter) params.get("brightness")).getValue().intValue();

		// The bitmap is loaded at the input's width and height and wrapped as an ImageData2, so it
		// can supply both an allocation and a buffer.
		Bitmap bm = getContext().loadBitmap("2048/texture_1_2048.jpg", input.getWidth(), input.getHeight());
		ImageData2 lutImage = new ImageData2(bm);
		// isRenderScriptPreferred picks the path from the input's width and height alone.
		if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
			applyComicBoom(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), lutImage.getAllocation(getRenderScript()), lines,
					brightness, task);

			// finish blocks until queued RenderScript work completes, so output is fully written
			// before lutImage is released below.
			getRenderScript().finish();
		} else {
			// The fallback passes the input size for both source and destination, type 0 and
			// unpremult true.
			comicboom4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), lutImage.getBuffer(),
					lutImage.getWidth(), lutImage.getHeight(), lines, brightness, 0, true, taskIdProvider.getTaskId());
		}

		lutImage.release();
	}

	/**
	 * Blurs src into a temporary allocation sized from src.getType().getX() and src.getType().getY(). comicBoom then
	 * receives both the original and the blurred copy. c() is called on the temporary only after
	 * comicBoom returns.
	 */
	public void applyComicBoom(Allocation src, Allocation dst, Allocation lut, int lineThickness, int crossingLines, CancellationToken task) {
		// The blur renderer supplies the temporary allocation as well as the blur and comic-boom
		// kernels.
		BlurRenderer mEffects = getEffectsManager();

		// Run first inline blur
		Allocation tempAllocation = mEffects.createAllocation(src.getType().getX(), src.getType().getY());
		mEffects.blur(src, tempAllocation, task);

		// Run comic boom
		mEffects.comicBoom(src, dst, lut, lineThickness, crossingLines, tempAllocation, task);
		tempAllocation.destroy();
	}

	public native static void comicboom4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, Buffer lut, int lutWidth,
			int lutHeight, int lineThickness, int crossingLines, int type, boolean unpremult, int taskPointer);

	@Override
	public boolean usesRenderScript() {
		// Returns true because applyMipmap can take the RenderScript path.
		return true;
	}
}
