/*
 * Applies pop-art colouring in the native popartunitedcolors4buf routine. There are four groups,
 * each with a mode index and two slider values that pick colours from two fixed four-entry
 * palettes. Fade and the blend mode index go to the native call as well.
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

public class PopartUnitedColorsEffect extends MipmapEffect
{

	/**
	 * COLORS_A is indexed by color11, color21, color31 and color41, and COLORS_B by color12,
	 * color22, color32 and color42. Each slider must therefore be 0..3, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] COLORS_A = new int[]{0xFFF700, 0xF3FF00, 0xBCFF6F, 0xFFA1DB};
	private static final int[] COLORS_B = new int[]{0xff0000, 0x84FF, 0xAD3232, 0x1B6826};

	public PopartUnitedColorsEffect(EffectsContext context)
	{
		super(context);
	}

	@Override
	protected void applyMipmap(ImageData2 src, ImageData2 dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider)
	{
		int fade = ((NumericParameter) params.get("fade")).getNumber().intValue();
		// The blend mode is an enum index, and it goes to the native parameter named
		// halftone_mode.
		int blendmode = ((EnumParameter) params.get("blendmode")).getSelectedIndex();

		int color11 = ((NumericParameter) params.get("color11")).getNumber().intValue();
		int color12 = ((NumericParameter) params.get("color12")).getNumber().intValue();
		int mode1 = ((EnumParameter) params.get("mode1")).getSelectedIndex();
		int color21 = ((NumericParameter) params.get("color21")).getNumber().intValue();
		int color22 = ((NumericParameter) params.get("color22")).getNumber().intValue();
		int mode2 = ((EnumParameter) params.get("mode2")).getSelectedIndex();
		int color31 = ((NumericParameter) params.get("color31")).getNumber().intValue();
		int color32 = ((NumericParameter) params.get("color32")).getNumber().intValue();
		int mode3 = ((EnumParameter) params.get("mode3")).getSelectedIndex();
		int color41 = ((NumericParameter) params.get("color41")).getNumber().intValue();
		int color42 = ((NumericParameter) params.get("color42")).getNumber().intValue();
		int mode4 = ((EnumParameter) params.get("mode4")).getSelectedIndex();


		// Arguments map by position to native parameters whose names differ. COLORS_B[color12]
		// lands in the parameter named color21, and COLORS_A[color21] in the one named color12. So
		// the native side receives each group as mode, palette A colour, palette B colour.
		popartunitedcolors4buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(),
				src.getWidth(), src.getHeight(), mode1, COLORS_A[color11], COLORS_B[color12],
				mode2, COLORS_A[color21], COLORS_B[color22],
				mode3, COLORS_A[color31], COLORS_B[color32],
				mode4, COLORS_A[color41], COLORS_B[color42],
				fade, blendmode, true, taskIDProvider.getTaskId());
	}


	@Override
	protected int getFade()
	{
		//fade is passed to the native call
		return 0;
	}

	@Override
	public boolean usesRenderScript()
	{
		return false;
	}

	public native static void popartunitedcolors4buf(Buffer src, Buffer dst, int srcWidth, int srcHeight,
			int dstWidth, int dstHeight,
			int mode1, int color11, int color21, int mode2, int color12, int color22, int mode3, int color13, int color23,
			int mode4, int color14, int color24,
			int fade,
			int halftone_mode,
			boolean intersection, int taskIDisList);
}
