/*
 * Turns one- and two-finger touches into drag and pinch-zoom for content of a fixed width and
 * height. The view position of a content point is the offset plus scale times content size times a
 * normalized 0..1 coordinate. toContentCoords inverts this for drags. startPinch records the
 * scale, finger distance and focus point when a pinch begins. Later moves scale by the change in
 * distance, clamped to 0.2 to 8, and move the offset so the focus stays under the fingers'
 * midpoint. Subclasses receive the drag start, the drag position and the gesture end.
 */
package garteto.listener;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.gifsart.model.Point;

import garteto.util.FitUtils;

public abstract class TransformTouchListener implements View.OnTouchListener {
    private float offsetX, offsetY;
    protected float scale;
    /**
     * startDistance stays -1 until the first two-finger touch sets it.
     */
    private float startScale, startDistance = -1.0f, contentWidth, contentHeight;
    private Point startFocus;
    private int primaryPointerId = -1, secondaryPointerId = -1;

    public TransformTouchListener(float contentWidth, float contentHeight, Point offset, float scale) {
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.offsetX = offset.getX();
        this.offsetY = offset.getY();
        this.scale = scale;
    }

    /**
     * Scales a rectangle to fit width by height, upscaling allowed and capped at 8, then shifts
     * the offset so the rectangle's center lands at the box center. Example: rect 0,0 to 100,50
     * into 400x400 gives scale 400 / 100 = 4. offsetX then gains 200 - 50 * 4 = 0 and offsetY
     * gains 200 - 25 * 4 = 100.
     */
    public void fit(Rect rect, float width, float height) {
        FitUtils.FitParams fitParams = new FitUtils.FitParams();
        fitParams.sourceWidth = rect.width();
        fitParams.sourceHeight = rect.height();
        fitParams.fitWidth = width;
        fitParams.fitHeight = height;
        fitParams.allowUpscale = true;

        FitUtils.computeFit(fitParams);
        scale = fitParams.scale;
        if (scale > 8.0f) {
            scale = 8.0f;
        }

        offsetX += width / 2 - rect.centerX() * scale;
        offsetY += height / 2 - rect.centerY() * scale;
    }

    protected abstract void onGestureEnd();
    protected abstract void onDrag(Point newPosition);
    protected abstract void onDragStart();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int pc = event.getPointerCount();

        // Each new finger first ends the previous gesture. One finger starts a drag, two start a
        // pinch, and a third changes nothing.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            onGestureEnd();
            if (pc == 1) {
                onDragStart();
            } else if (pc == 2) {
                startPinch(event);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // On an up event the count still includes the lifting finger. With 2, one finger
            // stays, so the pinch ends and a drag restarts. With 3 or more, the pinch restarts if
            // the first two ids changed.
            if (pc == 1) {
                onGestureEnd();
            } else if (pc == 2) {
                onGestureEnd();
                onDragStart();
            } else {
                int pId1 = event.getPointerId(0);
                int pId2 = event.getPointerId(1);
                if (pId1 != primaryPointerId || pId2 != secondaryPointerId) {
                    startPinch(event);
                }
            }
        } else {
            if (action == MotionEvent.ACTION_MOVE) {
                if (pc == 1) {
                    Point primaryPoint = new Point(event.getX(), event.getY());
                    Point newContentPos = toContentCoords(primaryPoint);
                    onDrag(newContentPos);
                } else {
                    Point p1 = new Point(event.getX(0), event.getY(0));
                    Point p2 = new Point(event.getX(1), event.getY(1));
                    Point midPoint = p1.midPointTo(p2);

                    // Example: start scale 1 and start distance 100. A current distance of 250
                    // gives 2.5, while 10 gives 0.1, which is clamped to 0.2.
                    float newScale = startScale * p1.distanceTo(p2) / startDistance;
                    if (newScale > 8.0f) {
                        newScale = 8.0f;
                    }
                    if (newScale < 0.2f) {
                        newScale = 0.2f;
                    }
                    scale = newScale;

                    // Puts the content point that was under the starting midpoint back under the
                    // current midpoint at the new scale.
                    offsetX = midPoint.getX() - scale * contentWidth * startFocus.getX();
                    offsetY = midPoint.getY() - scale * contentHeight * startFocus.getY();
                }
            }
            // Only moves and other non-down/up actions invalidate the view.
            v.invalidate();
        }
        return true;
    }

    private void startPinch(MotionEvent event) {
        startScale = scale;
        primaryPointerId = event.getPointerId(0);
        secondaryPointerId = event.getPointerId(1);
        Point p1 = new Point(event.getX(0), event.getY(0));
        Point p2 = new Point(event.getX(1), event.getY(1));
        startDistance = p1.distanceTo(p2);
        Point startMidPoint = p1.midPointTo(p2);

        // Example: offset 0, scale 2, content width 100 and a midpoint x of 100 give a focus x of
        // 100 / 200 = 0.5, the content's horizontal center.
        float startFocusX = (startMidPoint.getX() - offsetX) / (scale * contentWidth);
        float startFocusY = (startMidPoint.getY() - offsetY) / (scale * contentHeight);
        startFocus = new Point(startFocusX, startFocusY);
    }

    public float getScale() {
        return scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    private Point toContentCoords(Point stagePosition) {
        float x = (stagePosition.getX() - offsetX) / (scale * contentWidth);
        float y = (stagePosition.getY() - offsetY) / (scale * contentHeight);
        return new Point(x, y);
    }
}
