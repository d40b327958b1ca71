package garteto.common;

import android.content.Context;

import garteto.util.MediaImageLoader;

/**
 * Gives the MediaStore image loader the context it queries with.
 */
public class ModuleInitializer {
    public static void init(Context context) {
        MediaImageLoader.init(context);
    }
}
