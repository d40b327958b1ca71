/*
 * Plays a looping animation made from the view's own bitmap. Whenever the animation, the bitmap or
 * the measured size changes, a background task scales the bitmap to the view and renders the
 * animation's effect into a list of frames. On the UI thread those frames replace the old ones and
 * a redraw loop is started. The loop runs on a background thread and posts invalidate through a
 * Handler every 50 ms while the view is attached. onDraw picks a frame from the time since
 * startTime, which also serves as the flag that a loop is running.
 */
package com.renlenex.gifsart.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.gifsart.stickeranimation.StickerAnimation;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import garteto.animation.EffectsRenderer;
import garteto.util.BitmapTransforms;

public class AnimatedImageView extends ImageView {
	private List<Bitmap> frames;
	private StickerAnimation animation;
	private Paint paint;
	private boolean attached;

	/**
	 * Zero while no redraw loop runs, and onDraw then shows the plain image. It is set when a loop
	 * starts and set back to zero when that loop ends after detach.
	 */
	private long startTime;

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		frames = new ArrayList<Bitmap>();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	public void setAnimation(StickerAnimation animation) {
		this.animation = animation;
		generateFrames();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		generateFrames();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The old size is read before super.onMeasure, so frames are rebuilt only when the
		// measured size really changes, not on every measure pass.
		int prevW = getMeasuredWidth();
		int prevH = getMeasuredHeight();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getMeasuredWidth() != prevW || getMeasuredHeight() != prevH) {
			generateFrames();
		}
	}

	private void generateFrames() {
		final int w = getMeasuredWidth();
		final int height = getMeasuredHeight();

		// Before the first measure w and height are 0, so calls from setAnimation or
		// setImageBitmap return here, and onMeasure triggers generation once a size exists.
		if (animation == null || getDrawable() == null || !(getDrawable() instanceof BitmapDrawable)
						|| w == 0 || height == 0)
			return;
		final Bitmap source = ((BitmapDrawable) getDrawable()).getBitmap();
		if (source == null)
			return;

		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				Bitmap scaledBitmap = BitmapTransforms.scaleToFit(source, w, height, false);
				EffectsContext ctx = new EffectsContext(getContext(), (BlurRenderer) null);
				final EffectsRenderer animator = new EffectsRenderer(20, 2.0F);
				ctx.setRenderer(animator);
				animator.animate(scaledBitmap, ctx.createEffect(animation.getType().getOriginalName()),
								new CancellationTokenSource().getToken())
								.continueWith(new Continuation<List<Bitmap>, Object>() {
									@Override
									public Object then(Task<List<Bitmap>> task) throws Exception {
										// The renderer is released whatever the task's outcome.
										// The frame swap runs on the UI thread executor, the same
										// thread as onDraw, so drawing never sees a half-filled
										// list.
										animator.release();
										if (!task.isCancelled()) {
											frames.clear();
											frames.addAll(task.getResult());
											// If a loop is already running this returns at once,
											// and the running loop simply draws the new frames.
											startAnimationLoop();
										}
										return null;
									}
								}, Task.UI_THREAD_EXECUTOR);
				return null;
			}
		});

	}

	private void startAnimationLoop() {
		// A positive startTime means a loop is already running. An empty list would leave onDraw
		// nothing to index.
		if (startTime > 0 || frames.size() == 0)
			return;
		startTime = System.currentTimeMillis();

		// The Handler binds to the calling thread, the UI thread for both callers, so the posted
		// invalidate calls run there.
		final Handler handler = new Handler();

		// Redraws every 50 ms in the background for as long as the view stays attached.
		Task.callInBackground(new Callable() {
			@Override
			public Object call() throws Exception {
				while (attached) {
					postInvalidate(handler);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// This is reached only after attached turns false. Resetting startTime lets
				// onAttachedToWindow start a fresh loop.
				startTime = 0;
				return null;
			}
		});
	}

	private void postInvalidate(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (startTime <= 0) {
			super.onDraw(canvas);
			return;
		}

		long elapsedTime = System.currentTimeMillis() - startTime;
		int playTime = 2000;
		// The cycle is 2000 ms, and the remainder is below 2000, so the index stays within 0 to
		// size-1. For example, with 20 frames and 3500 ms elapsed: 1500 * 20 / 2000 = 15.
		int frameIndex = (int) elapsedTime % playTime * frames.size() / playTime;
		canvas.drawBitmap(frames.get(frameIndex), 0, 0, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The background loop sees this flag after its current sleep and exits.
		attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// On reattach with frames already built, only the loop is restarted. Otherwise generation
		// is retried.
		if (frames.size() == 0)
			generateFrames();
		else
			startAnimationLoop();

	}
}
