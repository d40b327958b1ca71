/*
 * Shared base for the photo-picking screens. It sets the subclass layout and binds a camera roll
 * view. Once storage access is granted, it also builds an image grid fed by the shared media
 * loader. Subclasses supply the layout, the analytics screen name, the camera listener and the
 * action for a tapped grid item. The camera roll state and capture path are saved and restored
 * across recreation, and camera permission changes push the roll into a fixed state.
 */
package com.renlenex.gifsart.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.ImageData;
import com.renlenex.gifsart.ui.view.CameraRollView;

import java.util.ArrayList;
import java.util.List;

import garteto.adapter.ImageGridAdapter;
import garteto.listener.RecyclerItemClickListener;
import garteto.util.MediaImageLoader;
import garteto.util.PermissionUtils;

public abstract class BasePhotoChooserActivity extends PermissionCheckerActivity {

    /**
     * Stays null until setupPhotoGrid runs, which needs storage permission, so subclasses must
     * check it before use.
     */
    protected ImageGridAdapter photoAdapter;
    protected CameraRollView cameraRoll;
    private MediaImageLoader.GalleryListener photoListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        cameraRoll = (CameraRollView) findViewById(R.id.camera_roll);
        // On recreation the capture path and roll state are restored. A missing state falls back
        // to 2.
        if (savedInstanceState != null) {
            cameraRoll.setPicturePath(savedInstanceState.getString("capture_path"));
            cameraRoll.setRollState(savedInstanceState.getInt("roll_state",
                    2), false);
        }
        // Called after cameraRoll is bound, because implementations register a listener on it.
        setupCameraListener();

        if (PermissionUtils.hasStoragePermission(this)) {
            setupPhotoGrid();
        }

        EventLogger.openChooser(getAnalyticsScreen());
    }

    protected abstract int getLayoutResId();

    protected abstract String getAnalyticsScreen();

    protected abstract void setupCameraListener();

    @Override
    protected void onResume() {
        super.onResume();
        // Without camera permission the roll is forced to state 0. Otherwise the current state is
        // passed back in unchanged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            cameraRoll.setRollState(0, false);
        } else {
            cameraRoll.setRollState(cameraRoll.getRollState(), false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("roll_state", cameraRoll.getRollState());
        outState.putString("capture_path", cameraRoll.getPicturePath());
        super.onSaveInstanceState(outState);
    }

    /**
     * Column width is the screen width split evenly across the column count; for example, 1080 px
     * over 3 columns gives 360 px per cell. A tap maps its position to the adapter's item and
     * passes it to onPhotoChosen. The loader listener adds images only while storage permission is
     * still held, and loading starts right after the listener is registered.
     */
    private void setupPhotoGrid() {
        final int columnCount = getResources().getInteger(R.integer.grid_column_count);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float columnWidth = size.x / (float) columnCount;

        RecyclerView imageGrid = (RecyclerView) findViewById(R.id.images_grid);
        imageGrid.addOnItemTouchListener(new RecyclerItemClickListener(this) {
            @Override
            public void onItemClick(View view, int position) {
                onPhotoChosen(photoAdapter.getItem(position));
            }
        });

        photoAdapter = new ImageGridAdapter(this, columnWidth);

        GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);

        imageGrid.setLayoutManager(layoutManager);
        imageGrid.setAdapter(photoAdapter);

        photoListener = new MediaImageLoader.GalleryListener() {
            @Override
            public void onImageLoaded(ImageData image) {
                if (PermissionUtils.hasStoragePermission(BasePhotoChooserActivity.this)) {
                    photoAdapter.addItem(image);
                }
            }

            @Override
            public void onImagesLoaded(ArrayList<ImageData> images) {
                if (PermissionUtils.hasStoragePermission(BasePhotoChooserActivity.this)) {
                    photoAdapter.addItems(images);
                }
            }
        };
        MediaImageLoader.getInstance().addListener(photoListener);
        MediaImageLoader.getInstance().loadImages(getLoaderManager(), false);
    }

    protected abstract void onPhotoChosen(ImageData imageData);

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{
                Manifest.permission.CAMERA
        };
    }

    @Override
    public void onPermissionsGranted(List<String> permissions) {
        // A camera grant moves the roll to state 1 and clears its preview. A storage grant builds
        // the grid.
        if (permissions.contains(Manifest.permission.CAMERA)) {
            cameraRoll.setRollState(1, false);
            cameraRoll.clearPreview();
        }
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Storage access was granted
            setupPhotoGrid();
        }
    }

    @Override
    public void onPermissionsDenied(List<String> permissions) {
        if (permissions.contains(Manifest.permission.CAMERA)) {
            cameraRoll.setRollState(0, false);
        }
    }
}
