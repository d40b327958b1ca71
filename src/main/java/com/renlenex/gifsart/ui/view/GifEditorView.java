/*
 * Composes a GIF preview on a SurfaceView from background components and stickers, redrawing them
 * on a worker thread whenever a component, a touch or a surface event asks for a frame. Each
 * component added through addSticker or setBackground gets a frame listener that calls
 * requestRedraw, and adding a component sets the dirty flag so the next frame restarts the shared
 * animation clock. Backgrounds are painted first, then stickers in list order, and the selected
 * sticker is moved to the end of its list so it draws on top. The lists and the selection are
 * guarded by the view's monitor, while the draw loop copies the lists before painting.
 */
package com.renlenex.gifsart.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlenex.gifsart.model.gifmaker.AnimatedSticker;
import com.renlenex.gifsart.model.gifmaker.BlendingMode;
import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.GifComponent;
import com.renlenex.gifsart.model.gifmaker.Sticker;
import com.renlenex.gifsart.stickeranimation.StickerAnimation;

import java.util.ArrayList;
import java.util.List;

import garteto.listener.StickerTouchListener;

/**
 * View for placing and animating various components of a GIF. Supports adding stickers or selecting
 * background.
 */
public class GifEditorView extends SurfaceView {
    /**
     * Painted before all stickers, in list order.
     */
    private List<GifBackground> backgrounds;
    private List<Sticker> stickers;
    /**
     * Clock origin for all components: each frame passes the milliseconds elapsed since this
     * value, which is reset when dirty is set.
     */
    private long startTime;
    private boolean dirty;
    /**
     * 0 means no draw thread, 1 means a frame is requested, 2 means a frame is being drawn;
     * volatile because the draw thread reads it outside the lock.
     */
    private volatile int drawState;
    private Sticker selectedSticker;
    private StickerSelectionListener selectionListener;
    /**
     * Fills each frame before any component is painted.
     */
    private int backgroundColor;

    public GifEditorView(Context context) {
        super(context);
        initView();
    }

