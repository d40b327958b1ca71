package garteto.initializer;

import android.content.Context;

import garteto.animation.EffectsRegistrar;

/**
 * Prepares the effects engine for an EffectsContext: the app's animation effects are registered
 * by name, so that createEffect finds their factory and config provider. Runs once per process.
 */
public final class EffectsInitializer {

    private static boolean initialized = false;

    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        EffectsRegistrar.register();
        initialized = true;
    }

    private EffectsInitializer() {
    }
}
