/*
 * Shows a preview of the generated GIF and handles saving and sharing it. The output path arrives
 * as an intent extra and is kept across recreation through onSaveInstanceState. The preview loads
 * only while storage permission is held, and the screen closes if that permission is refused.
 * saveToGallery moves or copies the file into the gifs directory and points outputFilePath at the
 * new location. Both share buttons call it before handing the returned path to ShareUtils.
 */
package com.renlenex.gifsart.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renlenex.gifsart.R;
import com.renlenex.gifsart.analytics.EventLogger;
import com.renlenex.gifsart.model.ImageData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import garteto.drawee.ControllerBuilder;
import garteto.drawee.ControllerBuilders;
import garteto.util.FileUtils;
import garteto.util.PermissionUtils;
import garteto.util.ShareUtils;
import garteto.util.StoragePaths;
import garteto.util.Toaster;

public class ShareActivity extends PermissionCheckerActivity {
    private SimpleDraweeView previewView;
    private View doneButton;
    private String outputFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().getParcelableArrayListExtra("stickers");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        doneButton = findViewById(R.id.btn_done);
        previewView = (SimpleDraweeView) findViewById(R.id.share_screen_preview);

        // Saved state takes priority because saveToGallery may have changed outputFilePath since
        // the intent was delivered.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        outputFilePath = extras.getString("output-file-path");
        EventLogger.openShare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(PermissionUtils.hasStoragePermission(this)) {
            loadPreview();
        }
    }

    @Override
    public void onPermissionsGranted(List<String> permissions) {
        // If write storage permission is not among the granted permissions, the preview cannot be
        // read, so the screen is closed.
        if(permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadPreview();
        } else {
            finish();
        }
    }

    private void loadPreview() {
        if(PermissionUtils.hasStoragePermission(this)) {
            com.facebook.drawee.controller.AbstractDraweeController controller = ((ControllerBuilder) ControllerBuilders.newBuilder()
                    .setUri(Uri.fromFile(new File(outputFilePath)))
                    .setAutoPlayAnimations(true))
                    .build();
            previewView.setController(controller);
        }
    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventLogger.closeShare();
    }

    public void clickDone(View view) {
        FileUtils.clearTempFiles(this);
        Intent intent = new Intent(this, PhotoChooserActivity.class);
        // clear back stack
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        EventLogger.finishShare();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("output-file-path", outputFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the gallery path on success or when the file is already saved, the old path if both
     * the move and the copy fail, and null without permission. A null view means a share button
     * made the call; in that case the "already saved" toast and the "gif" share event are skipped.
     */
    public String saveToGallery(View view) {
        if(!PermissionUtils.hasStoragePermission(this)) {
            return null;
        }
        FileUtils.ensureDirectories(getApplicationContext());

        File currentFile = new File(outputFilePath);
        String shortName = outputFilePath.substring(outputFilePath.lastIndexOf(File.separator));
        // Only the digits of the file name are kept. For example, "/out_1234.tmp" becomes
        // "1234.gif". After a successful save, outputFilePath points at that file, so a second
        // call finds it already there and returns the same path.
        String fileName = shortName.replaceAll("\\D", "");
        fileName = fileName + ".gif";
        File newFile = new File(StoragePaths.gifsDir + File.separator + fileName);

        if(newFile.exists()){
            if (view != null) {
                Toaster.showResource(R.string.toast_already_saved, Toast.LENGTH_SHORT);
            }
        } else if(currentFile.renameTo(newFile) || copyFile(currentFile, newFile)) {
            Toaster.showResource(R.string.toast_saved_to_gallery, Toast.LENGTH_SHORT);
        } else {
            return outputFilePath;
        }

        if(view != null) {
            EventLogger.shareTo("gif");
        }

        doneButton.setEnabled(true);

        FileUtils.scanMediaFile(this, newFile);
        outputFilePath = newFile.getAbsolutePath();
        return newFile.getAbsolutePath();
    }

    /**
     * Returns true only if every read, write and the closing of the output succeed. A failed close
     * of the output also counts as a failure, since buffered data may not have been written. On
     * failure the partial destination file is deleted.
     */
    private static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            ok = true;
        } catch (IOException e) {
            ok = false;
        } finally {
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException e) { ok = false; }
        }
        if (!ok) {
            dst.delete();
        }
        return ok;
    }

    public void clickShareToOther(View view) {
        String path = saveToGallery(null);
        ImageData data = new ImageData();
        data.setPath(path);
        ShareUtils.shareImage(this, data);
        EventLogger.shareTo("more");
    }

    public void clickShareToRenlenex(View view) {
        String path = saveToGallery(null);
        // The bundle built by SplashActivity from the incoming request is passed back with the
        // saved file's path under "file-key".
        Bundle extras = getIntent().getBundleExtra("renlenex-extras");
        extras.putString("file-key", path);
        ShareUtils.openDeepLink(this, extras, "renlenex://share", true);
        EventLogger.shareTo("renlenex");
        FileUtils.clearTempFiles(this);
    }
}
