/*
 * Hosts a GLView that shows a source image with an Effect applied, and runs that effect as a
 * series of asynchronous passes until it reports 100. setImageData hands the image to glView, and
 * once glView has accepted the buffer it calls applyEffect. applyEffect cancels earlier passes and
 * appends a task to the applyTask chain that calls runEffect, and runEffect chains the next pass
 * while its result is below 100. Progress goes to listeners on the UI thread, and a pending bitmap
 * request is filled when progress reaches 100. setEffectContext must be called before any apply,
 * because applyEffect throws without a context.
 */
package com.renlenex.pieffects.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.FrameLayout;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.ShaderInstruction;
import com.renlenex.picore.temp.BlendMode;
import com.renlenex.picore.temp.Color4;
import com.renlenex.picore.temp.IntPoint;
import com.renlenex.picore.temp.Logger;
import com.renlenex.picore.temp.Transform2D;
import com.renlenex.picore.temp.gles2.GlPixelReader;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.effect.MipmapEffect;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.GLView;

import garteto.cancellation.CancellationTracker;
import garteto.progress.ProgressListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Observes the current effect; update expects the notification argument to be a Parameter.
 */
public class EffectView extends FrameLayout implements Observer {

    /**
     * Selects the debug text column: LEFT is drawn left-aligned from x = 0, and RIGHT is drawn
     * right-aligned against the measured width.
     */
    private enum TextSide {LEFT, RIGHT}

    /**
     * Of these values, only COMPLETED makes updateStatus render a bitmap; applyEffect passes IDLE
     * with progress 0 to reset the rate estimate.
     */
    public enum EffectProgressStatus {IDLE, IN_PROGRESS, COMPLETED}

    /**
     * Called by update after the effect has been reapplied for any parameter other than fade or
     * blend mode.
     */
    public interface ParameterListener {
        void onParameterChanged(Parameter<?> param);
    }

    private static PointF tempPoint = new PointF();

    private static RectF tempRect = new RectF();
    /**
     * Tail of the serialized work chain; chainTask appends each pass to it so that passes run one
     * after another. It starts as a completed task so that the first continuation runs at once.
     */
    private Task<Object> applyTask;
    /**
     * applyEffect cancels the sources registered here before adding its own, and runEffect
     * compares a pass's token source with its primary and secondary sources.
     */
    private CancellationTracker cancellationTracker;
    private final GLView glView;
    private Handler mainHandler;
    private ParameterListener parameterListener;
    private ImageData2 sourceImage;
    /**
     * False until glView has accepted the current source buffer, so applyEffect returns early
     * instead of running on a half-set image; volatile because the setSourceBuffer continuation
     * writes it.
     */
    private volatile boolean sourceReady;
    /**
     * Maps each side to line text and its color. LinkedHashMap keeps insertion order, which is the
     * drawing order, and adding a line that already exists only changes its color and keeps its
     * row.
     */
    private Map<TextSide, Map<String, Integer>> textLines;
    private int textSize;
    /**
     * Called after every listener in progressListeners, with the same clamped value.
     */
    public ProgressListener progressListener;
    private TextPaint leftPaint;
    private TextPaint rightPaint;
    private List<ProgressListener> progressListeners;
    private EffectsContext effectContext;
    private final ProgressStats progressStats;
    private Effect effect;
    /**
     * A bitmap request. renderToBitmap fills it when a pass completes at 100, and runEffect
     * cancels or fails it. The field is cleared only while it still refers to the request being
     * finished.
     */
    private Task<Bitmap>.TaskCompletionSource pendingRender;
    /**
     * Maps an effect name to pass timings in milliseconds, keyed by mipmap width for a
     * MipmapEffect and by pass index otherwise. Passes write it on the effect executor and the
     * logging listener reads it on the UI thread.
     */
    public Map<String, SparseArray<Long>> levelTimings;
    /**
     * Set at the start of each pass in runEffect; the end time minus this value gives the time
     * recorded in levelTimings.
     */
    private volatile long startTimeMillis;
    private volatile long endTimeMillis;
    /**
     * applyEffect resets it to 0, and each completed pass increments it; runEffect uses it to pick
     * the timing key.
     */
    private volatile int mipmapIndex;

