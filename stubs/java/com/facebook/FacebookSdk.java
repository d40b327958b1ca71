package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK (an ad/analytics service that can't run here): only the member the
 * app calls; it logs the initialisation.
 */
public final class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
        Log.i("FacebookSdk", "sdkInitialize " + applicationContext.getPackageName());
    }
}
