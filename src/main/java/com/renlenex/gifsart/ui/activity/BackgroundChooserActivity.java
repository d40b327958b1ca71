/*
 * Lets the user pick one background image for the GIF maker from the gallery grid, a named folder
 * or the camera, and then hands it on. The starting intent carries the current backgrounds. They
 * are marked as selected in the grid and decide whether a remove option appears. Grid taps, camera
 * shots and remove all go through openGifMaker, which forwards the incoming extras plus the new
 * single background to GifMakerActivity. The folder being shown is kept in folderName so it can be
 * reopened after recreation.
 */
package com.renlenex.gifsart.ui.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.ImageData;
import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.StaticImageBackground;
import com.renlenex.gifsart.ui.view.CameraRollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garteto.fragment.AllPhotosFragment;
import garteto.util.MediaImageLoader;

public class BackgroundChooserActivity extends BasePhotoChooserActivity {

    /**
     * Paths of the backgrounds passed in. It is never null after onCreate and is empty when the
     * intent had none.
     */
    private ArrayList<String> backgroundImages;
    private CheckedTextView allPhotosArrow;
    private AllPhotosFragment allPhotosFragment;
    /**
     * Title of the folder last opened through loadFolder, or null until then. It is saved across
     * recreation.
     */
    private String folderName;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_background_chooser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allPhotosArrow = (CheckedTextView) findViewById(R.id.all_photos_arrow);

        allPhotosFragment = new AllPhotosFragment();

        ArrayList<GifBackground> backgrounds = getIntent().getParcelableArrayListExtra(
                "background-images");
        if (backgrounds != null) {
            backgroundImages = GifBackground.collectPaths(backgrounds);
        } else {
            backgroundImages = new ArrayList<>();
        }

        // The remove option shows only when there is at least one current background and the
        // caller has not set can-remove-background to false. A missing flag counts as true.
        if (backgroundImages.size() > 0 && getIntent()
                .getBooleanExtra("can-remove-background", true)) {
            findViewById(R.id.remove_background_text).setVisibility(View.VISIBLE);
        }

        // Without storage permission the base class has not built the grid yet.
        if (photoAdapter != null) {
            photoAdapter.setSelectedPaths(backgroundImages);
        }

        // Reopens the folder that was showing before recreation. A null name leaves the grid as
        // the base class built it, as does a grid not built yet.
        if (savedInstanceState != null) {
            String savedFolder = savedInstanceState.getString("folder_name");
            if (savedFolder != null && photoAdapter != null) {
                loadFolder(savedFolder);
            }
        }
    }

    @Override
    protected String getAnalyticsScreen() {
        return "editor";
    }

    /**
     * Shows the folder list fragment when the arrow is unchecked and removes it otherwise, so the
     * arrow's checked state tracks whether the list is showing. The add goes on the back stack, so
     * back can also close it.
     */
    public void toggleAllPhotos(View view) {
        CheckedTextView allPhotosArrow =
                (CheckedTextView) findViewById(R.id.all_photos_arrow);
        if (!allPhotosArrow.isChecked()) {
            getFragmentManager().beginTransaction()
                    .add(R.id.slider_container, allPhotosFragment, "all_photos_fragment")
                    .addToBackStack(null)
                    .commit();
            allPhotosArrow.setChecked(true);
        } else {
            Fragment fragment = getFragmentManager().findFragmentByTag("all_photos_fragment");
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            allPhotosArrow.setChecked(false);
        }
    }

    /**
     * Replaces the grid contents with one folder's images, taken from the loader's bucket map, and
     * closes the folder list. After the clear, the selected paths are set again before the
     * folder's images are added. The camera roll is then set to state 0.
     */
    public void loadFolder(String bucketTitle) {
        this.folderName = bucketTitle;
        allPhotosArrow.setChecked(false);
        allPhotosArrow.setText(bucketTitle);
        List<ImageData> images = MediaImageLoader.getInstance()
                .getImagesByBucket().get(bucketTitle);
        photoAdapter.clear();
        photoAdapter.setSelectedPaths(backgroundImages);
        photoAdapter.addItems(images);
        Fragment fragment = getFragmentManager().findFragmentByTag("all_photos_fragment");
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        cameraRoll.setRollState(0, false);
    }

    public void clickRemoveBackground(View view) {
        view.setVisibility(View.GONE);
        openGifMaker(null, "none");
    }

    @Override
    protected void onPhotoChosen(ImageData image) {
        openGifMaker(image.getPath(), "gallery");
    }

    @Override
    protected void setupCameraListener() {
        cameraRoll.setCameraActionListener(new CameraRollView.CameraRollListener() {
            @Override
            public void onRetake() {
            }

            @Override
            public boolean onPictureTaken(String photoPath) {
                openGifMaker(photoPath, "camera");
                return true;
            }
        });
    }

    /**
     * The new intent is stored first so that later getIntent calls in openGifMaker and
     * onBackPressed read its extras instead of the first launch's.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("folder_name", folderName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies every extra of the current intent, then replaces background-images with a one-entry
     * list built from imagePath. CLEAR_TOP with SINGLE_TOP reuses an existing GifMakerActivity in
     * the task instead of stacking a new copy. Activities above it are removed, and it receives
     * this intent through onNewIntent. The source string goes only to the finish event.
     */
    private void openGifMaker(String imagePath, String source) {
        Intent intent = new Intent(this, GifMakerActivity.class);
        intent.putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("background-images", StaticImageBackground
                .createFromPaths(Collections.singletonList(imagePath)));
        intent.putExtra("sources",
                getIntent().getLongArrayExtra("sources"));
        if (getIntent().hasExtra("reply-to-ok")) {
            intent.putExtra("reply-to-ok",
                    getIntent().getStringExtra("reply-to-ok"));
        }
        if (getIntent().hasExtra("reply-to-cancel")) {
            intent.putExtra("reply-to-cancel",
                    getIntent().getStringExtra("reply-to-cancel"));
        }
        if (getIntent().hasExtra("stickers")) {
            intent.putExtra("stickers",
                    getIntent().getParcelableArrayListExtra("stickers"));
        }
        startActivity(intent);
        EventLogger.finishChooser(source);
    }

    /**
     * Finishes without calling super and without setting a result. When either reply key is
     * present, a cancel deep-link event is logged first.
     */
    @Override
    public void onBackPressed() {
        boolean replyToOk = getIntent().hasExtra("reply-to-ok");
        boolean replyToCancel = getIntent().hasExtra("reply-to-cancel");
        if (replyToOk || replyToCancel) {
            EventLogger.logDeepLinkTo("com.renlenex.studio",
                    "cancel");
        }
        EventLogger.closeChooser();
        finish();
    }

    public void clickCancel(View view) {
        onBackPressed();
    }
}