    public EffectView(Context context) {
        this(context, null);
    }

    public EffectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the GLView child, a no-op parameter listener and the debug text paints.
     * setWillNotDraw(false) is needed because a ViewGroup skips its own draw by default, so the
     * overlay would otherwise never show.
     */
    public EffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sourceReady = false;
        parameterListener = new ParameterListener() {
            @Override
            public void onParameterChanged(Parameter<?> param) {
            }
        };
        effect = null;
        glView = new GLView(context);
        addView(glView);

        // A completed task with a null result, so the first chained pass has something to follow.
        applyTask = Task.forResult((Object)null);
        progressStats = new ProgressStats();
        progressListeners = new ArrayList<>();
        textLines = new LinkedHashMap<>();
        textLines.put(TextSide.LEFT, new LinkedHashMap<String, Integer>());
        textLines.put(TextSide.RIGHT, new LinkedHashMap<String, Integer>());
        // 10sp converted to pixels; for example, at a density of 2 with a font scale of 1 this
        // gives 20 px.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        rightPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        rightPaint.setTextAlign(Paint.Align.RIGHT);
        rightPaint.setTextSize(textSize);
        rightPaint.setTypeface(Typeface.DEFAULT);
        // The copy takes the anti-alias flag, text size and typeface from rightPaint; only the
        // alignment differs.
        leftPaint = new TextPaint(rightPaint);
        leftPaint.setTextAlign(Paint.Align.LEFT);
        setWillNotDraw(false);
        levelTimings = new ConcurrentHashMap<>();
        // Sets up the tracker that applyEffect cancels and refills on every apply.
        cancellationTracker = new CancellationTracker(2, 1);

