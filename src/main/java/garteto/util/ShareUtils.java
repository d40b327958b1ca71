package garteto.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renlenex.gifsart.model.ImageData;

import java.io.File;

/**
 * Sends a saved GIF to other apps: a share chooser, or a deep link that carries the extras.
 */
public class ShareUtils {

    public static void shareImage(Activity activity, ImageData image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/gif");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image.getPath())));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens uri with ACTION_VIEW, as deep links are opened, with the extras attached. newTask
     * starts the target in its own task.
     */
    public static void openDeepLink(Activity activity, Bundle extras, String uri, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.putExtras(extras);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
}
