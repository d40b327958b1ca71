package com.renlenex.gifsart.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.renlenex.gifsart.model.CutOutGesture;
import com.renlenex.gifsart.model.GestureJoiner;
import com.renlenex.gifsart.model.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garteto.listener.TransformTouchListener;
import garteto.util.BitmapLoader;
import garteto.util.BitmapTransforms;
import garteto.util.FitUtils;

/**
 * View for marking an image fragment by drawing "gestures" (strokes). Supports undo/redo operations.
 * Allows switching between a tinted cut-out mode and a plain mask mode.
 */
public class CutOutView extends View {
    /**
     * Mask display filter: red takes the mask alpha and alpha is halved, so strokes show as a
     * half-transparent red overlay.
     */
    private static final ColorMatrixColorFilter alphaFilter = new ColorMatrixColorFilter(new float[]{
            0, 0, 0, 1, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, .5f, 0
    });

    private Paint paint, maskPaint;
    private TransformTouchListener touchHandler;

    /**
     * maskBitmap is created on the first draw at the image's size and reused for every later
     * frame.
     */
    private Bitmap maskBitmap, imageBitmap, defaultMask;
    private Canvas maskCanvas;
    private boolean cutOutMode, eraseMode;
    /**
     * Gestures after activeIndex are undone. They stay here for redo until a new gesture is
     * committed.
     */
    private List<CutOutGesture> gestures;

    private CutOutGesture currentGesture;
    private ColorMatrixColorFilter tintFilter;
    private int markerSize;
    /**
     * Kept in the range -1 to gestures.size() - 1; -1 means no gesture is active.
     */
    private int activeIndex;
    private HistoryListener historyListener;

    public CutOutView(Context context) {
        super(context);
        initPaints();
    }

    public CutOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CutOutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setFilterBitmap(true);
        currentGesture = null;
        gestures = new ArrayList<>();
        activeIndex = -1;
        eraseMode = false;
        cutOutMode = false;
        // Default cut-out tint: color is zeroed and alpha is inverted to 255 - a, so unmarked
        // areas become opaque black and strokes become transparent.
        tintFilter = new ColorMatrixColorFilter(new float[]{
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, -1, 255
        });
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only replaces the cut-out tint; the view's own background is unchanged and no redraw is
        // requested. Example: 0xFF336699 gives r=51, g=102, b=153, and the source alpha is
        // ignored.
        float r = (color & 0x00ff0000) >>> 16;
        float g = (color & 0x0000ff00) >>> 8;
        float b = color & 0x000000ff;