        // With logging enabled, adds a listener that writes the current effect's per-level timings
        // into the right column once progress reaches 100.
        if (Logger.isLoggingEnabled()) {
            textLines = new LinkedHashMap<>();
            textLines.put(TextSide.LEFT, new LinkedHashMap<String, Integer>());
            textLines.put(TextSide.RIGHT, new LinkedHashMap<String, Integer>());
            textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
            rightPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            rightPaint.setTextAlign(Paint.Align.RIGHT);
            rightPaint.setTextSize(textSize);
            rightPaint.setTypeface(Typeface.DEFAULT);
            leftPaint = new TextPaint(rightPaint);
            leftPaint.setTextAlign(Paint.Align.LEFT);
            mainHandler = new Handler(Looper.getMainLooper());
            addProgressListener(new ProgressListener() {
                @Override
                public void onProgressChanged(final int progress) {
                    // Runs only for a completed run with at least one recorded timing.
                    if (progress >= 100 && levelTimings.size() != 0) {
                        if (getEffect() != null && getEffect().getName() != null) {
                            String effectName = getEffect().getName();

                            SparseArray<Long> effectLevels = levelTimings.get(effectName);
                            if (effectLevels != null) {
                                int size = effectLevels.size();
                                StringBuilder levels = new StringBuilder("");
                                for (int i = 0; i < size; i++) {
                                    int key = effectLevels.keyAt(i);
                                    Long value = effectLevels.get(key);
                                    // For example, key 512 with 37 ms gives the line "level 512:
                                    // 37ms".
                                    levels.append(String.format("level %d: %dms", key, value)).append("\n");
                                }
                                // replace is true, so each completed run replaces the previous
                                // timings instead of adding to them.
                                addDebugText(levels.toString(), Color.parseColor("#ba82c9"), TextSide.RIGHT, true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless logging is enabled. Tabs become four spaces and each line becomes one
     * entry with the given color; replace clears that side first. split drops trailing empty
     * strings, so "a\nb\n" adds two lines. invalidate schedules a redraw.
     */
    public void addDebugText(String text, int color, TextSide side, boolean replace) {
        if (!Logger.isLoggingEnabled()) {
            return;
        }
        String s = text.replace("\t", "    ");
        String[] lines = s.split("\n");

        Map<String, Integer> lines1 = textLines.get(side);
        if (replace) {
            lines1.clear();
        }

        for (String line : lines) {
            lines1.put(line, color);
        }
        invalidate();
    }

    /**
     * Draws the children first, so the debug text lies over the GL content.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!Logger.isLoggingEnabled()) {
            return;
        }
        if (!textLines.get(TextSide.LEFT).isEmpty() || !textLines.get(TextSide.RIGHT).isEmpty()) {
            Map<String, Integer> left = textLines.get(TextSide.LEFT);
            Map<String, Integer> right = textLines.get(TextSide.RIGHT);
            int maxSize = Math.max(left.size(), right.size());
            List<String> leftKeys = new ArrayList<>(left.keySet());
            List<String> rightKeys = new ArrayList<>(right.keySet());
            for (int i = 0; i < maxSize; i++) {
                // Rows start ten text heights down; with textSize 20, row 0 is at y = 200 and row
                // 1 at y = 220.
                int y = textSize * (i + 10);
                if (i < left.size()) {
                    leftPaint.setColor(left.get(leftKeys.get(i)));
                    canvas.drawText(leftKeys.get(i), 0, y, leftPaint);
                }
                if (i < right.size()) {
                    rightPaint.setColor(right.get(rightKeys.get(i)));
                    // Anchoring at the measured width with right alignment makes the text end at
                    // the right edge.
                    canvas.drawText(rightKeys.get(i), getMeasuredWidth(), y, rightPaint);
                }
            }
        }
    }

    /**
     * Listeners are called on the UI thread in the order added.
     */
    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public Effect getEffect() {
        return effect;
    }

    /**
     * Holds the last reported progress, the time it was reported, and the rate in progress units
     * per millisecond.
     */
    private class ProgressStats {
        private double lastTimeMillis;
        private float lastProgress;
        private double progressRate;
    }

    /**
     * Values other than -1 update the rate, notify listeners on the UI thread and pass a status on
     * to updateStatus.
     */
    public void updateProgress(int progress) {
        if (progress == 100) {
            Logger.logError("end");
        }
        if (progress == -1) {
            double now = System.currentTimeMillis();
            double elapsedTime = now - progressStats.lastTimeMillis;
            double estimatedProgress = Math.atan2(elapsedTime * progressStats.progressRate + progressStats.lastProgress, 100) * 100;
        } else {
            double now = System.currentTimeMillis();
            // For example, going from 20 to 50 over 300 ms gives 0.1 per millisecond.
            progressStats.progressRate = (progress - progressStats.lastProgress) / (now - progressStats.lastTimeMillis);
            progressStats.lastTimeMillis = now;
            progressStats.lastProgress = progress;
            // Values above 100 are clamped, so any report of 100 or more counts as completion; the
            // final copy is needed for the runnable.
            final int progress1 = Math.min(progress, 100);
            Logger.logError("CurrentProgress = " + progress1);
            // Bolts' UI thread executor posts to the main thread, so listeners may touch views.
            Task.UI_THREAD_EXECUTOR.execute(new Runnable() {
                public void run() {
                    for (int i = 0; i < progressListeners.size(); i++) {
                        ProgressListener listener = progressListeners.get(i);
                        listener.onProgressChanged(progress1);
                    }
                    if (progressListener != null) {
                        progressListener.onProgressChanged(progress1);
                    }
                }
            });
            updateStatus(progress1 == 100 ? EffectProgressStatus.COMPLETED : EffectProgressStatus.IN_PROGRESS, progress1);
        }
    }

    /**
     * A progress of 0 restarts the estimate with a small nonzero rate and the current time.
     */
    public void updateStatus(EffectProgressStatus status, float progress) {
        if (progress == 0) {
            progressStats.progressRate = 0.0001;
            progressStats.lastTimeMillis = System.currentTimeMillis();
            progressStats.lastProgress = 0;
        }
        // Renders only if a request exists and has not been cancelled.
        if (status == EffectProgressStatus.COMPLETED && pendingRender != null && pendingRender.getTask() != null
            && !pendingRender.getTask().isCancelled()) {
            renderToBitmap();
        }
    }

    /**
     * Copies pendingRender before queuing, so the request that was current now is the one
     * completed, even if a newer one replaces the field. On the GL thread it renders the active
     * instructions into an offscreen texture of framebuffer size, reads it into a Bitmap and
     * releases the texture. trySetResult does nothing if the request is already finished.
     */
    private void renderToBitmap() {
        final Task.TaskCompletionSource pending = pendingRender;
        glView.queueRunnable(new Runnable() {
            public void run() {
                final EffectsContext effectContext = getEffectContext();
                effectContext.getMemoryMonitor().check();
                // The cast requires the active instructions to be a ShaderInstruction; any other
                // type throws ClassCastException on the GL thread.
                ShaderInstruction activeRenderInstructions = (ShaderInstruction) glView
                    .getActiveRenderInstructions();
                IntPoint framebufferSize = activeRenderInstructions.getFramebufferSize();
                GlTexture glTexture = new GlTexture(glView.getExecutor(), framebufferSize.x, framebufferSize.y);
                glView.getInstructionRenderer().render(activeRenderInstructions, glTexture);
                final Bitmap bitmap = GlPixelReader.toBitmap(glTexture);
                glTexture.release();
                pending.trySetResult(bitmap);
                if (pending == pendingRender) {
                    pendingRender = null;
                }
            }
        });
    }

    public void setShowOriginal(boolean showOriginal) {
        glView.setShowOriginal(showOriginal);
    }

    public void setParameterChangedListener(ParameterListener parameterListener) {
        this.parameterListener = parameterListener;
    }

    /**
     * Swaps the source image and starts a new apply once glView holds it. The old image is
     * released only if it is a different object, and the new one is retained to balance its later
     * release.
     */
    private void setImageData(ImageData2 imageData) {
        EffectsContext effectContext = getEffectContext();
        if (effectContext != null) {
            effectContext.getMemoryMonitor().check();
        }

        if (sourceImage != null && sourceImage != imageData) {
            sourceImage.release();
        }
        // Cleared before the swap, so an apply that arrives in between returns early.
        sourceReady = false;
        sourceImage = imageData;
        sourceImage.retain();
        progressStats.lastProgress = 0;
        progressStats.lastTimeMillis = 0;
        progressStats.progressRate = 0;
        // For example, 4000 x 3000 gives about 1.333.
        double aspectRatio = imageData.getWidth() / (double)imageData.getHeight();
        glView.setAspectRatio(aspectRatio);
        // onSuccess runs only if setSourceBuffer succeeds; on failure sourceReady stays false and
        // nothing is applied.
        glView.setSourceBuffer(sourceImage).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                sourceReady = true;
                applyEffect();
                return null;
            }
        });
        ensureMaskBitmap();
    }

    /**
     * Fade and blend mode change the active BlendModeInstruction and rerender without running the
     * effect again; every other parameter reapplies the effect.
     */
    @Override
    public void update(Observable observable, final Object arg) {
        final Parameter param = (Parameter)arg;
        if ("kParameterFade".equals(param.getParameterType())) {
            if (glView.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                NumericParameter numericParam = (NumericParameter)arg;
                BlendModeInstruction instruction = (BlendModeInstruction)glView.getActiveRenderInstructions();
                // The fade runs from 0 to 100 and the instruction takes 0 to 1; for example, 75
                // gives 0.75.
                instruction.fade = numericParam.getNumber().floatValue() / 100.0F;
                glView.requestRender();
            }
            return;
        }
        if ("kParameterBlendMode".equals(param.getParameterType())) {
            if (glView.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                // Runs on the GL thread. The selected index is used as an index into BlendMode's
                // declared order.
                glView.queueRunnable(new Runnable() {
                    @Override
                    public void run() {
                        BlendMode blendMode = BlendMode.values()[((EnumParameter)arg).getSelectedIndex()];
                        ((BlendModeInstruction)glView.getActiveRenderInstructions()).setBlendMode(blendMode);
                        glView.requestRender();
                    }
                });
            }
            return;
        }
        applyEffect();
        parameterListener.onParameterChanged(param);
    }

    /**
     * Installs a 512 x 512 alpha-only mask with every pixel at full alpha, but only when glView
     * has no mask.
     */
    private void ensureMaskBitmap() {
        if (glView.getMaskBuffer() == null) {
            Bitmap maskBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ALPHA_8);
            maskBitmap.eraseColor(0xFFFFFFFF);
            setMaskBitmap(maskBitmap);
        }
    }

    /**
     * deleteObservers removes every observer of the old effect, this view included, before the old
     * effect is released.
     */
    private void setEffect(Effect effect) {
        if (this.effect != null) {
            this.effect.deleteObservers();
            this.effect.release();
        }
        this.effect = effect;
        if (this.effect != null) {
            this.effect.addObserver(this);
        }
        progressStats.lastProgress = 0;
        progressStats.lastTimeMillis = 0;
        progressStats.progressRate = 0;
        // Throws if no effect context has been set.
        applyEffect();
    }

    /**
     * Starts a new series of passes for the current effect and source, replacing any series still
     * running.
     */
    private void applyEffect() {
        Logger.logError("ApplyStart");
        if (getEffectContext() == null) {
            throw new RuntimeException("Effects cannot be applied without setting effect context");
        }
        if (!sourceReady) {
            return;
        }
        // A missing, storage-less or disposed image is logged and skipped instead of being passed
        // to the effect.
        if (sourceImage == null || sourceImage.hasNoStorage() || sourceImage.isDisposed()) {
            Log.e(EffectView.class.getSimpleName(), "sourceImage is bad. " + String
                .format("null %s", sourceImage == null));
            if (sourceImage != null) {
                Log.e(EffectView.class.getSimpleName(), "sourceImage is bad. " + String
                    .format("isNull %s | isDisposed %s", sourceImage.hasNoStorage(), sourceImage.isDisposed()));
            }
            return;
        }

        // Cancels the tokens of earlier applies, so their queued passes stop at their next token
        // check.
        cancellationTracker.cancelPending();
        final CancellationTokenSource tokenSource = new CancellationTokenSource();
        updateStatus(EffectProgressStatus.IDLE, 0.0f);
        // The callable runs on the GL executor after every earlier link has finished, and checks
        // the token first because this apply may already have been replaced.
        chainTask(glView.getExecutor(), new Callable<Task<Object>>() {
            @Override
            public Task<Object> call() throws Exception {
                if (tokenSource.isCancellationRequested()) {
                    return Task.cancelled();
                }
                if (getEffect() != null && getEffect() instanceof MipmapEffect) {
                    // A MipmapEffect is given onRelease before the pass counter restarts at 0.
                    getEffect().onRelease();
                }
                mipmapIndex = 0;
                return runEffect(getEffect(), tokenSource.getToken());
            }
        });
        Logger.logError("ApplyEnd");
        // Registering the source lets the next applyEffect cancel it and lets runEffect match it
        // against the tracker's sources.
        cancellationTracker.add(tokenSource);
    }

    /**
     * Runs one effect pass and handles its result on the effect context's executor: it records
     * timing, reports progress for the primary source, and chains another pass while the result is
     * below 100.
     */
    private Task<Object> runEffect(final Effect effect, final CancellationToken token) {
        if (effect == null) {
            return Task.forResult((Object)null);
        }
        if (token != null && token.isCancellationRequested()) {
            return Task.cancelled();
        }
        // Captured now, so only the request current at the start of this pass is cancelled or
        // failed.
        final Task.TaskCompletionSource pending = pendingRender;

        startTimeMillis = System.currentTimeMillis();

        return effect.executeAsync(sourceImage, token)
            .continueWith(new Continuation<Number, Object>() {
                @Override
                public Object then(Task<Number> task) throws Exception {
                    // On cancellation, whether of the task or of the token, progress goes back to
                    // 0. On failure, the pending request captured at the start gets task.getError(),
                    // which is then rethrown so the handler in chainTask reports it. Either way
                    // the field is cleared only if no newer request has replaced it.
                    if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                        if (task.isCancelled() || (token != null && token.isCancellationRequested())) {
                            updateProgress(0);
                            if (pending != null) {
                                pending.trySetCancelled();
                                if (pendingRender == pending) {
                                    pendingRender = null;
                                }
                            }
                        } else if (task.isFaulted()) {
                            if (pending != null) {
                                pending.trySetError(task.getError());
                                if (pendingRender == pending) {
                                    pendingRender = null;
                                }
                            }
                            throw task.getError();
                        }
                        return null;
                    }
                    endTimeMillis = System.currentTimeMillis();
                    long executionTime = endTimeMillis - startTimeMillis;

                    SparseArray<Long> effectLevels = levelTimings.get(effect.getName());
                    if (effectLevels == null) {
                        effectLevels = new SparseArray<>();
                    }
                    // For a MipmapEffect with sizes (512,384) and (1024,768), index 1 gives the
                    // key 1024; otherwise the key is the pass index.
                    int key = mipmapIndex;
                    if (effect instanceof MipmapEffect) {
                        MipmapEffect mipmapEffect = (MipmapEffect)effect;
                        List<Point> mipMapSizes = mipmapEffect
                            .getMipmapSizes(new Point(sourceImage.getWidth(), sourceImage.getHeight()));
                        if (mipmapIndex >= 0  && mipmapIndex < mipMapSizes.size()) {
                            key = mipMapSizes.get(mipmapIndex).x;
                        } else {
                            Logger.logError("effect is instance of mipmap but index is out of bounds");
                            Logger.logError("shouldn't be this way but life is cruel");
                            Logger.logError("and sometimes shit happens");
                        }
                    }

                    effectLevels.put(key, executionTime);
                    // Written back because a new array is made when the effect has no entry yet.
                    levelTimings.put(effect.getName(), effectLevels);
                    mipmapIndex++;

                    // The token's source is private; read it to tell which tracked apply pass this result belongs to.
                    Field tokenSourceField = token.getClass().getDeclaredField("tokenSource");
                    tokenSourceField.setAccessible(true);
                    CancellationTokenSource tokenSource = (CancellationTokenSource)tokenSourceField.get(token);
                    // Only passes from the primary source count toward reported progress;
                    // secondary passes are only counted.
                    if (tokenSource == cancellationTracker.getPrimarySource()) {
                        cancellationTracker.setPrimaryCount(cancellationTracker.getPrimaryCount() + 1);
                        updateProgress(task.getResult().intValue());
                    } else if (tokenSource == cancellationTracker.getSecondarySource()) {
                        cancellationTracker.setSecondaryCount(cancellationTracker.getSecondaryCount() + 1);
                    }
                    // For example, passes returning 25, 50 and 100 make three passes; the one
                    // returning 100 chains nothing.
                    if (task.getResult().intValue() < 100) {
                        chainTask(getEffectContext().getRenderer().getExecutor(), new Callable<Task<Object>>() {
                            @Override
                            public Task<Object> call() throws Exception {
                                return runEffect(effect, token);
                            }
                        });
                    }
                    return task.getResult();
                }
            }, getEffectContext().getExecutor());
    }

    /**
     * Synchronized so that concurrent callers cannot both read the same tail and drop a link. Each
     * link runs after the previous one finishes in any state. A failure is reported to the effect
     * context and then passed on unchanged.
     */
    private synchronized Task<Object> chainTask(Executor executor, final Callable<Task<Object>> task) {
        if (task == null) {
            return applyTask;
        }
        applyTask = applyTask
            .continueWithTask(new Continuation<Object, Task<Object>>() {
                @Override
                public Task<Object> then(Task<Object> t) throws Exception {
                    return task.call();
                }
            }, executor)
            .continueWithTask(new Continuation<Object, Task<Object>>() {
                @Override
                public Task<Object> then(Task<Object> t) throws Exception {
                    if (t.isFaulted()) {
                        getEffectContext().reportError(t.getError());
                    }
                    return t;
                }
            });
        return applyTask;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        glView.setMaskBitmap(bitmap);
    }

    public Transform2D getContentTransform() {
        return glView.getContentTransform();
    }

    public void setContentTransform(Transform2D contentTransform) {
        glView.setContentTransform(contentTransform);
    }

    public EffectsContext getEffectContext() {
        return effectContext;
    }

    /**
     * Registers glView as the context's renderer; this must happen before any apply.
     */
    public void setEffectContext(EffectsContext effectContext) {
        this.effectContext = effectContext;
        this.effectContext.getMemoryMonitor().check();
        this.effectContext.setRenderer(glView);
    }

    /**
     * Passes the ARGB int to glView as a Color4 instead of setting the layout's own background.
     */
    public void setBackgroundColor(int color) {
        glView.setBackgroundColor(Color4.fromArgb(color));
    }
}
