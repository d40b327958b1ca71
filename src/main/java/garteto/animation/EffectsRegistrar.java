/*
 * Registers every name reported by the animation effect factory with EffectsContext, pairing each
 * with one shared config provider and one shared factory instance. A static flag checked under the
 * class lock turns repeated calls into no-ops.
 */
package garteto.animation;

import com.renlenex.pieffects.EffectsContext;
import garteto.effects.AnimationConfigProvider;
import garteto.effects.AnimationEffectFactory;

public class EffectsRegistrar {

    private static boolean registered = false;

    public static synchronized void register() {
        if (registered) {
            return;
        }
        AnimationEffectFactory factory = new AnimationEffectFactory();
        AnimationConfigProvider provider = new AnimationConfigProvider();
        for (String name : factory.getEffectNames()) {
            EffectsContext.registerParamProvider(name, provider);
            EffectsContext.registerEffectFactory(name, factory);
        }
        registered = true;
    }

}
