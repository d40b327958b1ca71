/*
 * Shows the photo picker screen and sends the chosen image on to CutOutActivity under the
 * "selected-image" extra. A gallery pick goes straight through onPhotoChosen. A camera capture
 * first reveals a "go to next" button through the camera roll listener, and clickGoToNext then
 * forwards the stored picture path. The button's visibility follows the camera roll state: it is
 * shown after a capture, hidden on retake, and shown again after recreation when the saved state
 * still holds "capture_path".
 */
package com.renlenex.gifsart.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.ImageData;
import com.renlenex.gifsart.ui.view.CameraRollView;

public class PhotoChooserActivity extends BasePhotoChooserActivity {
    private View goToNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goToNextButton = findViewById(R.id.go_to_next);
        // A non-null "capture_path" in the saved state means a captured photo is still pending, so
        // the button must be shown again; its visibility is not restored on its own.
        if(savedInstanceState != null && savedInstanceState.getString("capture_path") != null) {
            goToNextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getAnalyticsScreen() {
        return "default";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photo_chooser;
    }

    @Override
    protected void onPhotoChosen(ImageData data) {
        EventLogger.finishChooser("gallery");
        Intent intent = new Intent(getApplicationContext(), CutOutActivity.class);
        intent.putExtra("selected-image", data.getPath());
        startActivity(intent);
    }

    @Override
    protected void setupCameraListener() {
        cameraRoll.setCameraActionListener(new CameraRollView.CameraRollListener() {
            @Override
            public boolean onPictureTaken(String path) {
                goToNextButton.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public void onRetake() {
                goToNextButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing when no picture is stored. Otherwise it clears the stored path and hides the
     * button before leaving, so a later return to this screen does not offer the same capture
     * again.
     */
    public void clickGoToNext(View view) {
        String picturePath = cameraRoll.getPicturePath();
        if(picturePath != null) {
            EventLogger.finishChooser("camera");
            cameraRoll.setPicturePath(null);
            goToNextButton.setVisibility(View.GONE);
            Intent intent = new Intent(getApplicationContext(), CutOutActivity.class);
            intent.putExtra("selected-image", picturePath);
            startActivity(intent);
        }
    }
}
