package garteto.common;

import android.content.Context;

import garteto.util.DisplayUtils;

/**
 * Gives DisplayUtils the context whose display metrics turn dp into px.
 */
public class ContextInitializer {
    public static void init(Context context) {
        DisplayUtils.init(context);
    }
}
