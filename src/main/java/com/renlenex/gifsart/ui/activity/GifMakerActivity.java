/*
 * Runs the sticker-editing screen: stickers are placed over optional backgrounds in the editor
 * view, tuned for animation type, speed, opacity and blending mode, then exported as a GIF.
 * onCreate wires the views and listeners first, then restores stickers and backgrounds from saved
 * state or the launch intent. Both kinds of component load asynchronously, and their callbacks
 * feed the editor and re-sync the controls. The editor view holds the shared state (current
 * sticker, sticker list, backgrounds) that every control reads and writes. After export, the
 * result goes either to ShareActivity or back to the calling app with a JSON snapshot of the
 * editing state that HookActivity can restore.
 */
package com.renlenex.gifsart.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.gifmaker.AnimatedSticker;
import com.renlenex.gifsart.model.gifmaker.BlendingMode;
import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.GifComponent;
import com.renlenex.gifsart.model.gifmaker.GifSticker;
import com.renlenex.gifsart.model.gifmaker.Sticker;
import com.renlenex.gifsart.stickeranimation.StickerAnimation;
import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory;
import com.renlenex.gifsart.ui.view.BlendingModesScrollView;
import com.renlenex.gifsart.ui.view.GifEditorView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import garteto.adapter.AnimationAdapter;
import garteto.dialog.ProgressDialog;
import garteto.listener.EmptySeekBarListener;
import garteto.util.FileUtils;
import garteto.util.GifExporter;
import garteto.util.ReplyHelper;
import garteto.util.Toaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission prompting comes from the superclass, whose onResume runs before this class resumes
 * the editor components.
 */
public class GifMakerActivity extends PermissionCheckerActivity {

