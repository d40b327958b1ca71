/*
 * Vertical camera roll in which a grid panel slides over a camera preview. The grid's vertical
 * position is the panel position: dragging moves it between the camera bar height and the preview
 * height. On release, that position plus a fling distance taken from the velocity picks collapsed,
 * square (panel at the preview width) or fullscreen (panel at the preview height).
 * setPanelPosition turns the position into the visibility and fade of the bar, the controls and
 * the retake button, and shifts the preview up by half its hidden part. Animated moves run on a
 * separate thread that posts 12 steps to the UI thread. Without camera permission the panel is
 * forced collapsed and touch is disabled.
 */
package com.renlenex.gifsart.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.FlashState;

import garteto.util.CameraUtils;
import garteto.util.PermissionUtils;

public class CameraRollView extends RelativeLayout {

	/**
	 * Multiplies the release velocity in px/ms to give an extra fling distance in px. For example,
	 * 1.5 px/ms adds 330 px.
	 */
	private static final int FLING_DISTANCE_FACTOR = 220;
	private static final int STATE_COLLAPSED = 0;
	private static final int STATE_SQUARE = 1;
	private static final int STATE_FULLSCREEN = 2;

	/**
	 * Together these give an animated move of about 12 * 16 = 192 ms.
	 */
	private static final int ANIMATION_STEP_MS = 16;
	private static final int ANIMATION_STEPS = 12;

	private int rollState;
	/**
	 * Set to 12 times the system slop, so short drags stay with the children, such as the
	 * scrolling grid.
	 */
	private int touchSlop;

	/**
	 * downY holds the gesture start for the intercept test, and lastY the previous event's y for
	 * the per-move delta.
	 */
	private float downY;
	private float lastY;
	private long lastTouchTime;
	private float velocity;

	/**
	 * The offset subtracted from the position to place the grid once the panel is at least half
	 * open.
	 */
	private float collapsedHeight;

	private ViewGroup previewContainer;
	private CustomCameraPreview cameraPreview;

	private View gridView;
	private RecyclerView imagesGrid;
	private View cameraBar;
	private View cameraControls;
	private View retakeButton;

	private ImageView pictureView;
	private View touchOverlay;

	private boolean touchEnabled;
	/**
	 * The current animation thread. It is interrupted when a drag or a new animation starts; its
	 * next sleep then throws and it stops posting positions.
	 */
	private Thread animThread;

	private CameraRollListener listener;
	private String picturePath;

	public CameraRollView(Context context) {
		super(context);
		init(context);
	}

	public CameraRollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CameraRollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public CameraRollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		rollState = STATE_SQUARE;
		// This static accessor returns the system-wide slop, not a per-context value.
		touchSlop = ViewConfiguration.getTouchSlop() * 12;
		velocity = 0;
		touchEnabled = true;
		collapsedHeight =
						(float) context.getResources().getDimension(R.dimen.collapsed_controls_height);
		gridView =
						LayoutInflater.from(context).inflate(R.layout.partial_camera_roll_grid, this, false);

		cameraPreview = new CustomCameraPreview(context);
		RelativeLayout.LayoutParams clp =
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
		cameraPreview.setLayoutParams(clp);

		previewContainer = new RelativeLayout3x4(context);
		LayoutParams lp =
						new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
		previewContainer.setLayoutParams(lp);
		previewContainer.addView(cameraPreview);

