package garteto.common;

import android.app.Application;

import garteto.util.BitmapLoader;

/**
 * Gives BitmapLoader the Application it loads assets through.
 */
public class AppInitializer {
    public static void init(Application application) {
        BitmapLoader.init(application);
    }
}
