/*
 * Shows toasts through an application context stored once by init. Each new toast cancels the
 * previous one, so only the latest stays visible. Calls made before init only log an error and
 * show nothing.
 */
package garteto.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Toaster {

    private static Context appContext;
    private static Toast toast;

    /**
     * A second call is ignored and logged, and the first context is kept.
     */
    public static void init(Context ctx) {
        if (appContext != null) {
            Log.e("Toaster", "init() should be called only once (you better call it in " +
                    "Application's onCreate method)");
        } else {
            appContext = ctx;
        }
    }

    public static void showResource (int resourceId, int duration) {
        if (appContext == null) {
            Log.e("Toaster", "Yinit() method should be called before using this class." +
                    " You better call it in Application's onCreate method");
        } else {
            show(appContext.getString(resourceId), duration);
        }
    }

    public static void show(final String message, int duration) {
        if (appContext == null) {
            Log.e("Toaster", "Yinit() method should be called before using this class." +
                    " You better call it in Application's onCreate method");
        } else {
            // Cancelling the earlier toast stops queued messages from piling up behind each other.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(appContext, message, duration);
            toast.show();
        }
    }
}
