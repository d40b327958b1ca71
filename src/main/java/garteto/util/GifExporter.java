/*
 * Renders stickers, and backgrounds when there are any, into GIF frames on a background thread and
 * writes them with GifEncoder. The constructor scales the editor canvas size to fit a 500x500 box
 * and keeps that scale. exportGif takes the frame count from the longest sticker and draws a frame
 * every 50 time units. Progress is posted to the thread that called exportGif. Success or failure
 * is reported on the UI thread. The background task reads the sticker and background lists while
 * it runs.
 */
package garteto.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Pair;

import com.renlenex.gifsart.model.Point;
import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.Sticker;
import com.renlenex.picore.gifencoding.GifEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

public class GifExporter {
    private List<GifBackground> backgrounds;
    private List<Sticker> stickers;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * The ratio of the export canvas to the editor canvas, applied when drawing stickers so their
     * editor-space geometry fits the smaller bitmap.
     */
    private float scale;

    public GifExporter(int canvasWidth, int canvasHeight) {
        this.backgrounds = new ArrayList<GifBackground>();
        this.stickers = new ArrayList<Sticker>();

        FitUtils.FitParams fitParams = new FitUtils.FitParams();
        fitParams.sourceWidth = canvasWidth;
        fitParams.sourceHeight = canvasHeight;
        // Example: a 1000x800 canvas gives scale 0.5 and 500x400. Because upscaling is on by
        // default, 250x200 becomes 500x400 with scale 2.
        fitParams.fitWidth = 500;
        fitParams.fitHeight = 500;
        FitUtils.computeFit(fitParams);

        this.canvasWidth = (int) fitParams.outputWidth;
        this.canvasHeight = (int) fitParams.outputHeight;
        this.scale = fitParams.scale;
    }

    /**
     * The list contents are copied into this exporter's own list; null just empties it.
     */
    public void setBackgrounds(List<GifBackground> backgrounds) {
        this.backgrounds.clear();
        if (backgrounds != null) {
            this.backgrounds.addAll(backgrounds);
        }
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers.clear();
        if (stickers != null) {
            this.stickers.addAll(stickers);
        }
    }

    /**
     * Returns the largest getFrameCount value, which exportGif divides by the 50 step. With no
     * stickers the result is 0, so no frames are drawn.
     */
    private int getMaxStickerDuration() {
        int maxDuration = 0;

        for (Sticker sticker : stickers) {
            int lifeDuration = sticker.getFrameCount();
            if (lifeDuration > maxDuration) {
                maxDuration = lifeDuration;
            }
        }

        return maxDuration;
    }

    /**
     * Chooses the output size inside the scaled canvas. Without backgrounds, the source is the
     * largest sticker size and is never upscaled. With backgrounds, the source is the largest
     * background position on each axis.
     */
    private FitUtils.FitParams computeOutputFit() {
        FitUtils.FitParams fitParams = new FitUtils.FitParams();
        fitParams.fitWidth = canvasWidth;
        fitParams.fitHeight = canvasHeight;

        boolean transparent = backgrounds.size() > 0;
        if (!transparent) {
            // compute the size of the stickers
            float width = 0;
            float height = 0;
            for (Sticker sticker : stickers) {
                Pair<Float, Float> size = sticker.getSize();
                // Width and height are maximized separately, so they may come from different
                // stickers; each kept value is rounded.
                if (width < size.first) {
                    width = (float)Math.round(size.first);
                }
                if (height < size.second) {
                    height = (float)Math.round(size.second);
                }
            }
            fitParams.sourceWidth = width;
            fitParams.sourceHeight = height;
            fitParams.allowUpscale = false;
        } else {
            // compute the size of the background
            float width = 0;
            float height = 0;
            for (GifBackground background : backgrounds) {
                Point point = background.getPosition();
                if (width < point.getX()) {
                    width = point.getX();
                }
                if (height < point.getY()) {
                    height = point.getY();
                }
            }
            fitParams.sourceWidth = width;
            fitParams.sourceHeight = height;
        }

        return FitUtils.computeFit(fitParams);
    }

