/*
 * Tints oval regions using a cached 500x500 bitmap holding one blurred coloured oval. process
 * clears the destination and draws that mask once per point, scaled to the point's size and
 * rotated about its centre. The mask is redrawn only when the dirty flag is set, which happens
 * when the mask is rebuilt or the derived colour or blur changes. processImagePair runs this on
 * the CPU. processImage renders the same result into a GL texture and sets the renderer's
 * BlendModeInstruction to multiply the source by it. The mask, color, blurRadius and dirty fields
 * persist between calls.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;

import bolts.Continuation;
import bolts.Task;
import bolts.CancellationToken;

import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.temp.BlendMode;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ArrayParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.util.Map;
import java.util.Observable;

public class ColorEyeOvalEffect extends Effect {
    private ImageData2 mask;
    private int color;
    private float blurRadius;
    /**
     * Set when the mask is rebuilt or when color or blurRadius changes, and cleared right after
     * the oval is redrawn.
     */
    private boolean dirty = false;

    public ColorEyeOvalEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected Task<ImageData2> processImagePair(ImageData2 inBuff, ImageData2 outBuff, Map<String, Parameter<?>> parameters, CancellationToken progress) {
        // Null is passed for the token and the task-ID provider because process does not read
        // them; the returned task is already completed.
        process(inBuff, outBuff, parameters, null, null);
        return Task.forResult(outBuff);
    }

    private void initBitmap() {
        // The mask has a fixed size whatever the image size; it is stretched per point when drawn.
        mask = new ImageData2(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888));
        mask.getBitmap().eraseColor(Color.TRANSPARENT);
        // This first draw uses a transparent colour; process then sets dirty so that the real
        // colour is drawn before the mask is first used.
        drawBlurredOval(1.0f, 1.0f, Color.TRANSPARENT);
    }

    protected void process(ImageData2 temp, ImageData2 temp2, Map<String, Parameter<?>> parameters, CancellationToken progress, NativeTaskIDProvider progress1) {

        if (mask == null || mask.isDisposed()) {
            initBitmap();
            dirty = true;
        }

        ArrayParameter xParameter = (ArrayParameter) parameters.get("x");
        ArrayParameter yParameter = (ArrayParameter) parameters.get("y");
        ArrayParameter widthParameter = (ArrayParameter) parameters.get("width");
        ArrayParameter heightParameter = (ArrayParameter) parameters.get("height");
        ArrayParameter angleParameter = (ArrayParameter) parameters.get("angle");


        float opacity = ((NumericParameter) parameters.get("opacity")).getNumber().floatValue() / 100f;
        float hardness = ((NumericParameter) parameters.get("hardness")).getNumber().floatValue();
        float hue = ((NumericParameter) parameters.get("hue")).getNumber().floatValue();
        float saturation = ((NumericParameter) parameters.get("saturation")).getNumber().floatValue() / 100f;

        // Pixels outside every oval stay transparent, unless there are no points at all.
        temp2.getBitmap().eraseColor(Color.TRANSPARENT);


        // The blur radius is 81 minus the interpolated hardness, and is compared exactly with the
        // cached value, so any change triggers a redraw.
        float blurRadius = 81f - interpolate(hardness, 0, 100, 1, 1, 80, 1);
        if (this.blurRadius != blurRadius) {
            this.blurRadius = blurRadius;
            dirty = true;
        }
        // Alpha is 255*(1 - opacity): opacity 100 gives 0, opacity 0 gives 255, and opacity 25
        // gives 191; the HSV value is fixed at 1.
        int c = Color.HSVToColor((int) (255 * (1f - opacity)), new float[]{hue, saturation, 1});
        if (this.color != c) {
            this.color = c;
            dirty = true;
        }


        RectF rect;
        float centerX, centerY;
        float w, h;
        float angleDegree;
        // The loop runs over the x list, so the y, width, height and angle lists need at least as
        // many entries.
        for (int i = 0; i < xParameter.size(); i++) {
            centerX = ((Number) xParameter.get(i)).floatValue() * temp2.getWidth() / 100;
            centerY = ((Number) yParameter.get(i)).floatValue() * temp2.getHeight() / 100;
            // Width is a percentage of the image width and height a percentage of the image
            // height, so a 50x50 oval on a non-square image is not a circle.
            w = ((Number) widthParameter.get(i)).floatValue() * temp2.getWidth() / 100;
            h = ((Number) heightParameter.get(i)).floatValue() * temp2.getHeight() / 100;
            angleDegree = ((Number) angleParameter.get(i)).floatValue();

            if (dirty) {
                // The saturation fraction is passed as drawBlurredOval's opacity argument, so the
                // blur filter is applied only when saturation is above 0.
                drawBlurredOval(blurRadius, saturation, color);
                dirty = false;
            }

            // the mask is 500px wide while the oval itself spans 300px of it
            w *= 500f / 300f;
            h *= 500f / 300f;

            // Example: w = 30% of 600px = 180, scaled to 300, so the rect spans centre ± 150 and
            // the 300px oval inside the mask covers 180px.
            rect = new RectF(centerX - w / 2, centerY - h / 2,
                    centerX + w / 2, centerY + h / 2);

            Canvas canvas = new Canvas(temp2.getBitmap());
            canvas.save();
            // Rotation is about the oval's own centre.
            canvas.rotate(angleDegree, centerX, centerY);
            // Drawing uses the default paint (SRC_OVER), so overlapping ovals are composited over
            // one another.
            canvas.drawBitmap(mask.getBitmap(), null, rect, null);
            canvas.restore();
        }
        // Only when there are no points does temp2 take a copy of temp.
        if (xParameter.size() == 0) temp2.copyFrom(temp);
    }

    /**
     * Clears the mask and draws a single oval in the 100..400 square, which leaves a 100px margin
     * on each side so the blur can spread without being cut off at the bitmap edge.
     */
    private void drawBlurredOval(float blurSize, float opacity, int color) {
        RectF rect = new RectF(100, 100,
                400, 400);
        Canvas canvas = new Canvas(mask.getBitmap());
        mask.getBitmap().eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color));
        if (opacity > 0f) {
            paint.setMaskFilter(new BlurMaskFilter(blurSize, BlurMaskFilter.Blur.NORMAL));
        }
        canvas.drawOval(rect, paint);
    }

    @Override
    protected boolean canDispose() {
        // Releases the mask; process rebuilds it on its next call when it finds the mask null or
        // reporting disposed.
        if (mask != null && !mask.isDisposed())
            mask.release();
        return true;
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public Task<Number> processImage(ImageData2 src, CancellationToken ct) {
        final RenderTarget renderTarget = getRenderer();
        // The temporary mask matches the source size, is filled by process with the current
        // parameters, and is released once it has been uploaded.
        ImageData2 tempMask = new ImageData2(src.getWidth(), src.getHeight(), src.getChannels(), Image.DataType.BMP);
        process(src, tempMask, getParameters(), null, null);
        // Save mask to texture
        final GlTexture texture = renderTarget.obtainTexture(src.getWidth(), src.getHeight());
        texture.updateSubRegion(0, 0, tempMask, GLES20.GL_LINEAR);
        tempMask.release2();

        // After prepareEffect, if the active instructions are a BlendModeInstruction, the source
        // is bound as texture 0 and the mask as texture 1 and multiplied; the task result is 100
        // in that case and 0 otherwise.
        return renderTarget.prepareEffect(this).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                int progress = 0;
                if (renderTarget.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                    BlendModeInstruction instructions = (BlendModeInstruction) renderTarget.getActiveRenderInstructions();
                    instructions.getTexture(0).setInput(renderTarget.getSource());
                    instructions.getTexture(1).setInput(texture);
                    instructions.resetTextureColors();
                    instructions.setBlendMode(BlendMode.MULTIPLY);
                    instructions.fade = 0;
                    instructions.setCopySourceAlpha(false);
                    instructions.setPremultiplyDest(true);
                    instructions.setPremultiplySource(true);
                    progress = 100;
                }
                return progress;
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        setChanged();
        notifyObservers(o);
    }
}
