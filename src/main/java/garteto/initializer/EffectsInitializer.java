package garteto.initializer;

import android.content.Context;

import garteto.animation.EffectsRegistrar;

/**
 * Prepares the effects engine for an EffectsContext: the app's animation effects are registered
 * by name, so that createEffect finds their factory and config provider. The registrar's own
 * flag makes this run once per process.
 */
public final class EffectsInitializer {

    public static void initialize(Context context) {
        EffectsRegistrar.register();
    }

    private EffectsInitializer() {
    }
}
