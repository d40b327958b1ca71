package garteto.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * Sends the result back to the calling app through the reply deep link it passed in.
 */
public class ReplyHelper {

    public static void sendResult(Activity activity, Bundle extras, String replyTo, boolean newTask) {
        ShareUtils.openDeepLink(activity, extras, replyTo, newTask);
    }
}
