package garteto.common;

import android.content.Context;

import garteto.util.Toaster;

/**
 * Gives Toaster the context its toasts are made with.
 */
public class ComponentInitializer {
    public static void init(Context context) {
        Toaster.init(context);
    }
}
