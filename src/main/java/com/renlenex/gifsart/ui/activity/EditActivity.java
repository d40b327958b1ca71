/*
 * Base for the editing screens built around a cut-out view. It reads the selected image path,
 * binds the next, undo and redo buttons and the marker-size controls, and saves and restores the
 * gesture history. Subclasses must call requestMissingPermissions after setting their content
 * view, since that method does the view lookups. History changes update undo and redo, then reach
 * the subclass through onHistoryChanged.
 */
package com.renlenex.gifsart.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.CutOutGesture;
import com.renlenex.gifsart.ui.view.CutOutView;

import java.util.ArrayList;

import garteto.util.DisplayUtils;

public abstract class EditActivity extends PermissionCheckerActivity {

    protected View nextButton;

    protected CutOutView cutOutView;

    protected String selectedImage;
    protected View undoButton;
    protected View redoButton;
    private View markerPreview;
    private TextView markerSizeText;
    private SeekBar markerSizeSeekBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedImage = getIntent().getStringExtra("selected-image");
    }

    /**
     * Binds the views and listeners. cutOutView must exist before onRestoreInstanceState
     * dereferences it, so subclasses call this from onCreate.
     */
    protected void requestMissingPermissions() {
        nextButton = findViewById(R.id.btn_next);

        cutOutView = (CutOutView) findViewById(R.id.cut_out_view);
        cutOutView.setEraseMode(false);
        cutOutView.setBackgroundColor(getResources().getColor(R.color.default_background));
        cutOutView.setHistoryListener(new CutOutView.HistoryListener() {

            @Override
            public void onHistoryChanged(int activeIndex, int lastIndex) {
                // Undo needs an active gesture, meaning an index above -1. Redo needs activeIndex
                // below lastIndex - 1: active 2 with last 4 enables redo, while active 3 with last
                // 4 does not.
                undoButton.setEnabled(activeIndex > -1);
                redoButton.setEnabled(activeIndex < lastIndex - 1);
                EditActivity.this.onHistoryChanged(activeIndex, lastIndex);
            }
        });

        markerPreview = findViewById(R.id.marker_preview);
        markerSizeText = (TextView) findViewById(R.id.marker_size_text);
        markerSizeSeekBar = (SeekBar) findViewById(R.id.marker_size_seekbar);

        int paddingPx = getResources().getDimensionPixelOffset(R.dimen.space_8dp);
        markerSizeSeekBar.setPadding(paddingPx, 0, paddingPx, 0);
        markerSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Radius is progress + 5 and the diameter is radius + 5 in dp, which equals
                // progress + 10, the same size onStartTrackingTouch uses. For example, progress 25
                // gives a label of 30 and a 35 dp marker.
                int radius = progress + 5;
                int diameterPx = (int) DisplayUtils.dpToPx(radius + 5);
                ViewGroup.LayoutParams params = markerPreview.getLayoutParams();
                params.height = diameterPx;
                params.width = diameterPx;
                markerPreview.requestLayout();
                markerSizeText.setText(String.valueOf(radius));
                cutOutView.setMarkerSize(diameterPx);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int diameterPx = (int) DisplayUtils.dpToPx(seekBar.getProgress() + 10);
                ViewGroup.LayoutParams params = markerPreview.getLayoutParams();
                params.width = params.height = diameterPx;
                markerPreview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                markerPreview.setVisibility(View.GONE);
            }
        });
        // When this call changes the progress, the listener runs and sets the starting marker size
        // and label.
        markerSizeSeekBar.setProgress(25);

        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);

        // Both buttons start disabled until the first history callback.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
    }

    protected void onHistoryChanged(int activeIndex, int lastIndex) {
    }

    public abstract void clickNext(View view);

    public void clickCancel(View view) {
        onBackPressed();
    }

    public abstract void clickUndo(View view);

    public abstract void clickRedo(View view);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("gesture-history", cutOutView.getFullGestureHistory());
        outState.putInt("last-gesture-index", cutOutView.getLastActiveGestureIndex());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<CutOutGesture> gestures = savedInstanceState.getParcelableArrayList(
                "gesture-history");
        // A missing index reads as 0.
        int lastGestureIndex = savedInstanceState.getInt("last-gesture-index");
        cutOutView.restoreGestures(gestures, lastGestureIndex);
    }
}
