/*
 * Draws colored dots by handing the mipmap input and output buffers, plus the effect's dot, color
 * and fade settings, to a native routine.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class ColoredDotsEffect extends MipmapEffect {

	public ColoredDotsEffect(EffectsContext context) {
		super(context);
	}

	@Override
	protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> params, CancellationToken task, NativeTaskIDProvider taskPointer) {
		// Every setting comes from the params map; a missing numeric key fails on getValue.
		int fade = ((NumericParameter) params.get("fade")).getValue().intValue();
		float size = ((NumericParameter) params.get("size")).getValue().floatValue();
		// centerToImage is stored as a number, and any nonzero value turns it on.
		boolean centerToImage = ((NumericParameter) params.get("centerToImage")).getValue().intValue() != 0;
		int hue = ((NumericParameter) params.get("hue")).getValue().intValue();
		int saturation = ((NumericParameter) params.get("saturation")).getValue().intValue();
		int screen = ((NumericParameter) params.get("screen")).getValue().intValue();
		int backgroundColor = ((ColorParameter) params.get("backgroundColor")).getColor();

		// The input width and height are passed for both source and destination, so output must
		// have the input's size; unpremult is true and the last argument is the caller's task ID.
		coloreddots4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), size, centerToImage,
				hue, saturation, screen, backgroundColor, fade, true, taskPointer.getTaskId());
	}

	@Override
	public boolean usesRenderScript() {
		return false;
	}

	public native static void coloreddots4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, float size,
			boolean centerToImage, int hue, int saturation, int screen, int fillColor, int fade, boolean unpremult, int taskPointer);
}
