/*
 * Lets the user refine a cut-out mask over the selected image and turn the result into a sticker
 * for GifMakerActivity. When storage permission is granted, loadImageAndMask runs a Bolts task
 * chain that alternates between background and UI threads. It reuses a cached mask file keyed by
 * the image path and gesture list, or replays the gestures and computes, saves and applies a
 * shrunk mask. clickNext saves the view's final bitmap on a background thread and starts the next
 * screen from the UI thread. The lastMaskValue field links these flows: the mask computation sets
 * it, and the event logged on leaving reads it.
 */
package com.renlenex.gifsart.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.CutOutGesture;
import com.renlenex.gifsart.model.gifmaker.AnimatedSticker;
import com.renlenex.gifsart.model.gifmaker.Sticker;
import com.renlenex.pitools.cutout.CutOutEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import garteto.dialog.ProgressDialog;
import garteto.util.FileUtils;
import garteto.util.Toaster;

public class RefineActivity extends EditActivity {

    private View sliderContainer;
    /**
     * Set only when a mask is computed fresh; after a cache hit it keeps its previous value, which
     * is 0 on a new instance.
     */
    private int lastMaskValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refine);
        requestMissingPermissions();

        sliderContainer = findViewById(R.id.slider_container);

        RadioGroup ioButtons = (RadioGroup) findViewById(R.id.radioGroup);
        ioButtons.check(R.id.brush);
        ioButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag marks a tool that was just switched to, so clickTool can tell that click
                // apart from a tap on the tool that was already selected.
                group.findViewById(checkedId).setTag(true);
                RefineActivity.this.cutOutView.setEraseMode(checkedId == R.id.eraser);
            }
        });

        loadImageAndMask();
        EventLogger.openCutoutRefine();
    }

    /**
     * Without storage permission nothing is loaded and no progress dialog appears. The task steps
     * must run in this order: gestures are set on the UI thread before the background step merges
     * them into the mask.
     */
    private void loadImageAndMask() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final ProgressDialog progressDialog = ProgressDialog.createAndShow(this);
            final ArrayList<CutOutGesture> gestures = getIntent().getParcelableArrayListExtra("cutout-gestures");
            cutOutView.setCutOutMode(false);

            cutOutView.setImageSource(Uri.fromFile(new File(selectedImage)), new Runnable() {
                @Override
                public void run() {
                    // The cache key is the image path plus the gestures' JSON, so editing either
                    // one gives a different file. A null result means a cached mask was applied,
                    // and every later step then skips its work.
                    Task.callInBackground(new Callable<File>() {
                        @Override
                        public File call() throws Exception {
                            // a mask cached for this image and gesture set is reused; otherwise its file is passed on
                            String hashKey = selectedImage + CutOutGesture.toJSONArray(gestures).toString();
                            File maskFile = FileUtils.newHashedFile(RefineActivity.this, hashKey.getBytes());
                            if (maskFile.exists()) {
                                Bitmap defaultMask = BitmapFactory.decodeFile(maskFile.getAbsolutePath());
                                cutOutView.setDefaultMask(defaultMask);
                                return null;
                            } else {
                                return maskFile;
                            }
                        }
                    }).continueWith(new Continuation<File, File>() {
                        @Override
                        public File then(Task<File> task) throws Exception {
                            if (task.getResult() != null) {
                                cutOutView.setGestureHistory(gestures);
                            }
                            return task.getResult();
                        }
                    }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<File, File>() {
                        // Runs on the background executor because the Lab conversion and mask
                        // shrinking work on the whole bitmap. The result is copied as a mutable
                        // ARGB_8888 bitmap before it is saved and set as the default mask. The
                        // engine is released once it is no longer needed.
                        @Override
                        public File then(Task<File> task) throws Exception {
                            File maskFile = null;
                            if (task.getResult() != null) {
                                maskFile = task.getResult();
                                CutOutEngine cutOutEngine = new CutOutEngine();
                                lastMaskValue = cutOutView.mergeOverlappingGestures();
                                Bitmap mask = cutOutView.getMask();
                                cutOutEngine.convertToLab(cutOutView.getImageBitmap());
                                cutOutEngine.applyShrinkMask(mask, lastMaskValue, 50);
                                Bitmap cutout = mask.copy(Bitmap.Config.ARGB_8888, true);
                                FileUtils.saveBitmapToFile(RefineActivity.this, cutout, maskFile);
                                cutOutView.setDefaultMask(cutout);
                                cutOutEngine.release();
                            }
                            return maskFile;
                        }
                    }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<File, Void>() {
                        @Override
                        public Void then(Task<File> task) throws Exception {
                            // A fresh mask now includes the gestures, so they are cleared to avoid
                            // drawing them twice. Cut-out mode is switched back on and the dialog
                            // dismissed in both the cached and fresh cases.
                            if(task.getResult() != null) {
                                cutOutView.clearAll();
                            }
                            cutOutView.setCutOutMode(true);
                            progressDialog.dismiss();
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                }
            });
        }
    }

    /**
     * Suppose the user taps the eraser while the brush is selected. The check listener tags the
     * eraser, so this click only clears the tag and the slider stays put. A second tap on the
     * eraser finds no tag and toggles the slider.
     */
    public void clickTool(View view) {
        boolean isActive = view.getTag() != null;
        view.setTag(null);

        if(!isActive) {
            toggleSlider();
        }
    }

    public void backgroundToggle(View view) {
        cutOutView.toggleCutOutMode();
    }

    private void toggleSlider() {
        boolean show = sliderContainer.getVisibility() != View.VISIBLE;
        Animation anim = AnimationUtils.loadAnimation(this,
                show ? R.anim.slide_in_bottom : R.anim.slide_out_bottom);
        sliderContainer.startAnimation(anim);
        // INVISIBLE rather than GONE keeps the container's layout space, so the slide-out
        // animation does not shift the other views.
        sliderContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void clickNext(final View view) {

        // The button stays disabled while the background work runs, which stops repeated taps from
        // saving duplicate stickers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            view.setEnabled(false);
            final ProgressDialog progressDialog = ProgressDialog.createAndShow(this);
            Task.callInBackground(new Callable<ArrayList<Sticker>>() {
                @Override
                public ArrayList<Sticker> call() throws Exception {
                    // There are three outcomes. An empty list means there was no final bitmap, and
                    // the user is asked to mark a cut-out. A null result means creating the
                    // directories or saving the file failed, and nothing further happens. A single
                    // sticker means the image was saved.
                    ArrayList<Sticker> stickers = new ArrayList<>();
                    Bitmap finalBitmap = cutOutView.getFinalBitmap();
                    if (finalBitmap != null) {
                        if (!FileUtils.ensureDirectories(getApplicationContext())) {
                            return null;
                        }
                        String filePath = FileUtils.saveBitmap(RefineActivity.this, finalBitmap);
                        if(filePath == null) {
                            return null;
                        }
                        AnimatedSticker.AnimatedStickerBuilder builder = new AnimatedSticker.AnimatedStickerBuilder();
                        builder.setImageUri(Uri.fromFile(new File(filePath)));
                        builder.setColor(getResources().getColor(R.color.default_pink));
                        stickers.add(builder.build());
                    }
                    return stickers;
                }
            }).continueWithTask(new Continuation<ArrayList<Sticker>, Task<Bitmap>>() {
                @Override
                public Task<Bitmap> then(Task<ArrayList<Sticker>> task) throws Exception {
                    // The button and dialog are reset before the result is checked, so every
                    // outcome leaves the screen usable.
                    view.setEnabled(true);
                    progressDialog.dismiss();
                    ArrayList<Sticker> stickers = task.getResult();
                    if (stickers != null) {
                        if (stickers.size() == 0) {
                            Toaster.showResource(R.string.toast_mark_cutout, Toast.LENGTH_SHORT);
                        } else {
                            Intent intent = new Intent(RefineActivity.this, GifMakerActivity.class);
                            intent.putParcelableArrayListExtra("stickers", stickers);
                            startActivity(intent);

                            EventLogger.finishCutoutRefine(RefineActivity.this.lastMaskValue, RefineActivity.this.lastMaskValue);
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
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

        EventLogger.closeCutoutRefine();
    }
}
