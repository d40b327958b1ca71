package garteto.app;

import android.content.Context;

import garteto.network.NetService;

/**
 * Creates the shared NetService, which CrashReporter posts through before the analytics service
 * has started.
 */
public class ApplicationSetup {
    public static void init(Context context) {
        NetService.initialize(context);
    }
}
