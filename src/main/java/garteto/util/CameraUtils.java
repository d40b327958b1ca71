/*
 * Static helpers for the android.hardware.Camera API. They compute the preview rotation for the
 * current display rotation, choose a continuous focus mode when one is offered, and check for a
 * front camera and for flash support.
 */
package garteto.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Utility functions for working with camera devices
 */
public class CameraUtils {
    public static int getCameraDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns one of the Surface.ROTATION_* constants, which the switch turns into degrees.
        int rotation = windowManager.getDefaultDisplay().getOrientation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the angles are added and then inverted. Example:
            // sensor 270 and display 90 give 360 % 360 = 0, then (360 - 0) % 360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Example for a back camera: sensor 90 and display 270 give (90 - 270 + 360) % 360 =
            // 180. Adding 360 keeps the value from going negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    public static String getFocusMode(List<String> availableFocusModes) {
        String mode;
        // Continuous picture focus is preferred over continuous video.
        if (availableFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (availableFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else {
            // Fixed focus is returned when neither continuous mode is listed, even though it is
            // not checked against the list.
            mode = Camera.Parameters.FOCUS_MODE_FIXED;
        }

        return mode;
    }

    public static boolean hasFrontCamera() {
        boolean result = false;

        int numberOfCameras = Camera.getNumberOfCameras();
        // Stops at the first front-facing camera; a device with no cameras returns false.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean supportsFlashModes(Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();

        // A null list or a single mode both count as no flash-mode support; two or more are
        // needed.
        return !(flashModes == null || flashModes.size() < 2);
    }

    public static boolean hasCameraFlash(Context context) {
        // A device-level feature check, not tied to any one camera id.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
