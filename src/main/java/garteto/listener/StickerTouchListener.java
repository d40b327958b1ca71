/*
 * Routes multi-touch events on the editor view to its stickers. On a pointer down it hit-tests
 * stickers from last to first and binds the pointer id to the first sticker that claims it. The
 * first finger also selects that sticker, and a miss deselects. Moves send the positions of bound
 * pointers that are still inside the view to every sticker and ask for a redraw. Up releases one
 * pointer's sticker, and cancel releases all of them.
 */
package garteto.listener;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.gifsart.model.gifmaker.Sticker;
import com.renlenex.gifsart.ui.view.GifEditorView;

import java.util.List;

public class StickerTouchListener implements View.OnTouchListener {
    private GifEditorView editor;
    /**
     * Keyed by pointer id rather than pointer index, because indices shift when other fingers lift
     * while ids stay fixed for the whole touch.
     */
    private SparseArray<Sticker> activeStickers;

    public StickerTouchListener(GifEditorView editor) {
        this.editor = editor;
        activeStickers = new SparseArray<Sticker>();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view's bounds in parent coordinates; the move check adds getLeft and getTop to the
        // local event positions so both are in the same frame.
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            Log.e("ontouch", "onTouch: " + event.getActionMasked());
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int id = event.getActionIndex();
                int pointerId = event.getPointerId(id);
                float x = event.getX(id);
                float y = event.getY(id);

                List<Sticker> stickers = editor.getStickers();

                // Walking from the end gives later stickers in the list priority when several
                // contain the touch point.
                for (int i = stickers.size() - 1; i >= 0; i--) {
                    Sticker sticker = stickers.get(i);
                    if (sticker.onPointerDown(pointerId, x, y)) {
                        activeStickers.put(pointerId, sticker);
                        // Only the first finger changes the selection; a second finger landing on
                        // another sticker binds to it without selecting it.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            editor.selectSticker(sticker);
                        }
                        return true;
                    }
                }

                // Any pointer that hits no sticker, including a second finger, clears the
                // selection.
                editor.deselectSticker();
                return true;

            case MotionEvent.ACTION_MOVE:
                SparseArray<PointF> map = new SparseArray<PointF>();

                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pId = event.getPointerId(i);
                    if (activeStickers.indexOfKey(pId) >= 0) {
                        // Example: a view with left 100 and width 300 spans 100 to 400. A local x
                        // of 50 maps to 150 and is kept; a local x of -10 maps to 90 and is
                        // dropped.
                        if (rect.contains(v.getLeft() + (int) event.getX(i), v.getTop() + (int) event.getY(i))) {
                            map.put(pId, new PointF(event.getX(i), event.getY(i)));
                        }
                    }
                }
                // If no bound pointer is inside the view, the event is consumed without moving
                // stickers or redrawing.
                if (map.size() == 0) {
                    return true;
                }
                List<Sticker> stickerList = editor.getStickers();
                for (Sticker sticker : stickerList) {
                    // Each sticker gets its own copy of the map, so changes one sticker makes to
                    // it cannot reach the others.
                    sticker.onPointersMoved(map.clone());
                }
                editor.requestRedraw();
                break;

            case MotionEvent.ACTION_CANCEL:
                // Every active sticker is released at the single position of the event's action
                // index.
                int cancelId = event.getActionIndex();
                float cancelX = event.getX(cancelId);
                float cancelY = event.getY(cancelId);
                if (activeStickers.size() == 0) {
                    break;
                }
                for (int i = 0; i < activeStickers.size(); i++) {
                    int keyId = activeStickers.keyAt(i);
                    Sticker sticker = activeStickers.get(keyId);
                    sticker.onPointerUp(keyId, cancelX, cancelY);
                }
                activeStickers.clear();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                int upId = event.getActionIndex();
                int upPointerId = event.getPointerId(upId);
                float upX = event.getX(upId);
                float upY = event.getY(upId);
                // A pointer that went down outside every sticker was never bound, so its lift is
                // ignored.
                if (activeStickers.indexOfKey(upPointerId) < 0) {
                    break;
                }
                activeStickers.get(upPointerId).onPointerUp(upPointerId, upX, upY);
                activeStickers.delete(upPointerId);
                return true;

            // Other actions only trigger a redraw.
            default:
                editor.requestRedraw();
        }
        return true;
    }
}
