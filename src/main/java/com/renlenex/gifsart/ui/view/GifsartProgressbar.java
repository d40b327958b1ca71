/*
 * Draws an animated circular loader that redraws itself on every display frame, advancing one step
 * of a cycle of framesCount frames per draw. In the first part of the cycle, a dashed outer arc
 * and a faint track grow around the still ring. In the rest, the ring turns once while the arc
 * unwinds. onMeasure derives stroke width, padding, bounds and dash spacing from the measured
 * width, and drawFrame uses those paints and bounds, so a measure pass must precede drawing. A
 * negative progress adds an inner arc that follows the outer one; a progress of zero or more
 * instead shows a fixed inner arc sized by that percentage.
 */
package com.renlenex.gifsart.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GifsartProgressbar extends View {

    /**
     * Read only in onMeasure, so their setters take effect at the next measure pass; both
     * percentages are of the measured width.
     */
    private int dashCount;
    private int strokeWidthPercent;
    private int paddingPercent;

    /**
     * Current step, kept in 0..framesCount-1 by drawFrame.
     */
    private int frame;
    private int framesCount;
    /**
     * Below zero means no determinate value; initPaints starts it at -1.
     */
    private float progress;

    private RectF outerBounds;
    private RectF innerBounds;

    private Paint fillPaint;
    private Paint arcPaint;
    private Paint innerArcPaint;
    private Paint trackPaint;

    public GifsartProgressbar(Context context) {
        super(context);
        initPaints();
    }

    public GifsartProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GifsartProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setWillNotDraw(false);

        dashCount = 7;
        strokeWidthPercent = 12;
        paddingPercent = 6;

        framesCount = 200;
        progress = -1;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xffff0000);
        fillPaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(0xffffffff);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        innerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerArcPaint.setColor(0xffffffff);
        innerArcPaint.setStyle(Paint.Style.STROKE);
        innerArcPaint.setStrokeCap(Paint.Cap.ROUND);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0x56ffffff);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setDashCount(int dashCount) {
        this.dashCount = dashCount;
    }

    public void setStrokeWidthPercent(int strokeWidthPercent) {
        this.strokeWidthPercent = strokeWidthPercent;
    }

    public void setPaddingPercent(int paddingPercent) {
        this.paddingPercent = paddingPercent;
    }

    public void setFramesCount(int framesCount) {
        this.framesCount = framesCount;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        outerBounds = new RectF();
        innerBounds = new RectF();

        // With a 200 px wide view and the defaults, stroke is 24 and padding 12, so the outer
        // bounds span 12..188 and the inner bounds, inset by two strokes, 60..140.
        final int strokeWidth = getMeasuredWidth() * strokeWidthPercent / 100;
        final int padding = getMeasuredWidth() * paddingPercent / 100;

        outerBounds.left = padding;
        outerBounds.top = padding;
        outerBounds.right = getMeasuredWidth() - outerBounds.left;
        outerBounds.bottom = getMeasuredHeight() - outerBounds.top;

        innerBounds.left = outerBounds.left + strokeWidth * 2;
        innerBounds.top = outerBounds.top + strokeWidth * 2;
        innerBounds.right = outerBounds.right - strokeWidth * 2;
        innerBounds.bottom = outerBounds.bottom - strokeWidth * 2;

        // Circumference of the outer circle (taking the padded width as diameter) split into
        // dashCount*5 units, so the 2-on, 3-off pattern fits exactly dashCount dashes; at 200 px
        // and 7 dashes a unit is about 15.8 px.
        final float dashLength = (float) (Math.PI * (getMeasuredWidth() - padding * 2))
                / (dashCount * 5);

        arcPaint.setPathEffect(new DashPathEffect(new float[]{
                2 * dashLength, 3 * dashLength
        }, 0));
        arcPaint.setStrokeWidth(strokeWidth);
        innerArcPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }

    private void drawFrame(Canvas canvas) {

        // One step per draw, so speed follows the frame rate; after framesCount-1 the counter
        // wraps to 0.
        frame = (frame + 1) % framesCount;

        final float cx = canvas.getWidth() / 2.0f;
        final float cy = canvas.getHeight() / 2.0f;
        final float paddingLeft = canvas.getWidth() / 2.0f;

        // With framesCount 200 this gives breakFrames 20, drawFrames 90 and growthFrames 70, so
        // frames 0..90 grow the arc and 91..199 rotate it.
        final int breakFrames = framesCount * 10 / 100;
        final int drawFrames = (framesCount - breakFrames) / 2;
        final int growthFrames = drawFrames - breakFrames;

        if (frame <= drawFrames) {

            // Integer division: the track is full from frame 70 while the loader reaches 360 only
            // at frame 90; frame 45 gives track 231 and loader 180.
            float track = frame < growthFrames ? frame * 360 / growthFrames : 360;

            float loader = frame * 360 / drawFrames;

            // A sweep of exactly 360 draws a closed ring and 0 draws nothing, so both ends are
            // nudged by one degree.
            if (loader == 360) {
                loader -= 1;
            } else if (loader == 0) {
                loader += 1;
            }

            drawReverseArc(canvas, outerBounds, 0, track, trackPaint);
            drawReverseArc(canvas, outerBounds, 0, loader, arcPaint);

            if (progress < 0) {
                drawReverseArc(canvas, innerBounds, 0, loader, innerArcPaint);
            }

            // A one-degree round-capped stroke marks the arc's fixed end at twelve o'clock.
            drawForwardArc(canvas, outerBounds, 0, 1, innerArcPaint);

        } else {

            // Integer division; frame 145 gives 360*55/110 = 180, so the ring turns once over
            // frames 91..199.
            float rotation = 360 * (frame - drawFrames) / (framesCount - drawFrames);

            canvas.rotate(rotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);

            float loader = 1;

            // Before frame 2*drawFrames the arc unwinds from -356 at frame 91 through -180 at
            // frame 135 toward 0; later frames keep a 1-degree dot.
            if (frame < drawFrames * 2) {
                loader = frame % drawFrames;
                loader *= 360;
                loader /= drawFrames;
                loader -= 360;
            }

            if (loader == -360) {
                loader += 1;
            }

            drawForwardArc(canvas, outerBounds, 0, rotation - 360, trackPaint);
            drawForwardArc(canvas, outerBounds, 0, loader, arcPaint);

            if (progress < 0 && frame < drawFrames * 2) {
                drawForwardArc(canvas, innerBounds, 0, loader, innerArcPaint);
            }

            // Undoing the rotation keeps the determinate arc below unrotated.
            canvas.rotate(-rotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
        }

        if (progress >= 0) {
            // progress is a percentage: 50 gives 180 degrees, and 0 becomes 1 degree so a dot
            // still shows.
            float status = progress * 3.6f;
            status = status == 0 ? 1 : status;
            drawForwardArc(canvas, innerBounds, 0, status, innerArcPaint);
        }

        // Schedules the next draw for the following display frame, which keeps the animation
        // running while the view is drawn.
        postInvalidateOnAnimation();
    }

    /**
     * Subtracting 90 moves angle 0 from Canvas's three o'clock to twelve o'clock; positive sweeps
     * run clockwise.
     */
    private void drawForwardArc(Canvas canvas, RectF rect, float startAngle, float sweepAngle, Paint paint) {
        canvas.drawArc(rect, startAngle - 90, sweepAngle, false, paint);
    }

    /**
     * Covers the same span as drawForwardArc but starts the path at its far end, so dashes are
     * laid out from the moving tip; sweep 90 starts at three o'clock and runs back to twelve.
     */
    private void drawReverseArc(Canvas canvas, RectF rect, float startAngle, float sweepAngle, Paint paint) {
        canvas.drawArc(rect, startAngle - 90 + sweepAngle, -sweepAngle, false, paint);
    }
}
