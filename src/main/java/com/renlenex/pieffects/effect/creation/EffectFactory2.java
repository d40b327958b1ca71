package com.renlenex.pieffects.effect.creation;

import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.Effect;

import java.util.Map;

/**
 * Builds effects from a type name, with the config and parameters given as raw maps.
 */
public interface EffectFactory2 {

    /**
     * Creates an {@link Effect} of the given type from its config and parameter map.
     */
    Effect createEffect(String type, EffectsContext effectsContext, Map<String, Object> effectConfig, Map<String, Object> parameterMap);

}
