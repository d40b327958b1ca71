/*
 * Builds a gradient-toned version of an image on the CPU. applyMipmap takes its two colours either
 * from the colour parameters or from two fixed preset tables. applyGradient then draws a filtered
 * copy of the image over black, adds a white wash and a vertical linear gradient, overlays the
 * original, and runs contrast, brightness and saturation passes through a chain of intermediate
 * bitmaps. Each intermediate bitmap is recycled as soon as the next stage has been drawn from it.
 * When the OVERLAY mode is unavailable, nothing is loaded and an error is logged.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.temp.ColorMatrices;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;

public class ColorGradientEffect extends MipmapEffect {

    private static ColorMatrix colorMatrix = new ColorMatrix();
    /**
     * Both preset tables hold five entries, so the custom colour indices must be between 0 and 4,
     * or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static final Integer[] topColors =
            {-1459926921
                    , -1462361764
                    , -1460434352
                    , -1460898759
                    , -1464549804
            };
    private static final Integer[] bottomColors =
            {-1475747871
                    , -1461155324
                    , -1467724723
                    , -1469774434
                    , -1464305844};

    public ColorGradientEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 temp, ImageData2 temp2, Map<String, Parameter<?>> parameters, CancellationToken ct, NativeTaskIDProvider progress) {
        int fade = ((NumericParameter) parameters.get("fade")).getNumber().intValue();
        int color1 = ((ColorParameter) parameters.get("color1")).getColor();
        int color2 = ((ColorParameter) parameters.get("color2")).getColor();

        // The "hue" parameter drives the colour filter on the gradient, and the "saturation"
        // parameter drives the final saturation pass.
        int gradientRotate = ((NumericParameter) parameters.get("hue")).getNumber().intValue();

        int gradientTranslate = ((NumericParameter) parameters.get("saturation")).getNumber().intValue();

        boolean useCustomColors = ((NumericParameter) parameters.get("useCustomColors")).getBooleanValue();
        // When this flag is set, both colour parameters are replaced by the preset entries.
        if (useCustomColors) {
            int topColorIndex = ((NumericParameter) parameters.get("customTopColors")).getNumber().intValue();
            int bottomColorIndex = ((NumericParameter) parameters.get("customBottomColors")).getNumber().intValue();
            color1 = topColors[topColorIndex];
            color2 = bottomColors[bottomColorIndex];
        }

        Bitmap output = applyGradient(temp.getBitmap(), color1, color2, gradientRotate, gradientTranslate, fade);


        // A null result happens only when the OVERLAY check fails; temp2 is then left untouched.
        if (output == null) {
            Logger.logError("ColorGradient: resulting bitmap is null. something is wrong");
        } else {
            temp2.loadBitmap(output);
            // The output bitmap is owned by this method and is recycled right after it is loaded
            // into temp2.
            output.recycle();
        }
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    private static Bitmap applyGradient(Bitmap icon, int color1, int color2, int gradientRotate, int gradientTranslate, int fade) {
        int width = icon.getWidth(), height = icon.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The opaque black base means transparent areas of the source end up black.
        canvas.drawColor(0xFF000000);

        Paint bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setColorFilter(ColorMatrices.createColorFilter(0, 50));
        canvas.drawBitmap(icon, 0, 0, bitmapPaint);
        //Adding Color Layer
        canvas.drawColor(Color.argb((int) (255 * 0.28f), 255, 255, 255));

        //Adding the gradient
        Paint paintMask = new Paint();
        paintMask.setFilterBitmap(true);
        canvas.save();
        // Together, rotate and translate map a point (x, y) to (width - y, x), so the gradient
        // from x = 0 to height runs down the image with color1 at the top and color2 at the
        // bottom, and the rect (0, 0, height, width) covers the whole bitmap.
        canvas.rotate(90.0f);
        canvas.translate(0, -width);

        int[] gradientColors = new int[]{
                color1, color2
        };

        // The gradient colour filter is skipped when the value is 0.
        if (gradientRotate != 0) {
            paintMask.setColorFilter(ColorMatrices.createColorFilter(4, gradientRotate));
        }
        Shader shader = new LinearGradient(0, 0, height, 0, gradientColors, null, Shader.TileMode.CLAMP);
        paintMask.setShader(shader);
        canvas.drawRect(0, 0, height, width, paintMask);
        paintMask.setShader(null);
        canvas.restore();

        Paint paintOverlay = new Paint();
        paintOverlay.setFilterBitmap(true);
        // Every stage after the gradient depends on OVERLAY being available; otherwise the method
        // returns null.
        if (resetState()) {
            paintOverlay.setColorFilter(ColorMatrices.createColorFilter(0, 0));
            // The overlay of the original image is drawn at alpha 122 (255 × 0.48 = 122.4).
            paintOverlay.setAlpha((int) (255 * 0.48f));
            paintOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
            canvas.drawBitmap(icon, 0, 0, paintOverlay);

            Paint contrastPaint = new Paint();
            contrastPaint.setFilterBitmap(true);

            // Contrast scales each channel by 1.12 with no offset; for example, 200 becomes 224.
            float con = 1 + 0.12f;
            float[] contrastColorMatrix = new float[]{
                    con, 0, 0, 0, 0,
                    0, con, 0, 0, 0,
                    0, 0, con, 0, 0,
                    0, 0, 0, 1, 0
            };

            ColorMatrix cm = new ColorMatrix();
            cm.set(contrastColorMatrix);
            contrastPaint.setColorFilter(new ColorMatrixColorFilter(cm));


            Bitmap bitmapPhotoshop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvasPhotoshop = new Canvas(bitmapPhotoshop);
            canvasPhotoshop.drawBitmap(bitmap, 0, 0, contrastPaint);
            bitmap.recycle();

            // The brightness pass subtracts 9 from each channel; for example, 224 becomes 215.
            int brightness = 9;

            contrastColorMatrix = new float[]{
                    1, 0, 0, 0, -brightness,
                    0, 1, 0, 0, -brightness,
                    0, 0, 1, 0, -brightness,
                    0, 0, 0, 1, 0
            };

            ColorMatrix brightnessColormatrix = new ColorMatrix();
            brightnessColormatrix.set(contrastColorMatrix);
            contrastPaint.setColorFilter(new ColorMatrixColorFilter(brightnessColormatrix));

            Bitmap bitmapCrop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvasBody = new Canvas(bitmapCrop);
            canvasBody.drawBitmap(bitmapPhotoshop, 0, 0, contrastPaint);
            bitmapPhotoshop.recycle();
            ColorMatrix colorMatrix = new ColorMatrix();
            // The saturation is the parameter divided by 100: 100 leaves colours unchanged, 50
            // halves saturation and 0 gives greyscale.
            colorMatrix.setSaturation(gradientTranslate / 100f);
            contrastPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            Bitmap bodyWithhoutCrop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvasBody = new Canvas(bodyWithhoutCrop);
            canvasBody.drawBitmap(bitmapCrop, 0, 0, contrastPaint);
            bitmapCrop.recycle();
            // The caller owns the returned bitmap and must recycle it.
            return bodyWithhoutCrop;
        }
        return null;
    }

    // checks whether the OVERLAY transfer mode is available on this device
    private static boolean resetState() {
        boolean resetState = false;
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                PorterDuffXfermode overlayModer = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
                new Paint().setXfermode(overlayModer);
                resetState = true;
            } catch (NoSuchFieldError e) {
            }
        }
        return resetState;
    }
}
