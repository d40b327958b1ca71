/*
 * Deep-link entry screen that turns an incoming URI plus extras into a launch of the right editing
 * screen and then finishes. It acts only once storage permission is held: on each resume if
 * already granted, or from the superclass's grant callback. The URI host picks the target;
 * "add_background" and "animate" get either one new sticker built from file-key or the full
 * sticker and background state parsed from cancel-data. Anything else, or a request with neither
 * file-key nor cancel-data, opens the photo chooser. Only the reply keys and sources travel on to
 * the target screen.
 */
package com.renlenex.gifsart.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.gifmaker.AnimatedSticker;
import com.renlenex.gifsart.model.gifmaker.GifBackground;
import com.renlenex.gifsart.model.gifmaker.GifSticker;
import com.renlenex.gifsart.model.gifmaker.Sticker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import garteto.util.PermissionUtils;
import garteto.util.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HookActivity extends PermissionCheckerActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission nothing happens here; the superclass prompts, and
        // onPermissionsGranted calls handleIntent instead.
        if (PermissionUtils.hasStoragePermission(this)) {
            handleIntent();
        }
    }

    protected void handleIntent() {
        final Uri data = getIntent().getData();
        // A launch without a data URI finishes without opening anything.
        if (data == null) {
            finish();
        } else {
            // Any existing marker file in the data directory is deleted before routing.
            File f = new File(StoragePaths.dataDir, ".data_from_renlenex");
            if (f.exists()) {
                f.delete();
            }
            Bundle extras = getIntent().getExtras();
            openTargetActivity(data.getHost(), extras != null ? extras : new Bundle());
        }
    }

    protected void openTargetActivity(String action, Bundle extras) {
        long[] sources = extras.getLongArray("sources");
        String contentType = extras.getString("content-type");
        String replyToOk = extras.getString("reply-to-ok");
        String replyToCancel = extras.getString("reply-to-cancel");
        String fileKey = extras.getString("file-key");
        String cancelData = extras.getString("cancel-data");
        // Only reply targets and sources are forwarded; content-type, file-key and cancel-data are
        // consumed here.
        Bundle renlenexExtras = new Bundle();
        renlenexExtras.putString("reply-to-ok", replyToOk);
        renlenexExtras.putString("reply-to-cancel", replyToCancel);
        renlenexExtras.putLongArray("sources", sources);
        Class actiCls;
        EventLogger.logDeepLinkFrom(extras.getString("source-app-package"), "success");
        // Without an action, or without a file or cancel data to open, the photo chooser opens.
        if (action == null || (fileKey == null && cancelData == null)) {
            action = "";
        }
        switch (action) {

            case "add_background": {
                // The restore path launches the same screen as the single-sticker path below.
                if (cancelData != null) { // restore the editing state sent back on cancel
                    putStickersFromJson(renlenexExtras, cancelData);
                    actiCls = BackgroundChooserActivity.class;
                    break;
                }
                Sticker.StickerBuilder builder;
                ArrayList<Sticker> stickers = new ArrayList<>(1);
                // file-key is non-null here: a request with neither key went to the default
                // branch, and the cancel-data case broke out above. A content type ending in "gif"
                // (e.g. "image/gif") builds a GIF sticker; anything else, including null, builds
                // an animated one.
                if (contentType != null && contentType.endsWith("gif")) {
                    GifSticker.GifStickerBuilder gifBuilder = new GifSticker.GifStickerBuilder();
                    builder = gifBuilder;
                    gifBuilder.setImageUri(Uri.parse(fileKey));
                } else {
                    AnimatedSticker.AnimatedStickerBuilder animatedBuilder = new AnimatedSticker.AnimatedStickerBuilder();
                    builder = animatedBuilder;
                    animatedBuilder.setImageUri(Uri.parse(fileKey));
                }
                // New stickers start with the default pink colour.
                builder.setColor(getResources().getColor(R.color.default_pink));
                stickers.add(builder.build());
                renlenexExtras.putParcelableArrayList("stickers", stickers);
                actiCls = BackgroundChooserActivity.class;
                break;
            }

            case "animate": {
                if (cancelData != null) { // restore the editing state sent back on cancel
                    putStickersFromJson(renlenexExtras, cancelData);
                    actiCls = GifMakerActivity.class;
                    break;
                }

                Sticker.StickerBuilder builder;
                // Same sticker construction as in "add_background", but the editor is opened
                // directly.
                if (contentType != null && contentType.endsWith("gif")) {
                    GifSticker.GifStickerBuilder gifBuilder = new GifSticker.GifStickerBuilder();
                    builder = gifBuilder;
                    gifBuilder.setImageUri(Uri.parse(fileKey));
                } else {
                    AnimatedSticker.AnimatedStickerBuilder animatedBuilder = new AnimatedSticker.AnimatedStickerBuilder();
                    builder = animatedBuilder;
                    animatedBuilder.setImageUri(Uri.parse(fileKey));
                }
                ArrayList<Sticker> stickers = new ArrayList<>(1);
                builder.setColor(getResources().getColor(R.color.default_pink));
                stickers.add(builder.build());
                renlenexExtras.putParcelableArrayList("stickers", stickers);
                actiCls = GifMakerActivity.class;
                break;
            }

            default:
                // Unknown actions and requests with nothing to open land on the photo chooser.
                actiCls = PhotoChooserActivity.class;
        }
        Intent mainActivityIntent = new Intent(this, actiCls);
        mainActivityIntent.putExtras(renlenexExtras);
        startActivity(mainActivityIntent);
        // Finishing keeps this routing screen out of the back stack.
        finish();
    }

    /**
     * Reads the two arrays GifMakerActivity.buildStateJson writes. Both bundle entries are put
     * only after all parsing succeeds, so on a JSONException neither is set, and GifMakerActivity
     * then starts with no stickers and a cleared background.
     */
    private void putStickersFromJson(Bundle renlenexExtras, String cancelData) {
        try {
            JSONObject jsonObject = new JSONObject(cancelData);
            JSONArray stickersArray = jsonObject.getJSONArray("sticker_jsonarray");
            JSONArray bgArray = jsonObject.getJSONArray("background_array");

            ArrayList<Sticker> reStickers = new ArrayList<>(stickersArray.length());
            for (int i = 0; i < stickersArray.length(); i++) {
                JSONObject stickerJson = stickersArray.getJSONObject(i);
                Sticker item = Sticker.fromJson(stickerJson).build();
                reStickers.add(item);
            }

            ArrayList<GifBackground> reBackgrounds = new ArrayList<>(bgArray.length());
            for (int i = 0; i < bgArray.length(); i++) {
                reBackgrounds.add(GifBackground.fromJSON(bgArray.getJSONObject(i)));
            }
            renlenexExtras.putParcelableArrayList("stickers", reStickers);
            renlenexExtras.putParcelableArrayList("background-images", reBackgrounds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionsGranted(List<String> grantedPermissions) {
        // Only a storage grant triggers routing; other granted permissions are ignored.
        if (grantedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            handleIntent();
        }
    }
}