    public void exportGif(final String outputPath, final ExportListener listener) {
        // Created on the calling thread, so progress runs there, and that thread needs a Looper
        // for the Handler to be built.
        final Handler handler = new Handler();
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                int timeStep = 50;
                // Integer division drops the remainder: a longest value of 1234 gives 24 frames.
                int frames = getMaxStickerDuration() / timeStep;
                boolean hasImage = backgrounds.size() > 0;

                try {
                    FitUtils.FitParams fitParams = computeOutputFit();

                    int outputWidth = (int) fitParams.outputWidth;
                    int outputHeight = (int) fitParams.outputHeight;

                    // create the encoder, assign some default values
                    GifEncoder encoder = new GifEncoder(outputWidth, outputHeight,
                            0, true, outputPath);

                    // create an empty bitmap, configured to handle alpha
                    Canvas bgCanvas = new Canvas();    // canvas for background, stickers and scaling
                    // Holds the full scaled canvas where backgrounds and stickers are composed;
                    // outBitmap holds only the cropped frame sent to the encoder.
                    Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                    bgCanvas.setBitmap(bitmap);

                    Canvas outCanvas = new Canvas();      // canvas for final frame output, used for cropping and scaling
                    Bitmap outBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                    outCanvas.setBitmap(outBitmap);

                    // Reports 0 before the first frame, then the count of frames encoded after
                    // each one, so the last report is frames.
                    reportProgress(0, frames);

                    // Without backgrounds, stickers are drawn straight onto the output canvas,
                    // with no crop and no scaling.
                    if (!hasImage) {
                        // fast case, draw only stickers
                        for (int i = 0; i < frames; i++) {
                            drawStickers(outCanvas, i);
                            encoder.addFrame(outBitmap, 0, 0, 5);
                            reportProgress(i + 1, frames);
                        }
                    } else {
                        // backgrounds and stickers
                        for (int i = 0; i < frames; i++) {
                            renderFrame(bitmap, bgCanvas, outCanvas, i, fitParams);
                            encoder.addFrame(outBitmap, 0, 0, 5);
                            reportProgress(i + 1, frames);
                        }
                    }

                    // Finish encoding
                    encoder.finish();
                } catch (Exception e) {
                    // Rethrown, so the continuation below sees the task as faulted.
                    e.printStackTrace();
                    throw e;
                }

                return null;
            }

            private void reportProgress(final int i, final int frames) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(i, frames);
                        }
                    });
                }
            }
        }).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // Runs on the UI thread after the task either finishes or faults; with no listener
                // the outcome is dropped.
                if (listener != null) {
                    // A missing path or a failed encode is reported as a failure.
                    if (outputPath == null || task.isFaulted()) {
                        listener.onFailure();
                    } else {
                        listener.onSuccess(outputPath);
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void drawStickers(Canvas canvas, int frame) {
        int timeStep = 50;
        int currentTime = frame * timeStep;
        // SRC with color 0 sets every pixel to transparent, clearing the previous frame from the
        // reused canvas.
        canvas.drawColor(0, PorterDuff.Mode.SRC);

        for (Sticker sticker : stickers) {
            // Each frame draws stickers at its own time; frame 3 uses time 150.
            sticker.drawContent(canvas, currentTime);
        }
    }

    private void renderFrame(Bitmap bitmap, Canvas bgCanvas, Canvas outCanvas, int frame, FitUtils.FitParams fitParams) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int timeStep = 50;
        int currentTime = frame * timeStep;
        Rect src = new Rect();
        Rect dest = new Rect();

        // The crop window starts at the fit offset and has the output size. Example: canvas
        // 500x500 and background extent 500x250 give scale 1 and offsetY 125. The window is then
        // 0,125 to 500,375, and the destination is 0,0 to 500,250.
        src.left = (int) fitParams.offsetX;
        src.top = (int) fitParams.offsetY;
        src.right = (int) (fitParams.offsetX + fitParams.outputWidth);
        src.bottom = (int) (fitParams.offsetY + fitParams.outputHeight);
        dest.right = (int) fitParams.outputWidth;
        dest.bottom = (int) fitParams.outputHeight;

        // Both canvases are reused across frames, so they are cleared first.
        bgCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        outCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // draw background
        for (GifBackground background : backgrounds) {
            // Backgrounds are drawn without the export scale; only the stickers below are scaled.
            background.draw(bgCanvas, currentTime);
        }
        // The later inverse scale undoes this one; without it the scale would build up on the
        // reused canvas frame after frame.
        bgCanvas.scale(scale, scale);

        // draw stickers
        for (Sticker sticker : stickers) {
            sticker.drawWithHandles(bgCanvas, currentTime, false);
        }
        bgCanvas.scale(1 / scale, 1 / scale);

        // compute the final frame
        outCanvas.drawBitmap(bitmap, src, dest, p);
    }

    /**
     * onProgress runs on the thread that called exportGif; onSuccess and onFailure run on the UI
     * thread.
     */
    public interface ExportListener {
        void onFailure();
        void onSuccess(String gifPath);
        void onProgress(int frame, int frameCount);
    }
}
