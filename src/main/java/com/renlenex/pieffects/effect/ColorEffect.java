/*
 * Recolours an image by drawing the source bitmap onto the destination bitmap through a
 * ColorMatrixColorFilter. applyMipmap reads the "amount" parameter and the "colorEffectAlgorithm"
 * config string, and buildColorMatrix turns them into one of four 4x5 colour matrices.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;

public class ColorEffect extends MipmapEffect {
    public ColorEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 temp, ImageData2 temp2, Map<String, Parameter<?>> parameters, CancellationToken ct, NativeTaskIDProvider progress) {
        Paint p = new Paint();
        p.setFilterBitmap(true);
        // The amount is truncated to an int before use, so a value such as 62.7 acts as 62.
        NumericParameter amount = (NumericParameter) parameters.get("amount");
        // A null algorithm makes the String switch throw NullPointerException, and an unrecognised
        // name throws IllegalArgumentException, both before anything is drawn.
        p.setColorFilter(new ColorMatrixColorFilter(buildColorMatrix((String) getConfig().get("colorEffectAlgorithm"),
                (int) amount.getNumber().floatValue())));
        Bitmap b = temp2.getBitmap();
        Canvas c = new Canvas(b);
        c.drawBitmap(temp.getBitmap(), 0, 0, p);
    }

    public ColorMatrix buildColorMatrix(String algorithm, int amount) {
        ColorMatrix colorMatrix = new ColorMatrix();
        switch (algorithm) {
            case "saturation":
                // Saturation is amount / 50: 50 gives 1 (unchanged), 0 gives greyscale, and 100
                // gives 2 (doubled saturation).
                float p = (float) amount / 50;
                colorMatrix.setSaturation(p);
                break;
            case "brightness":
                // The offset is added to R, G and B on the 0..255 scale, so 100 leaves pixels
                // unchanged, 150 adds 50 and 0 subtracts 100, with results clamped; alpha is
                // untouched.
                float br = amount - 100;
                colorMatrix.set(new float[]{
                        1, 0, 0, 0, br,
                        0, 1, 0, 0, br,
                        0, 0, 1, 0, br,
                        0, 0, 0, 1, 0
                });
                break;
            case "contrast":
                // Each colour channel is scaled by amount / 50 with no offset, so 50 is identity
                // and 100 doubles every channel (e.g. 90 becomes 180, 200 clamps to 255).
                float con = (float) amount / 50;
                colorMatrix.set(new float[]{
                        con, 0, 0, 0, 0,
                        0, con, 0, 0, 0,
                        0, 0, con, 0, 0,
                        0, 0, 0, 1, 0
                });
                break;
            case "black_and_white":
                // amount is mapped onto a channel gain; the large negative offset pushes the result to black or white
                int range = (int) interpolate(amount, 0, 100, 50, 40, 255, 107.5f);
                // Each output channel becomes range*(R+G+B) - 30720, so all three channels are
                // equal (grey) and, after clamping, only sums near 30720 / range land between
                // black and white.
                colorMatrix.set(new float[]{
                        range, range, range, 0, -30 * 1024,
                        range, range, range, 0, -30 * 1024,
                        range, range, range, 0, -30 * 1024,
                        0, 0, 0, 1, 0
                });

                break;
            default:
                throw new IllegalArgumentException();
        }
        return colorMatrix;
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }
}
