/*
 * Gives Robolectric tests a simulated phone. setUp registers two cameras, the flash feature and a
 * MediaStore provider, and drops the image loader's cached instance. addPhoto writes an image file
 * and records it through that provider, so setUp must run first. answer and grantAll decide
 * permissions, and idle alternates real sleeps with main-looper time so that work posted from
 * other threads gets to run.
 */
package com.renlenex.gifsart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.renlenex.gifsart.shadows.MediaStoreProvider;

import garteto.util.MediaImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device the app runs on under Robolectric: a back and a front camera with flash, the
 * MediaStore provider, photos on external storage, and a user who taps Allow.
 */
public class Device {
    public static void setUp() {
        // Camera ids 0 and 1 follow the order of the addCameraInfo calls below, with the back
        // camera first.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A new process starts without the loader's cached images; this JVM keeps them between tests.
        try {
            // The field is static, so set takes null as its target; a missing or renamed field
            // surfaces as a RuntimeException wrapping the reflection error.
            Field instance = MediaImageLoader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a JPEG of one colour to external storage and adds its MediaStore row. */
    public static String addPhoto(String folder, String name, int color, long modified) throws IOException {
        // folder may hold subfolders, such as DCIM/Camera; mkdirs creates any that are missing,
        // and its result is not checked.
        File file = new File(Environment.getExternalStorageDirectory(), folder + File.separator + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // The caller's modified value goes into the row as is; StartApp passes 1 and 2, so its two
        // photos differ in this column.
        row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getAbsolutePath();
    }

    /** The user answers the activity's last permission request; storage covers read and write. */
    public static void answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and add on
        // it would throw.
        List<String> names = new ArrayList<>(Arrays.asList(request.requestedPermissions));
        if (names.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            names.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Sized to the original request, not the widened list, because the callback reports only
        // what was asked. The array starts as zeros, which equal PERMISSION_GRANTED, so on allow
        // every entry reads granted.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // Granted before the callback so the activity sees the permissions if it checks them
            // inside onRequestPermissionsResult.
            shadowOf(activity.getApplication()).grantPermissions(names.toArray(new String[0]));
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper while background work (MediaStore loader, Glide) finishes. */
    public static void idle() {
        // Twenty rounds of 10 ms real sleep and 50 ms of looper time: about 200 ms of wall time
        // and one simulated second.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void grantAll() {
        // Grants all three permissions at once with no request, for callers that skip the
        // permission flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