    public GifEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GifEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public GifEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        stickers = new ArrayList<>();
        backgrounds = new ArrayList<>();
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                requestRedraw();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                requestRedraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        setOnTouchListener(new StickerTouchListener(this));
        drawState = 0;
    }

    public void setStickerSelectionChangeListener(StickerSelectionListener stickerSelectionListener) {
        this.selectionListener = stickerSelectionListener;
    }

    /**
     * Adds a sticker and makes it the selection, activating it only when the view is already
     * attached; otherwise resumeComponents activates it later.
     */
    public synchronized void addSticker(Sticker sticker) {
        if (sticker != null) {
            sticker.setListener(new GifComponent.FrameListener() {
                @Override
                public void onFrame() {
                    requestRedraw();
                }
            });
            stickers.add(sticker);
            // Runs after the add so the sticker is found in the list and moved to its end, drawing
            // on top.
            selectSticker(sticker);
            dirty = true;
            if (ViewCompat.isAttachedToWindow(this)) {
                sticker.setActive(true);
            }
        }
    }

    /**
     * Replaces all backgrounds with the given one, deactivating the old ones first; a null
     * argument leaves no background.
     */
    public synchronized void setBackground(GifBackground background) {
        for (GifBackground oldBackground : backgrounds) {
            oldBackground.setActive(false);
        }
        backgrounds.clear();
        if (background != null) {
            background.setListener(new GifComponent.FrameListener() {
                @Override
                public void onFrame() {
                    requestRedraw();
                }
            });
            addBackground(background);
            if (ViewCompat.isAttachedToWindow(this)) {
                background.setActive(true);
            }
        }

    }

    /**
     * Unlike setBackground, keeps existing backgrounds and neither sets a frame listener nor
     * activates the new one; a null argument only triggers a redraw.
     */
    public synchronized void addBackground(GifBackground background) {
        if (background != null) {
            backgrounds.add(background);
            dirty = true;
        }
        requestRedraw();
    }

    public boolean hasBackgrounds() {
        return backgrounds.size() > 0;
    }

    public ArrayList<GifBackground> getBackgrounds() {
        return new ArrayList<>(backgrounds);
    }

    /**
     * Stores the color for the draw loop instead of setting the View's background.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public synchronized void selectSticker(Sticker sticker) {
        // Acts when the sticker differs from the current one, or when it is the current one but
        // its selected flag was cleared, for example by deselectSticker.
        if (selectedSticker != sticker || (selectedSticker != null && !selectedSticker.isSelected())) {
            if (selectedSticker == sticker) {
                selectedSticker.setSelected(true);
                requestRedraw();
            } else if (!stickers.contains(sticker)) {
                deselectSticker();
            } else {
                if (selectedSticker != null) {
                    selectedSticker.setSelected(false);
                }
                // Removing and re-adding puts the sticker last in paint order, on top of the
                // others.
                stickers.remove(sticker);
                stickers.add(sticker);
                sticker.setSelected(true);
                Sticker oldSelectedSticker = selectedSticker;
                selectedSticker = sticker;
                if (selectionListener != null) {
                    selectionListener.onStickerSelectionChanged(oldSelectedSticker, selectedSticker);
                }
                requestRedraw();
            }
        }

    }

    /**
     * Clears the selected flag and reports the change with null as the new sticker;
     * selectedSticker keeps its reference, so selecting that same sticker later takes the
     * re-select branch.
     */
    public synchronized void deselectSticker() {
        if (selectedSticker != null) {
            selectedSticker.setSelected(false);
            if (selectionListener != null) {
                selectionListener.onStickerSelectionChanged(selectedSticker, null);
            }
        }
        requestRedraw();
    }

    public void setAnimationSpeed(int speed) {
        if (selectedSticker != null) {
            selectedSticker.setAnimationSpeed(speed);
        }
    }

    public void setStickerAnimation(StickerAnimation animation) {
        if (selectedSticker != null && selectedSticker instanceof AnimatedSticker) {
            ((AnimatedSticker) selectedSticker).setAnimation(getContext(), animation);
        }
    }

    public void setOpacity(int opacity) {
        if (selectedSticker != null) {
            // Takes a percentage: 50 becomes 0.5.
            selectedSticker.setOpacity(opacity / 100.f);
            requestRedraw();
        }
    }

    public synchronized void setBlendingMode(BlendingMode mode) {
        if (selectedSticker != null) {
            selectedSticker.setBlendingMode(mode);
            requestRedraw();
        }
    }

    public synchronized ArrayList<Sticker> getStickers() {
        return new ArrayList<>(stickers);
    }

    public synchronized Sticker getCurrentSticker() {
        return selectedSticker;
    }

    /**
     * Starts a draw thread only when none is running (state 0); otherwise it only sets state 1 so
     * the running loop draws one more frame. Requests made while the surface is invalid are
     * dropped, and surfaceCreated and surfaceChanged request again.
     */
    public synchronized void requestRedraw() {
        if (getHolder().getSurface().isValid()) {
            boolean runThread = (drawState == 0);
            drawState = 1;
            if (runThread) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass sets state 2 before drawing, so the loop ends after one frame
                        // unless a request sets it back to 1 meanwhile.
                        while (drawState == 1) {
                            drawState = 2;
                            long tStart = System.currentTimeMillis();

                            // A component was added since the last frame: restart the clock so
                            // this frame is drawn at time 0.
                            if (dirty) {
                                startTime = tStart;
                                dirty = false;
                            }

                            Canvas canvas = getHolder().lockCanvas();
                            // lockCanvas returns null when the surface cannot be drawn on; the
                            // loop stops and the state is reset below.
                            if (canvas == null) {
                                break;
                            }
                            canvas.drawColor(backgroundColor);

                            // Draw all visible gif components with the same timestamp.
                            // To avoid long sync, copy components first
                            List<Sticker> copy;
                            List<GifBackground> backgrounds;
                            // Snapshot under the lock so that drawing does not hold it and block
                            // add, select or touch calls.
                            synchronized (GifEditorView.this) {
                                copy = new ArrayList<>(stickers);
                                backgrounds = new ArrayList<>(GifEditorView.this.backgrounds);
                            }
                            for (GifBackground background : backgrounds) {
                                // Every component gets the same elapsed time, keeping backgrounds
                                // and stickers in step within a frame.
                                background.draw(canvas, (int) (tStart - startTime));
                            }

                            for (Sticker sticker : copy) {
                                sticker.draw(canvas, (int) (tStart - startTime));
                            }

                            getHolder().unlockCanvasAndPost(canvas);

                            // Pads each frame to at least 16 ms: a frame taking 5 ms sleeps 11 ms,
                            // one taking 20 ms does not sleep.
                            long delay = System.currentTimeMillis() - tStart;
                            if (delay < 16) {
                                try {
                                    Thread.sleep(16 - delay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Reset under the lock; a request that arrived after the loop ended
                        // starts a new thread here, and later requests see 0 and start one.
                        synchronized (GifEditorView.this) {
                            boolean pending = (drawState == 1);
                            drawState = 0;
                            if (pending) {
                                requestRedraw();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Deactivate all components. Use when this view's life cycle is interrupted.
     */
    public void pauseComponents() {
        setComponentsCanDraw(false);
    }

    /**
     * Activate all components again. Use when this view's life cycle is resumed.
     */
    public void resumeComponents() {
        setComponentsCanDraw(true);
    }

    /**
     * Applies the flag to each background and sticker currently held; pauseComponents and
     * resumeComponents are its only callers.
     */
    private void setComponentsCanDraw(boolean canDraw) {
        for (GifComponent c : backgrounds) {
            c.setActive(canDraw);
        }
        for (GifComponent c : stickers) {
            c.setActive(canDraw);
        }
    }

    /**
     * Interface for notifying about selected sticker changes.
     */
    public static interface StickerSelectionListener {
        /**
         * Called when user selects or deselects a sticker.
         *
         * @param oldSticker Deselected sticker.
         * @param newSticker Selected sticker.
         */
        public void onStickerSelectionChanged(Sticker oldSticker, Sticker newSticker);
    }
}
