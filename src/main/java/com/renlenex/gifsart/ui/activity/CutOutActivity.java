/*
 * Cut-out screen. It shows the selected image in a cut-out view where the user marks a region,
 * with undo and redo. The recorded gestures and the image path are then passed on to
 * RefineActivity. Next stays disabled until the history has an active gesture.
 */
package com.renlenex.gifsart.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.CutOutGesture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import garteto.util.PermissionUtils;
import garteto.util.Toaster;

public class CutOutActivity extends EditActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before requestMissingPermissions, because that method looks up
        // the views it binds here.
        setContentView(R.layout.activity_cut_out);
        requestMissingPermissions();
        nextButton.setEnabled(false);

        // The image loads now only if storage is already granted; otherwise onPermissionsGranted
        // loads it later.
        if (PermissionUtils.hasStoragePermission(this)) {
            loadSourceImage();
        }

        Toaster.showResource(R.string.toast_mark_cutout, 0);
        EventLogger.openCutout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on resume, because the gesture history may have been restored since
        // onCreate.
        nextButton.setEnabled(cutOutView.getLastActiveGestureIndex() >= 0);
    }

    @Override
    protected void onHistoryChanged(int activeIndex, int lastIndex) {
        nextButton.setEnabled(activeIndex >= 0);
    }

    private void loadSourceImage() {
        // With no selected-image extra, nothing is loaded.
        if (selectedImage != null) {
            cutOutView.setImageSource(Uri.fromFile(new File(selectedImage)), null);
        }
    }

    @Override
    public void clickNext(View view) {
        // Disabled at once so that repeated taps cannot start RefineActivity twice.
        view.setEnabled(false);
        ArrayList<CutOutGesture> gestures = cutOutView.getGestureHistory();
        Intent intent = new Intent(this, RefineActivity.class);
        intent.putExtra("cutout-gestures", gestures);
        intent.putExtra("selected-image", selectedImage);
        startActivity(intent);
        EventLogger.finishCutout();
    }

    @Override
    public void clickUndo(View view) {
        cutOutView.undo();
    }

    @Override
    public void clickRedo(View view) {
        cutOutView.redo();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventLogger.closeCutout();
    }

    @Override
    public void onPermissionsGranted(List<String> permissions) {
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Storage access was granted
            loadSourceImage();
        }
    }
}
