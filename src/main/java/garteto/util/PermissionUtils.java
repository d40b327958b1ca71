package garteto.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * This class contains some utility methods to check user granted permissions
 */
public class PermissionUtils {
    /**
     * This method helps us to figure out, whether the user has given us read access to external storage or not
     *
     * @param context a valid {@code Context} object
     * @return true if user has granted read access to external storage, false otherwise
     */
    public static boolean hasStoragePermission(Context context) {
        // Only checks the current grant. Nothing is requested here.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
               PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether the user has granted the camera permission
     * @return true if the camera permission is granted, false otherwise
     */
    public static boolean hasCameraPermission(Context context) {
        // The same check for the camera. The caller has to request it if this returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
               PackageManager.PERMISSION_GRANTED;
    }
}
