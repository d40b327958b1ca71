/*
 * Horizontal picker that shows one TextView per BlendingMode inside a LinearLayout built at
 * construction. When a scroll settles while no finger is down, or a finger lifts, the item under
 * the horizontal center is scrolled to the exact center, colored as selected and reported to the
 * listener; the other items are recolored as unselected. Clicking an item goes through setMode,
 * which reports the mode and scrolls that item to the center. After each width change, the first
 * and last items get outer margins of half the free width, so either end item can reach the
 * center.
 */
package com.renlenex.gifsart.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.gifmaker.BlendingMode;

import java.util.HashMap;
import java.util.Map;

public class BlendingModesScrollView extends HorizontalScrollView {
	private LinearLayout container;
	/**
	 * Filled by populateModes so that setMode can find the view for a mode.
	 */
	private Map<BlendingMode, TextView> viewsByMode;

	/**
	 * True between ACTION_DOWN and ACTION_UP, which keeps snapping from fighting the user's drag.
	 */
	private boolean touching;
	private OnItemSelectedListener listener;
	private float margin;
	private LayoutInflater inflater;

	public BlendingModesScrollView(Context context) {
		super(context);
		init(context);
	}

	public BlendingModesScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BlendingModesScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		viewsByMode = new HashMap<>();
		// onMeasure replaces an end item's margin only while it still equals this value, so the
		// centering margin is applied once per width change.
		margin = getResources().getDimensionPixelOffset(R.dimen.blending_mode_margin);
		inflater = LayoutInflater.from(context);
		touching = false;

		container = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		container.setLayoutParams(lp);

		// Must run after inflater and viewsByMode are set, because populateModes uses both.
		populateModes();
		addView(container);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A step of under 2 px with no finger down is taken as a fling coming to rest.
		if ((Math.abs(l - oldl) < 2 && !touching))
			highlightCenteredItem();
	}

	private void highlightCenteredItem() {
		// The center is in content coordinates, so it can be compared directly with the children's
		// left edges.
		int center = getScrollX() + getWidth() / 2;
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView v = (TextView) container.getChildAt(i);
			// Each item's hit range is widened by margin on both sides, so a center falling in a
			// gap still matches an item. For example, left 100, width 80 and margin 10 give the
			// range 90..190, and the scroll moves the center to 140.
			int left = (int) (v.getLeft() - margin);
			int width = (int) (v.getWidth() + margin * 2);
			if (center >= left && center <= left + width) {
				smoothScrollBy(left + width / 2 - center, 0);
				v.setTextColor(getResources().getColor(R.color.text_gray));
				if (listener != null)
					listener.onItemSelected((BlendingMode) v.getTag());
			} else
				v.setTextColor(getResources().getColor(R.color.color_text));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			touching = true;
		else if (ev.getAction() == MotionEvent.ACTION_UP) {
			touching = false;
			// Posting defers the snap until HorizontalScrollView has handled the release.
			post(new Runnable() {
				@Override
				public void run() {
					highlightCenteredItem();
				}
			});
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int prevW = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getMeasuredWidth() != prevW) {
			container
							.getViewTreeObserver()
							.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									// The listener is removed first, so the adjustment runs only
									// on the next layout pass after this width change.
									container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									View v = container.getChildAt(0);
									if (v != null) {
										LinearLayout.LayoutParams lp =
														(LinearLayout.LayoutParams) v.getLayoutParams();
										if (lp.leftMargin == margin) {
											// For example, a view 1080 px wide and a first item
											// 200 px wide give leftMargin 440, which centers that
											// item at scroll 0.
											lp.leftMargin = (getMeasuredWidth() - v.getMeasuredWidth()) / 2;
											v.setLayoutParams(lp);
										}
									}
									v = container.getChildAt(container.getChildCount() - 1);
									if (v != null) {
										LinearLayout.LayoutParams lp =
														(LinearLayout.LayoutParams) v.getLayoutParams();
										if (lp.rightMargin == margin) {
											lp.rightMargin = (getMeasuredWidth() - v.getMeasuredWidth()) / 2;
											v.setLayoutParams(lp);
										}
									}
								}
							});
		}
	}

	/**
	 * Views are added in enum order. Each view's tag holds its mode, so highlightCenteredItem can
	 * report it.
	 */
	public void populateModes() {
		for (final BlendingMode mode : BlendingMode.values()) {
			TextView tv = (TextView) inflater.inflate(R.layout.item_textview, container, false);
			tv.setClickable(true);
			tv.setTag(mode);
			tv.setText(mode.getNameResId());
			viewsByMode.put(mode, tv);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setMode(mode);
				}
			});
			container.addView(tv);
		}
	}

	private void scrollToView(TextView view) {
		int center = getScrollX() + getWidth() / 2;
		// This uses the item's own center without the margin widening; the scroll moves by the
		// item center minus the view center.
		smoothScrollBy(view.getLeft() + view.getMeasuredWidth() / 2 - center, 0);
		view.setTextColor(getResources().getColor(R.color.text_gray));
	}

	public void setMode(BlendingMode mode) {
		if (listener != null)
			listener.onItemSelected(mode);
		// populateModes puts every enum value in viewsByMode, so any mode finds a view.
		scrollToView(viewsByMode.get(mode));
	}

	public interface OnItemSelectedListener {
		void onItemSelected(BlendingMode mode);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}
}
