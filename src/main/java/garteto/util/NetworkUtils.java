/*
 * Reports whether the active network is both available and connected, and returns false for a null
 * context, a missing ConnectivityManager or no active network.
 */
package garteto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                available = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
            }
        }
        return available;
    }
}