        float[] mask = new float[]{
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, -1, 255
        };
        tintFilter = new ColorMatrixColorFilter(mask);
    }

    public void setHistoryListener(HistoryListener historyListener) {
        this.historyListener = historyListener;
    }

    /**
     * Use the given image as a mask layer and fit its borders to layout borders.
     */
    public void setDefaultMask(Bitmap bitmap) {
        // Call only after setImage has run, because touchHandler is created there, and after
        // layout, because the measured size is used.
        defaultMask = bitmap;
        float fitWidth = getMeasuredWidth();
        float fitHeight = getMeasuredHeight();

        // Enforce bitmap aspect ratio to fit completely into a frame of the given size
        float layoutWidth = getMeasuredWidth();
        float layoutHeight = getMeasuredHeight();

        float screenRatio = layoutWidth / layoutHeight;
        float bitmapRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

        // Example: a 1000x500 layout (ratio 2) with a 1600x400 bitmap (ratio 4) gives fitHeight
        // 250. A square bitmap gives fitWidth 500.
        if (bitmapRatio > screenRatio) {
            fitHeight = fitWidth / bitmapRatio;
        } else {
            fitWidth = fitHeight * bitmapRatio;
        }

        // Fit the mask's content bounds into the touch handler's frame
        touchHandler.fit(BitmapTransforms.findContentBounds(bitmap), fitWidth, fitHeight);
    }

    /**
     * Set "pen" size in pixels.
     */
    public void setMarkerSize(int markerSize) {
        this.markerSize = markerSize;
    }

    /**
     * Load and set an image to the view, scaling it to fit the view's dimensions.
     *
     * @param onDone   Callback to call when image is loaded.
     */
    public void setImageSource(final Uri imageUri, final Runnable onDone) {
        // Posting defers the load to the view's message queue, so setImage reads the measured size
        // later instead of during the call.
        post(new Runnable() {
            @Override
            public void run() {
                BitmapLoader.getInstance().loadBitmapAsync(imageUri, 1200, 1200, new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        setImage(bitmap);

                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Restore gesture list from a saved instance, making all of its gestures active.
     */
    public void setGestureHistory(List<CutOutGesture> gestures) {
        // Unlike restoreGestures, this does not notify the history listener.
        this.gestures.clear();
        this.gestures.addAll(gestures);
        // An empty list gives -1, meaning nothing is active.
        this.activeIndex = this.gestures.size() - 1;
        invalidate();
    }

    /**
     * Get list of currently used gestures. The list will not contain all earlier made gestures, but
     * only ones at indexes that are less or equal to {@link #getLastActiveGestureIndex()}.
     */
    public ArrayList<CutOutGesture> getGestureHistory() {
        if (activeIndex < 0) {
            return new ArrayList<>();
        } else {
            // subList's end is exclusive, so +1 includes the active gesture. The copy keeps
            // callers from changing the history.
            List<CutOutGesture> subset = gestures.subList(0, activeIndex + 1);
            return new ArrayList<>(subset);
        }
    }

    /**
     * Get the whole list of made gestures, including not used after an undo operation.
     */
    public ArrayList<CutOutGesture> getFullGestureHistory() {
        return new ArrayList<>(gestures);
    }

    /**
     * Get index of last used gesture.
     */
    public int getLastActiveGestureIndex() {
        return activeIndex;
    }

    /**
     * Restore gesture list and its index from a saved instance.
     *
     * @param gestures    Gestures list.
     * @param activeIndex Index of last active gesture.
     */
    public void restoreGestures(List<CutOutGesture> gestures, int activeIndex) {
        this.gestures.clear();
        this.gestures.addAll(gestures);
        // Used as given; it must lie between -1 and gestures.size() - 1.
        this.activeIndex = activeIndex;
        if (historyListener != null) {
            historyListener.onHistoryChanged(this.activeIndex, gestures.size());
        }
        invalidate();
    }

    /**
     * Generate an A8 bitmap of the image's size that represents the current mask.
     */
    public Bitmap getMask() {
        // Requires a loaded image. Contains only committed active gestures, without the default
        // mask or the stroke in progress.
        Bitmap mask = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas maskCanvas = new Canvas();
        maskCanvas.setBitmap(mask);

        // Draw only the "active" gestures
        for (int i = 0; i <= activeIndex; i++) {
            gestures.get(i).draw(maskCanvas, mask.getWidth(), mask.getHeight());
        }
        return mask;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * Merge joinable gestures and close the remaining ones.
     *
     * @return Median marker size of the non-erasing gestures, or 30 if there are none.
     */
    public int mergeOverlappingGestures() {
        // Collects marker sizes and wraps every gesture in a joiner, then tries to join every pair
        // i < j.
        List<GestureJoiner> joiners = new ArrayList<>();

        List<Float> sizes = new ArrayList<>();
        for (CutOutGesture gesture : gestures) {
            joiners.add(new GestureJoiner(gesture));
            if (!gesture.isEraseMode()) {
                sizes.add(gesture.getMarkerSize());
            }
        }

        float avgSize;
        Collections.sort(sizes);
        if (sizes.size() > 0) {
            // Upper median. Example: sorted sizes [10, 20, 30, 40] give index 2, which is 30.
            avgSize = sizes.get(sizes.size() / 2);
        } else {
            avgSize = 30.f;
        }

        for (int i = 0; i < joiners.size(); i++) {
            for (int j = i + 1; j < joiners.size(); j++) {
                GestureJoiner joiner1 = joiners.get(i);
                GestureJoiner joiner2 = joiners.get(j);
                joiner1.join(joiner2);
            }
        }

        for (int i = 0; i < joiners.size(); i++) {
            GestureJoiner joiner = joiners.get(i);
            List<GestureJoiner> chain = joiner.collectChain();
            // Every gesture in a collected chain leaves the history, and its joiner leaves further
            // processing.
            for (GestureJoiner joined : chain) {
                gestures.remove(joined.getGesture());
            }
            joiners.removeAll(chain);
        }

        for (int i = 0; i < joiners.size(); i++) {
            CutOutGesture gesture = joiners.get(i).getGesture();
            gesture.close();
        }

        // All remaining gestures become active.
        activeIndex = gestures.size() - 1;
        return (int) avgSize;
    }

    /**
     * Remove all gestures made for now.
     */
    public void clearAll() {
        // Discards the redo tail as well.
        gestures.clear();
        activeIndex = -1;
        notifyHistory();
        invalidate();
    }

    /**
     * Toggle cut-out mode on or off.
     */
    public void toggleCutOutMode() {
        setCutOutMode(!cutOutMode);
    }

    /**
     * Turn erase mode on or off.
     */
    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
    }

    /**
     * Turn cut-out mode on or off.
     */
    public void setCutOutMode(boolean mode) {
        this.cutOutMode = mode;
        invalidate();
    }

    private void setImage(Bitmap bitmap) {
        imageBitmap = bitmap;
        final float fitWidth = getMeasuredWidth();
        final float fitHeight = getMeasuredHeight();
        final float bitmapWidth = bitmap.getWidth();
        final float bitmapHeight = bitmap.getHeight();

        FitUtils.FitParams fitParams = new FitUtils.FitParams();
        fitParams.sourceWidth = bitmapWidth;
        fitParams.sourceHeight = bitmapHeight;
        fitParams.fitWidth = fitWidth;
        fitParams.fitHeight = fitHeight;
        FitUtils.computeFit(fitParams);

        float fitScale = fitParams.scale;
        Point fitOffset = new Point(fitParams.offsetX, fitParams.offsetY);

        touchHandler = new TransformTouchListener(bitmapWidth, bitmapHeight, fitOffset, fitScale) {
            @Override
            protected void onDragStart() {
                // Captures erase mode at stroke start. The marker size is converted to image
                // pixels. Example: 40 at scale 2 gives 20.
                currentGesture = new CutOutGesture(markerSize / scale, eraseMode);
            }

            @Override
            protected void onDrag(Point p) {
                // Drag points are ignored until onDragStart has created a gesture.
                if (currentGesture != null) {
                    currentGesture.addPoint(p, scale);
                }
            }

            @Override
            protected void onGestureEnd() {
                commitGesture();
                currentGesture = null;
            }
        };
        setOnTouchListener(touchHandler);
        invalidate();
    }

    private void commitGesture() {
        // Strokes with fewer than 2 points are dropped.
        if (currentGesture != null && currentGesture.getPointCount() >= 2) {
            // A new stroke after undo drops the redo tail. Example: with 5 gestures and
            // activeIndex 2, indices 3 and 4 are removed and the new one lands at 3.
            if (activeIndex != gestures.size() - 1) {
                final int fromIndex = activeIndex + 1;
                final int toIndex = gestures.size();
                gestures.subList(fromIndex, toIndex).clear();
            }
            gestures.add(currentGesture);
            activeIndex = gestures.size() - 1;
            notifyHistory();
        }

    }

    public void undo() {
        if (activeIndex > -1) {
            activeIndex--;
            invalidate();
            notifyHistory();
        }
    }

    public void redo() {
        if (activeIndex < gestures.size() - 1) {
            activeIndex++;
            invalidate();
            notifyHistory();
        }
    }

    private void notifyHistory() {
        if (historyListener != null) {
            historyListener.onHistoryChanged(activeIndex, gestures.size());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (imageBitmap != null) {
            float x = touchHandler.getOffsetX();
            float y = touchHandler.getOffsetY();
            float scale = touchHandler.getScale();

            float scaledWidth = imageBitmap.getWidth() * scale;
            float scaledHeight = imageBitmap.getHeight() * scale;
            // Clips drawing to the displayed image, with left and top clamped at 0. REPLACE
            // discards any earlier clip.
            canvas.clipRect(x < 0 ? 0 : x, y < 0 ? 0 : y, imageBitmap.getWidth() * scale + x,
                    y + imageBitmap.getHeight() * scale, Region.Op.REPLACE);

            RectF rect = new RectF(x, y, x + scaledWidth, y + scaledHeight);
            canvas.drawBitmap(imageBitmap, null, rect, paint);

            if (maskBitmap == null) {
                maskBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ALPHA_8);
                maskCanvas = new Canvas();
                maskCanvas.setBitmap(maskBitmap);
            }

            // Draw gestures on current mask
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            // The filter is picked on each frame, so a mode change shows after the next
            // invalidate.
            maskPaint.setColorFilter(cutOutMode ? tintFilter : alphaFilter);

            if (defaultMask != null) {
                // The default mask is drawn unscaled at the image origin, underneath all strokes.
                maskCanvas.drawBitmap(defaultMask, 0, 0, paint);
            }
            for (int i = 0; i <= activeIndex; i++) {
                gestures.get(i).draw(maskCanvas, imageBitmap.getWidth(), imageBitmap.getHeight());
            }

            if (currentGesture != null) {
                // The unfinished stroke is drawn as well, so it is visible before it is committed.
                currentGesture.draw(maskCanvas, imageBitmap.getWidth(), imageBitmap.getHeight());
            }

            canvas.drawBitmap(maskBitmap, null, rect, maskPaint);
        }
    }

    /**
     * Get the resulting image fragment, representing current cut-out layer.
     */
    public Bitmap getFinalBitmap() {
        // Uses the mask from the last onDraw, so at least one draw must have happened. Unlike
        // getMask, it includes the default mask and any stroke in progress.
        Bitmap result = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Create source fragment, cut out image inside the mask
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps image pixels only where the mask has alpha, scaled by that alpha.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        canvas.drawBitmap(imageBitmap, 0, 0, fillPaint);

        return BitmapTransforms.trimTransparent(result);
    }

    /**
     * Interface for handling (un)done gesture counts.
     */
    public static interface HistoryListener {
        /**
         * The callback is triggered when user made a gesture, or "undo"/"redo" actions were performed.
         *
         * @param activeIndex Current index of active gestures.
         * @param totalCount  Total number of stored gestures.
         */
        void onHistoryChanged(int activeIndex, int totalCount);
    }
}
