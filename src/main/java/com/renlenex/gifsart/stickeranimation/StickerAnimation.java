/*
 * Holds an animation's type, its rendered frames and one-shot listeners that learn the size when a
 * load ends. The base loadFrames renders the bitmap through the effect named by the type on a
 * background task, then hands the result back to the calling thread, where only the newest load
 * may replace frames. Subclasses override loadFrames, computeSize and drawFrame, and frameAt picks
 * a frame by progress. Parceling and equals use only the type, so a restored object has no frames
 * until it loads again.
 */
package com.renlenex.gifsart.stickeranimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.Effect;
import garteto.animation.EffectsRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StickerAnimation implements Parcelable {

    /**
     * Listeners are cleared after each load finishes, so one added for a load hears at most one of
     * these callbacks.
     */
    public interface FrameListener {

        void onSizeChanged(int width, int height);
        void onFramesCleared();
    }

    public static final Creator<StickerAnimation> CREATOR = new Parcelable.Creator<StickerAnimation>() {

        @Override
        public StickerAnimation createFromParcel(Parcel source) {
            return new StickerAnimation(source);
        }

        @Override
        public StickerAnimation[] newArray(int size) {
            return new StickerAnimation[size];
        }
    };

    private AnimationType type;
    /**
     * This is set only by loadFrames; the result handler compares its own source to this one by
     * identity to drop results of superseded loads.
     */
    private CancellationTokenSource cancellationSource;
    protected List<Bitmap> frames;
    protected List<FrameListener> listeners;


    /**
     * This reads back the single value that writeToParcel writes, so the two must stay in step.
     */
    public StickerAnimation(Parcel source) {
        this((AnimationType) source.readSerializable());
    }

    public StickerAnimation(AnimationType type) {
        this.type = type;
        this.frames = new ArrayList<>();
        this.listeners = new ArrayList<>();
    }

    public synchronized void addListener(FrameListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public synchronized void clearListeners() {
        listeners.clear();
    }

    public void loadFrames(final Context context, final Bitmap bitmap) {

        // The previous load's token is cancelled before the field is overwritten, which is the
        // last point where its source can still be reached.
        cancelLoading();

        final CancellationTokenSource loadSource = new CancellationTokenSource();
        cancellationSource = loadSource;

        // The Handler binds to the calling thread's Looper, so loadFrames needs a Looper thread,
        // and all result handling, including the update to frames, runs back on that thread.
        final Handler handler = new Handler();

        Task.callInBackground(new Callable() {
            @Override
            public Object call() throws Exception {
                BlurRenderer blurRenderer = null;
                final EffectsContext effectContext = new EffectsContext(context, blurRenderer);
                final EffectsRenderer animationRenderer = new EffectsRenderer(20, 2.0f);
                effectContext.setRenderer(animationRenderer);
                // The effect is looked up by the type's name string; for SPIN that name is
                // SpinAnimation.
                Effect animationEffect = effectContext.createEffect(type.getOriginalName());
                animationRenderer.animate(bitmap, animationEffect, loadSource.getToken())
                    .continueWithTask(new Continuation<List<Bitmap>, Task<Bitmap>>() {
                        @Override
                        public Task<Bitmap> then(final Task<List<Bitmap>> result) throws Exception {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleResult(result);
                                }
                            });
                            return null;
                        }

                        private void handleResult(Task<List<Bitmap>> result) {

                            // The renderer is released before the stale check, so every finished
                            // load frees its renderer.
                            animationRenderer.release();

                            // A newer load has started; its listeners belong to that load.
                            if (loadSource != cancellationSource) {
                                return;
                            }

                            // On cancellation or a missing frame list, listeners get onFramesCleared and
                            // the previous frames stay as they were.
                            if (result.isCancelled() || result.getResult() == null) {
                                for (FrameListener listener : listeners) {
                                    listener.onFramesCleared();
                                }
                                clearListeners();
                                return;
                            }

                            // Old bitmaps are recycled only once a new list has arrived, and after
                            // that they must not be drawn.
                            for (Bitmap previousFrame : frames) {
                                previousFrame.recycle();
                            }

                            System.gc();

                            frames.clear();
                            frames.addAll(result.getResult());
                            Bitmap firstFrame = frames.get(0);


                            for (FrameListener listener : listeners) {
                                // Listeners get the source bitmap's size, not the size of the
                                // rendered frames.
                                listener.onSizeChanged(bitmap.getWidth(), bitmap.getHeight());
                            }
                            clearListeners();
                        }
                    });
                return null;
            }
        });

    }

    /**
     * Only the newest load can be cancelled from here; when no load has started, this does
     * nothing.
     */
    public void cancelLoading() {
        if (cancellationSource != null) cancellationSource.cancel();
    }

    public boolean hasFrames() {
        return frames.size() > 0;
    }

    /**
     * Returns the size the animation needs for a bitmap of the given size; SpinAnimation enlarges
     * it.
     */
    public Pair<Float, Float> computeSize(float oldWidth, float oldHeight) {
        // by default the original size is kept
        return new Pair<>(oldWidth, oldHeight);
    }

    /**
     * This does nothing here; subclasses transform or clip the canvas for the given progress.
     */
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
    }

    /**
     * Progress is clamped to 0..1 and the index is floor(progress × count): with 10 frames, 0.35
     * gives index 3, and 1.0 gives 10, which is pulled back to 9. An empty list yields index -1
     * and get throws, so check hasFrames first.
     */
    public Bitmap frameAt(float progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 1) {
            progress = 1;
        }

        int index = (int) (progress * frames.size());
        if (index >= frames.size()) {
            index = frames.size() - 1;
        }

        return frames.get(index);
    }

    public AnimationType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
    }

    /**
     * Two animations are equal whenever their types match, whatever frames they hold.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof StickerAnimation) {
            equal = ((StickerAnimation) object).getType() == type;
        }
        return equal;
    }
}
