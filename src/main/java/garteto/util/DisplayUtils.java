/*
 * Converts dp to pixels using the display density of the context stored by init, which must run
 * before dpToPx.
 */
package garteto.util;

import android.content.Context;

public class DisplayUtils {
    private static Context appContext;

    public static void init(Context appContext) {
        DisplayUtils.appContext = appContext;
    }

    public static float dpToPx(float dp) {
        float density = appContext.getResources().getDisplayMetrics().density;
        return dp * density;
    }
}