    private GifEditorView gifEditor;
    private RadioGroup editActionsRadioGroup;
    private RecyclerView animationsList;
    private BlendingModesScrollView blendingModesScrollView;
    private SeekBar animationSpeedSeekBar;
    private SeekBar opacitySeekBar;
    private AnimationAdapter animationsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifmaker);
        gifEditor = (GifEditorView) findViewById(R.id.gif_editor);
        editActionsRadioGroup = (RadioGroup) findViewById(R.id.edit_actions_radio_group);
        blendingModesScrollView = (BlendingModesScrollView) findViewById(R.id.blend_scroll_view);
        animationsList = (RecyclerView) findViewById(R.id.animations_list);
        gifEditor.setBackgroundColor(getResources().getColor(R.color.default_background));
        ((CompoundButton) findViewById(R.id.radio_animation_speed)).setChecked(true);

        // Animation types are shown as a single horizontal strip.
        animationsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        animationsAdapter = new AnimationAdapter(this);
        animationsList.setAdapter(animationsAdapter);
        // Choosing an animation hides the next/share button until that animation reports a frame
        // size through onSizeChanged, then shows it again.
        animationsAdapter.setListener(new AnimationAdapter.OnAnimationSelectedListener() {
            @Override
            public void onAnimationSelected(final StickerAnimation animation) {
                final ImageView saveView = (ImageView) findViewById(R.id.btn_next_to_share);
                saveView.setVisibility(View.INVISIBLE);
                animation.addListener(new StickerAnimation.FrameListener() {
                    @Override
                    public void onSizeChanged(int width, int height) {
                        saveView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFramesCleared() {
                    }
                });
                gifEditor.setStickerAnimation(animation);
            }
        });
        // Every value of the factory's AnimationType enum is offered.
        animationsAdapter.setAnimationTypes(StickerAnimationFactory.AnimationType.values());
        // setupSliders must run first: it assigns the seek bars and installs the radio group
        // listener that resetEditActions fires through check(...).
        setupSliders();
        resetEditActions();

        // When the activity is recreated, state comes from the saved bundle. On first launch it
        // comes from the intent extras, which HookActivity fills under the same "stickers" and
        // "background-images" keys.
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        ArrayList<Sticker> restoredStickers = bundle.getParcelableArrayList("stickers");
        ArrayList<GifBackground> restoredBackgrounds = bundle.getParcelableArrayList("background-images");
        if (restoredStickers != null && restoredStickers.size() > 0) {
            // A copy is passed because loadStickers removes each entry from its argument as that
            // sticker's load reports back.
            loadStickers(new ArrayList<>(restoredStickers));
            // Only the first sticker's type is logged.
            EventLogger.openAnimatedSticker(restoredStickers.get(0) instanceof GifSticker ? "gif" : "animated");
        }
        // A null or empty list is valid here and clears the background.
        loadBackgrounds(restoredBackgrounds);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves under the same keys onCreate reads, so recreation follows the restore path.
        outState.putParcelableArrayList("stickers", gifEditor.getStickers());
        outState.putParcelableArrayList("background-images", gifEditor.getBackgrounds());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the background list is taken from the new intent, and a missing list clears the
        // background. setIntent is not called, so getIntent() in export and back handling still
        // returns the launching intent with its reply keys.
        loadBackgrounds(intent.<GifBackground>getParcelableArrayListExtra("background-images"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Editor components pause and resume with the activity.
        gifEditor.pauseComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gifEditor.resumeComponents();
    }

    /**
     * Wires the speed and opacity seek bars, the tab group that switches between the three edit
     * panels, the editor's selection listener and the blending mode picker.
     */
    private void setupSliders() {
        final View animationSpeedContainer = findViewById(R.id.animation_speed_container);
        final View opacityContainer = findViewById(R.id.opacity_container);
        animationSpeedSeekBar = (SeekBar) findViewById(R.id.animation_speed_seekbar);
        opacitySeekBar = (SeekBar) findViewById(R.id.opacity_seekbar);

        int sixteenDp = getResources().getDimensionPixelOffset(R.dimen.space_8dp);
        animationSpeedSeekBar.setPadding(sixteenDp, 0, sixteenDp, 0);
        opacitySeekBar.setPadding(sixteenDp, 0, sixteenDp, 0);

        // Speed progress runs 0 to 100 and goes to the editor unchanged.
        animationSpeedSeekBar.setMax(100);
        final TextView opacityPercent = (TextView) findViewById(R.id.opacity_percent);
        animationSpeedSeekBar.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                gifEditor.setAnimationSpeed(progress);
            }
        });

        // opacity is shifted by 5 so it never reaches 0
        opacitySeekBar.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 0 gives opacity 5 and "5%"; progress 95 gives 100.
                // getOpacityProgress applies the inverse shift.
                gifEditor.setOpacity(progress + 5);
                opacityPercent.setText((progress + 5) + "%");
            }
        });

        // RadioGroup.check ignores an id that is already checked, and the speed button was checked
        // earlier in onCreate. Clearing here makes the later check(...) actually fire the
        // listener, so the speed panel is laid out.
        editActionsRadioGroup.clearCheck();
        editActionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab shows exactly one of the three panels and loads that panel's value from
                // the selected sticker, if there is one.
                switch (checkedId) {
                    case R.id.radio_animation_speed:
                        blendingModesScrollView.setVisibility(View.GONE);
                        opacityContainer.setVisibility(View.GONE);
                        animationSpeedContainer.setVisibility(View.VISIBLE);

                        Sticker s = gifEditor.getCurrentSticker();
                        if (s != null) {
                            animationSpeedSeekBar.setProgress(s.getAnimationSpeed());
                        }
                        break;

                    case R.id.radio_opacity:
                        blendingModesScrollView.setVisibility(View.GONE);
                        opacityContainer.setVisibility(View.VISIBLE);
                        animationSpeedContainer.setVisibility(View.GONE);
                        // With no sticker selected this yields 95, which the opacity listener maps
                        // back to 100%.
                        opacitySeekBar.setProgress(getOpacityProgress());
                        break;

                    case R.id.radio_blending_mode:
                        blendingModesScrollView.setVisibility(View.VISIBLE);
                        opacityContainer.setVisibility(View.GONE);
                        animationSpeedContainer.setVisibility(View.GONE);
                        Sticker current = gifEditor.getCurrentSticker();
                        if (current != null) {
                            blendingModesScrollView.setMode(current.getBlendingMode());
                        }
                        break;
                }
            }
        });
        // Deselection (null) leaves the controls as they were. Animated stickers get the tab bar
        // and the animation strip. GIF stickers show all three panels at once with no tabs and no
        // strip.
        gifEditor.setStickerSelectionChangeListener(new GifEditorView.StickerSelectionListener() {
            @Override
            public void onStickerSelectionChanged(Sticker oldSticker, Sticker newSticker) {
                if (newSticker == null) {
                    return;
                }
                if (newSticker instanceof AnimatedSticker) {
                    editActionsRadioGroup.setVisibility(View.VISIBLE);
                    animationSpeedContainer.setVisibility(View.VISIBLE);
                    opacityContainer.setVisibility(View.GONE);
                    blendingModesScrollView.setVisibility(View.GONE);
                    animationsList.setVisibility(View.VISIBLE);
                    // Without a background this turns the tab bar INVISIBLE again, overriding the
                    // VISIBLE set just above, and resets opacity and blending.
                    resetEditActions();
                    // Highlights the sticker's own animation in the strip.
                    animationsAdapter.setSelectedAnimation(((AnimatedSticker) newSticker).getAnimation());
                } else if (newSticker instanceof GifSticker) {
                    animationSpeedContainer.setVisibility(View.VISIBLE);
                    opacityContainer.setVisibility(View.VISIBLE);
                    blendingModesScrollView.setVisibility(View.VISIBLE);
                    editActionsRadioGroup.setVisibility(View.GONE);
                    animationsList.setVisibility(View.GONE);
                }
                // Both sliders are re-synced to the newly selected sticker whatever its type.
                animationSpeedSeekBar.setProgress(gifEditor.getCurrentSticker().getAnimationSpeed());
                opacitySeekBar.setProgress(getOpacityProgress());
            }
        });

        blendingModesScrollView.setOnItemSelectedListener(new BlendingModesScrollView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlendingMode mode) {
                gifEditor.setBlendingMode(mode);
            }
        });

        gifEditor.setBackgroundColor(getResources().getColor(R.color.default_background));
        // Fires the tab listener so the speed panel starts visible.
        editActionsRadioGroup.check(R.id.radio_animation_speed);
    }

    /**
     * Opacity and blending only apply over a background. With none, opacity is forced to 100, the
     * current sticker's blending mode to NORMAL, the speed tab is selected and the tab bar becomes
     * INVISIBLE, keeping its layout space. With a background, the tabs are shown and no values
     * change.
     */
    private void resetEditActions() {
        boolean hasBackground = gifEditor.hasBackgrounds();
        if (!hasBackground) {
            gifEditor.setOpacity(100);
            Sticker curSticker = gifEditor.getCurrentSticker();
            if (curSticker != null) {
                curSticker.setBlendingMode(BlendingMode.NORMAL);
            }
            editActionsRadioGroup.check(R.id.radio_animation_speed);
        }
        editActionsRadioGroup.setVisibility(hasBackground ? View.VISIBLE : View.INVISIBLE);
    }

    public void clickAddBackground(View button) {
        Intent intent = new Intent(this, BackgroundChooserActivity.class);
        // The chooser receives the current backgrounds; its answer arrives through onNewIntent.
        intent.putParcelableArrayListExtra("background-images", gifEditor.getBackgrounds());
        // A GIF sticker cannot be left without a background, so removal is disabled for it.
        if (gifEditor.getCurrentSticker() instanceof GifSticker) {
            intent.putExtra("can-remove-background", false);
        }
        startActivity(intent);
    }

    /**
     * Inverse of the +5 shift used by the opacity slider. Example: opacity 0.5 gives round(50 - 5)
     * = 45, and a missing selection counts as 1.0, giving 95.
     */
    private int getOpacityProgress() {
        Sticker selected = gifEditor.getCurrentSticker();
        float opacity = (selected == null) ? 1f : selected.getOpacity();
        return Math.round(opacity * 100 - 5);
    }

    /**
     * Loads every sticker asynchronously behind a progress dialog, using the passed list as a
     * countdown of pending loads. The list must be non-empty, as onCreate ensures, because only a
     * load callback dismisses the dialog. The strip stays INVISIBLE until an animated sticker is
     * selected.
     */
    private void loadStickers(final List<Sticker> possiblyRecentlyDeletedItems) {
        animationsList.setVisibility(View.INVISIBLE);
        final Dialog progressDialog = ProgressDialog.createAndShow(this);
        final int size = possiblyRecentlyDeletedItems.size();
        final List<Sticker> failedList = new ArrayList<>(possiblyRecentlyDeletedItems.size());
        // Iterates a copy because the callbacks remove from the original, which may happen while
        // this loop is still running.
        List<Sticker> listCopy = new ArrayList<>(possiblyRecentlyDeletedItems);
        for (final Sticker sticker : listCopy) {
            if (sticker instanceof AnimatedSticker) {
                AnimatedSticker aniSticker = (AnimatedSticker) sticker;
                // Animated stickers without an animation get DANCE before loading.
                if (aniSticker.getAnimation() == null) {
                    aniSticker.setAnimation(this, StickerAnimationFactory.createAnimation(StickerAnimationFactory.AnimationType.DANCE));
                }
            }
            sticker.load(this, new GifComponent.LoadListener<Sticker>() {
                @Override
                public void onLoaded(Sticker sticker) {
                    gifEditor.addSticker(sticker);
                    possiblyRecentlyDeletedItems.remove(sticker);
                    // The last pending load selects its sticker, so a selection is only made when
                    // the final report is a success.
                    if (possiblyRecentlyDeletedItems.isEmpty()) {
                        gifEditor.selectSticker(sticker);
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailed(Sticker sticker) {
                    possiblyRecentlyDeletedItems.remove(sticker);
                    failedList.add(sticker);
                    if (possiblyRecentlyDeletedItems.isEmpty()) {
                        progressDialog.dismiss();
                        // The screen closes only if all loads failed. Example: 3 stickers with 3
                        // failures shows the toast and finishes; 2 failures and 1 success keeps
                        // the screen.
                        if (failedList.size() == size) {
                            Toaster.showResource(R.string.toast_unable_to_load_gif, Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                }
            });
        }
    }

    public void clickBack(View button) {
        onBackPressed();
    }

    public void clickNext(View button) {
        // If no output file can be created, the tap does nothing.
        final File outputFile = FileUtils.newTimestampedFile(this, ".gif");
        if (outputFile != null) {
            final ProgressDialog progressDialog = ProgressDialog.createAndShow(this);
            exportGif(progressDialog, outputFile);
        }
    }

    private void exportGif(final ProgressDialog progressDialog, final File outputFile) {
        // The GIF has the editor view's measured pixel size.
        int w = gifEditor.getMeasuredWidth();
        int h = gifEditor.getMeasuredHeight();
        final List<Sticker> stickers = gifEditor.getStickers();

        GifExporter exporter = new GifExporter(w, h);
        exporter.setBackgrounds(gifEditor.getBackgrounds());
        exporter.setStickers(stickers);
        exporter.exportGif(outputFile.getAbsolutePath(), new GifExporter.ExportListener() {
            @Override
            public void onProgress(int processedFrames, int totalFrames) {
                // The maximum is refreshed on every callback, because the total frame count is
                // only known from the exporter.
                progressDialog.setMax(totalFrames);
                progressDialog.updateProgress(processedFrames);
            }

            @Override
            public void onSuccess(String outputFilePath) {
                progressDialog.dismiss();
                // The presence of reply-to-ok decides between sharing in-app and replying to the
                // caller.
                String replyTo = getIntent().getStringExtra("reply-to-ok");
                Bundle replyExtras = new Bundle();
                replyExtras.putString("file-key", outputFilePath);
                // Output with no background counts as a sticker. The flag and the transparency
                // value are each written under two key spellings.
                boolean isSticker = !gifEditor.hasBackgrounds();
                replyExtras.putBoolean("is-sticker", isSticker);
                replyExtras.putBoolean("extra.is.sticker", isSticker);
                if (!isSticker) {
                    replyExtras.putLong("image-transparency-percent", 0L);
                    replyExtras.putLong("extra.image.transparency.percent", 0L);
                }
                replyExtras.putLongArray("sources", getIntent().getLongArrayExtra("sources"));
                if (replyTo == null) {
                    // share on app's end
                    Intent shareIntent = new Intent(GifMakerActivity.this, ShareActivity.class);
                    // The share screen gets all launch extras plus the output path and the reply
                    // bundle.
                    shareIntent.putExtras(getIntent());
                    shareIntent.putExtra("output-file-path", outputFilePath);
                    shareIntent.putExtra("renlenex-extras", replyExtras);
                    startActivity(shareIntent);
                    EventLogger.applyStickers("recent", stickers);
                } else {
                    // reply to calling app
                    replyExtras.putString("cancel-data", buildStateJson().toString());
                    // cancel-data holds the editor state, and reply-to-cancel targets host
                    // "animate". HookActivity's "animate" branch rebuilds the state from that JSON
                    // when the caller cancels back.
                    replyExtras.putString("reply-to-cancel", "gifsart://animate");
                    ReplyHelper.sendResult(GifMakerActivity.this, replyExtras, replyTo, false);
                    GifMakerActivity.this.finish();
                    EventLogger.logDeepLinkTo("com.renlenex.studio", "success");
                    EventLogger.applyStickers("deeplink", stickers);
                }
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                Toaster.showResource(R.string.toast_something_went_wrong, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Builds the snapshot sent as cancel-data. The key names must match what
     * HookActivity.putStickersFromJson reads. On a JSONException, whatever was put so far is
     * returned.
     */
    private JSONObject buildStateJson() {
        JSONObject jsonObject = new JSONObject();
        List<Sticker> stickers = gifEditor.getStickers();
        List<GifBackground> backgrounds = gifEditor.getBackgrounds();

        JSONArray jsonArray = new JSONArray();
        JSONArray bgArray = new JSONArray();
        for (Sticker sticker : stickers) {
            jsonArray.put(sticker.toJson());
        }
        for (GifBackground background : backgrounds) {
            bgArray.put(background.toJSON());
        }
        try {
            jsonObject.put("background_array", bgArray);
            jsonObject.put("sticker_jsonarray", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Each background loads asynchronously, and each success is handed to the editor and re-syncs
     * the edit controls. Failures are ignored.
     */
    private void loadBackgrounds(ArrayList<GifBackground> restoredBackgrounds) {

        if (restoredBackgrounds == null || restoredBackgrounds.size() == 0) {
            // A null or empty list clears the background and resets the controls to their
            // no-background state.
            gifEditor.setBackground((GifBackground) null);
            resetEditActions();
            return;
        }
        for (GifBackground bg : restoredBackgrounds) {
            bg.load(this, new GifComponent.LoadListener<GifBackground>() {
                @Override
                public void onLoaded(GifBackground gifBackground) {
                    gifEditor.setBackground(gifBackground);
                    resetEditActions();
                }

                @Override
                public void onFailed(GifBackground gifBackground) {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        EventLogger.closeAnimatedSticker();
        //back should go to calling caller's last activity
        String replyToCancel = getIntent().getStringExtra("reply-to-cancel");
        if (replyToCancel == null) {
            super.onBackPressed();
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(replyToCancel));
            startActivity(i);
            finish();
        }
    }
}
