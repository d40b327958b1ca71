/*
 * Gives an image an oil-painting look through the native OilPainting routine. The brush values
 * come from fields, not from the params map passed to applyMipmap. update recomputes those fields
 * whenever the "amount" parameter notifies, and onRelease frees the native context handle that
 * each call receives.
 */
package com.renlenex.pieffects.effect;

import android.util.Log;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;
import java.util.Observable;

public class OilPaintingC extends MipmapEffect
{

	/**
	 * Native handle passed to every oilpainting call; it is reset to zero only when the native
	 * delete reports success.
	 */
	private long nativeContext = 0L;

	float brushSize = 10;
	float intensity = 20;
	float halfBrushSize = 5;
	float angle = 45;
	float strength = 10;

	public OilPaintingC(EffectsContext context)
	{
		super(context);
	}

	@Override
	public void onRelease()
	{
		super.onRelease();
		if (OilPainting.oilpaintingContextDelete(nativeContext))
			nativeContext = 0;
		else
		{
			Log.e("OilPainting", "pizdec a ekel. cannot release context");
			Logger.logError("cannot release context");
		}

	}

	@Override
	protected void applyMipmap(ImageData2 src, ImageData2 dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider)
	{
		OilPainting.oilpainting(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), brushSize, intensity, angle,
				halfBrushSize, strength, nativeContext, true, taskIDProvider.getTaskId());
	}

	@Override
	public void update(Observable o, Object arg)
	{
		if (getParameter("amount") == o)
		{
			// Amount is a percentage scaled to 0..1, and each brush field is a fixed multiple of
			// it: amount 50 gives q 0.5, so brushSize 10, intensity 20, angle 45 and strength 10,
			// the same as the field defaults. On LOW devices q is first cut to 90 percent.
			float q = ((NumericParameter) o).getNumber().floatValue() / 100.0f;
			if (getContext().getDeviceType() == EffectsContext.DeviceType.LOW)
				q = q * 90 / 100;
			brushSize = 20 * q;
			intensity = 40 * q;
			halfBrushSize = brushSize / 2;
			angle = 90 * q;
			strength = 20 * q;
		}
		// Observers are notified for every observed change, not only for amount.
		setChanged();
		notifyObservers(o);
	}

	@Override
	public boolean usesRenderScript()
	{
		return false;
	}

}
