/*
 * Base activity that makes storage write permission, plus any permissions a subclass lists in
 * getRequiredPermissions, a condition of use. While storage is missing, each resume shows a
 * full-screen translucent explainer whose button starts the request; with storage already held,
 * the request still runs once on the first resume for the subclass's extras. When the result still
 * lacks storage, a non-cancelable alert either sends the user to the app settings or asks again,
 * and refusing finishes the activity. Granted and denied lists then go to two overridable hooks.
 * permissionDialog tracks that alert so a resume does not stack the explainer over it.
 */
package com.renlenex.gifsart.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renlenex.gifsart.R;

import java.util.ArrayList;
import java.util.List;

import garteto.util.PermissionUtils;

public abstract class PermissionCheckerActivity extends Activity {

    /**
     * True from onCreate until the first resume that already has storage permission and runs the
     * one-time request.
     */
    private boolean firstResume;
    private Dialog gotItDialog;
    private Dialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the result alert is showing, resume adds nothing on top of it. A fresh explainer
        // dialog is created on each other resume.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            gotItDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            if (!PermissionUtils.hasStoragePermission(this)) {
                gotItDialog.setContentView(R.layout.partial_got_it);
                gotItDialog.findViewById(R.id.got_it_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gotItDialog.dismiss();
                        requestMissingPermissions();
                    }
                });
                gotItDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                gotItDialog.show();
            } else if (firstResume) {
                firstResume = false;
                requestMissingPermissions();
            }
        }
    }

    /**
     * Collects every listed permission not yet granted, adds storage when it is missing, and
     * requests them all in one call. Nothing is requested when the list ends up empty.
     */
    private void requestMissingPermissions() {
        String[] permissions = getRequiredPermissions();
        List<String> perMis= new ArrayList<>();
        if (permissions != null) {
            for(String p: permissions){
                if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED){
                    perMis.add(p);
                }
            }
        }
        if (!PermissionUtils.hasStoragePermission(this)) {
            perMis.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!perMis.isEmpty()) {
            // onRequestPermissionsResult handles only this request code.
            requestPermissions(perMis.toArray(new String[perMis.size()]), 1073741824);
        }
    }

    @Override
    protected void onPause() {
        // The explainer is dismissed on pause and rebuilt on the next resume if storage is still
        // missing.
        if (gotItDialog != null && gotItDialog.isShowing()) {
            gotItDialog.dismiss();
        }

        super.onPause();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (1073741824 == requestCode) {
            if (!PermissionUtils.hasStoragePermission(this)) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                // When the system will no longer show a rationale, e.g. after the user chose not
                // to be asked again, only the app settings screen can grant the permission.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    alertDialogBuilder.setTitle(R.string.title_splash_permission_dialog);
                    alertDialogBuilder.setMessage(R.string.msg_splash_open_settings);
                    alertDialogBuilder.setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Clearing the reference lets the explainer appear again when the user
                            // returns from settings.
                            permissionDialog = null;
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The settings screen opens in its own task and is kept out of history
                            // and recents.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            permissionDialog = null;
                            finish();
                        }
                    });
                } else {
                    alertDialogBuilder.setMessage(R.string.msg_app_wont_work_without_permission);
                    alertDialogBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Asks again with the same code, so the answer comes back into this
                            // method.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1073741824);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            permissionDialog = null;
                            finish();
                        }
                    });
                }
                alertDialogBuilder.setCancelable(false);
                // Keeping the reference lets onResume see that the alert is showing.
                permissionDialog = alertDialogBuilder.show();
            }
            // Results are split whether or not the alert was shown. Statuses other than granted or
            // denied are dropped.
            List<String> accepted = new ArrayList<>();
            List<String> notAccepted = new ArrayList<>();
            // An empty result array, as from an interrupted request, produces no callbacks.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        accepted.add(permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        notAccepted.add(permissions[i]);
                    }
                }
            }
            // The granted hook runs before the denied hook.
            if (!accepted.isEmpty()) {
                onPermissionsGranted(accepted);
            }
            if (!notAccepted.isEmpty()) {
                onPermissionsDenied(notAccepted);
            }
        }
    }

    /**
     * Empty by default; HookActivity overrides it to start routing once storage is granted.
     */
    public void onPermissionsGranted(List<String> grantedPermissions) {

    }

    /**
     * Empty by default.
     */
    public void onPermissionsDenied(List<String> deniedPermissions) {

    }

    /**
     * template method
     * The runtime permissions of activities that extend this class will be handled in onPermissionsGranted
     * and onPermissionsDenied callbacks.
     *
     * @return list of permission names as defined in android.permission.*
     * or null if you don't need any.
     */

    public String[] getRequiredPermissions() {
        return null;
    }
}