		pictureView = new ImageView(context);
		RelativeLayout.LayoutParams iplp =
						new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT);
		pictureView.setLayoutParams(iplp);
		// pictureView is added after cameraPreview, so a captured picture draws over the live
		// preview.
		previewContainer.addView(pictureView);

		imagesGrid = (RecyclerView) gridView.findViewById(R.id.images_grid);
		cameraBar = gridView.findViewById(R.id.camera_bar);
		final ImageView flashButton = (ImageView) gridView.findViewById(R.id.flash_button);
		final ImageView swapButton = (ImageView) gridView.findViewById(R.id.camera_swap);
		View captureButton = gridView.findViewById(R.id.capture);
		retakeButton = gridView.findViewById(R.id.retake_photo);
		cameraControls = gridView.findViewById(R.id.camera_controls);
		touchOverlay = gridView.findViewById(R.id.touch_disable_overlay);

		cameraBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar expands the panel only with camera permission. Otherwise the CAMERA
				// permission is requested from the context, which is cast to Activity.
				if (PermissionUtils.hasCameraPermission(getContext()))
					setRollState(STATE_SQUARE, true);
				else
					((Activity) getContext()).requestPermissions(
									new String[] {Manifest.permission.CAMERA}, 1073741824);
			}
		});

		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay and touchEnabled block input while the capture runs.
				touchOverlay.setVisibility(VISIBLE);
				touchEnabled = false;
				// The container's translation is negative, so the sum is the visible preview
				// height, which equals the panel position. For example, height 1440 with position
				// 1080 gives translation -180 and 1440 - 360 = 1080.
				cameraPreview.setVisibleHeight(previewContainer.getMeasuredHeight()
								+ previewContainer.getTranslationY() * 2);
				cameraPreview.takePicture(new CustomCameraPreview.CaptureListener() {

					@Override
					public void onPictureSaved(String path) {
						setPicturePath(path);
						// Reapplying the state makes setPanelPosition show retake now that
						// picturePath is set. touchEnabled is cleared again afterwards because
						// setRollState sets it to true when permission exists.
						setRollState(rollState, false);
						touchEnabled = false;
						if (listener != null)
							listener.onPictureTaken(path);
						touchOverlay.setVisibility(GONE);
					}

					@Override
					public void onError() {
						setRollState(rollState, false);
						cameraPreview.startPreview();
						touchOverlay.setVisibility(GONE);
					}
				});
			}
		});
		retakeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onRetake();
				// Clearing the path hides the picture and re-enables touch. The state is then
				// reapplied so the capture controls return.
				setPicturePath(null);
				setRollState(rollState, false);
				cameraPreview.startPreview();
			}
		});
		if (!CameraUtils.hasFrontCamera()) {
			swapButton.setVisibility(GONE);
		} else {
			swapButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flash is shown only for the back camera.
					boolean backCamera = cameraPreview.switchCamera() == Camera.CameraInfo.CAMERA_FACING_BACK;
					swapButton.setImageResource(backCamera ? R.drawable.ic_switch_camera
									: R.drawable.ic_switch_front_camera);

					flashButton.setVisibility(backCamera ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}

		if (!CameraUtils.hasCameraFlash(context)) {
			flashButton.setVisibility(GONE);
		} else {
			flashButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlashState newState = cameraPreview.toggleFlash();
					// A null state leaves the flash icon unchanged.
					if (newState != null)
						flashButton.setImageResource(newState.getImageResId());
				}
			});
		}

		// gridView is added last, so it draws over the preview container.
		addView(previewContainer);
		addView(gridView);
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
		touchEnabled = picturePath == null;
		pictureView.setVisibility(picturePath == null ? View.INVISIBLE : View.VISIBLE);
		if (picturePath != null)
			Glide.with(getContext()).load(picturePath).into(pictureView);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int prevW = getMeasuredWidth();
		int prevh = getMeasuredHeight();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every target position comes from measured sizes, so the current state is reapplied
		// whenever those sizes change.
		if (getMeasuredWidth() != prevW || getMeasuredHeight() != prevh) {
			setRollState(rollState, false);
		}
	}

	public String getPicturePath() {
		return picturePath;
	}

	public int getRollState() {
		return rollState;
	}

	public void setRollState(int state, boolean withAnimation) {
		// Without camera permission any requested state becomes collapsed, and touch is disabled.
		if (!PermissionUtils.hasCameraPermission(getContext())) {
			touchEnabled = false;
			state = STATE_COLLAPSED;
		} else
			touchEnabled = true;
		rollState = state;
		switch (rollState) {
			case STATE_COLLAPSED:
				// The targets are the camera bar height when collapsed, the preview width when
				// square and the preview height when fullscreen.
				if (withAnimation)
					animateRollTo(cameraBar.getMeasuredHeight());
				else
					setPanelPosition(cameraBar.getMeasuredHeight());
				cameraPreview.setCameraRatio(0);
				break;
			case STATE_SQUARE:
				if (withAnimation)
					animateRollTo(previewContainer.getMeasuredWidth());
				else
					setPanelPosition(previewContainer.getMeasuredWidth());
				cameraPreview.setCameraRatio(0);
				break;
			case STATE_FULLSCREEN:
				if (withAnimation)
					animateRollTo(previewContainer.getMeasuredHeight());
				else
					setPanelPosition(previewContainer.getMeasuredHeight());
				cameraPreview.setCameraRatio(1);
				break;
		}
	}

	public void clearPreview() {
		cameraPreview.startPreview();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled)
			return false;
		float y = event.getY();
		// The current panel position, taken as the grid's translation plus the list's top.
		float ty = gridView.getTranslationY() + imagesGrid.getTop();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// ignored
				break;
			case MotionEvent.ACTION_MOVE:
				if (animThread != null)
					animThread.interrupt();
				float dy = y - lastY;
				lastY = y;
				// Velocity in px/ms since the previous event. lastTouchTime is first set on
				// ACTION_DOWN in onInterceptTouchEvent.
				velocity = dy / (System.currentTimeMillis() - lastTouchTime);
				lastTouchTime = System.currentTimeMillis();

				// The drag is clamped between the camera bar height and the preview height.
				if (ty + dy > previewContainer.getMeasuredHeight())
					setPanelPosition(previewContainer.getMeasuredHeight());
				else if (ty + dy < cameraBar.getMeasuredHeight()) {
					setPanelPosition(cameraBar.getMeasuredHeight());
				} else
					setPanelPosition(ty + dy);
				break;
			case MotionEvent.ACTION_UP:
				// The position is projected forward by the fling. For example, with a preview
				// width of 1080 the cut-offs are 540 and 1260, so position 900 with 2 px/ms
				// becomes 1340 and the panel goes fullscreen.
				ty = ty + velocity * FLING_DISTANCE_FACTOR;
				velocity = 0;
				if (ty < previewContainer.getMeasuredWidth() / 2) {
					setRollState(STATE_COLLAPSED, true);
				} else if (ty < previewContainer.getMeasuredWidth() * 7 / 6) {
					setRollState(STATE_SQUARE, true);
				} else
					setRollState(STATE_FULLSCREEN, true);
				break;
		}

		return true;
	}

	private void setPanelPosition(float ty) {
		// The position is relative to the preview width and capped at 1. Below 0.5 only the bar
		// shows. Above it, the retake button shows if a picture exists; otherwise the controls
		// fade in while the bar fades out. For example, at 0.75 the controls are at alpha 0.5 and
		// the bar at 0.25.
		float h = (float) previewContainer.getMeasuredWidth();
		float pos = ty / h;
		if (pos > 1)
			pos = 1;
		float collapsedHeight;
		if (pos < 0.5) {
			collapsedHeight = cameraBar.getMeasuredHeight();
			cameraBar.setAlpha(1);
			retakeButton.setVisibility(GONE);
			cameraControls.setVisibility(GONE);
		} else if (picturePath != null) {
			collapsedHeight = CameraRollView.this.collapsedHeight;
			cameraControls.setVisibility(GONE);
			cameraBar.setVisibility(GONE);
			retakeButton.setVisibility(VISIBLE);
		} else {
			collapsedHeight = CameraRollView.this.collapsedHeight;
			retakeButton.setVisibility(GONE);
			cameraControls.setVisibility(VISIBLE);
			cameraControls.setAlpha(pos * 2 - 1);
			cameraBar.setAlpha(1 - pos);
		}
		// This runs after the branches, so it sets the bar's final visibility in every case.
		cameraBar.setVisibility(pos == 1 ? INVISIBLE : VISIBLE);

		gridView.setTranslationY(ty - collapsedHeight);
		// The preview moves up by half of its part below the position, so the visible part stays
		// centered. For example, height 1440 and position 1080 give -180.
		previewContainer.setTranslationY((previewContainer.getMeasuredHeight() - ty) / -2);
	}

	private void animateRollTo(final int ty) {
		// The overlay blocks touches until the final step hides it.
		touchOverlay.setVisibility(VISIBLE);
		final Handler handler = new Handler();

		if (animThread != null)
			animThread.interrupt();

		int h = getMeasuredHeight();
		float ty0 = gridView.getTranslationY() + imagesGrid.getTop();

		// For example, moving from 300 to 1080 takes 12 steps of 65.
		final float ystep = (ty - ty0) / ANIMATION_STEPS;
		final float y0 = ty0;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				for (int ty = 1; ty <= ANIMATION_STEPS; ty++) {
					final int finalTy = ty;
					handler.post(new Runnable() {
						@Override
						public void run() {
							setPanelPosition(y0 + finalTy * ystep);
						}
					});
					try {
						Thread.sleep(ANIMATION_STEP_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The last post lands exactly on the target, whatever rounding the float
						// steps left.
						setPanelPosition(ty);
						touchOverlay.setVisibility(GONE);
					}
				});
			};
		};

		animThread = new Thread(runnable);
		animThread.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				downY = y;
				lastTouchTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:

				// The gesture is taken from the children only after a vertical move beyond
				// touchSlop. onTouchEvent then handles the rest.
				if (Math.abs(y - downY) > touchSlop) {
					// Resetting lastY here keeps the first delta in onTouchEvent from jumping by
					// the whole slop distance.
					lastY = y;
					return true;
				}
				break;
		}
		return false;
	}

	public void setCameraActionListener(CameraRollListener listener) {
		this.listener = listener;
	}

	public interface CameraRollListener {
		boolean onPictureTaken(String path);

		void onRetake();
	}
}
