/*
 * Creates effect instances for the animation names this module registers. The two fisheye names
 * yield a FishEyeAnimationEffect and the other eleven a generic AnimationEffect. Each effect is
 * initialized from the effect description and then configured with the loaded config.
 * listEffectNames supplies the names that the registrar registers, so it must stay in step with
 * the switch: a registered name without a case throws when the effect is created.
 */
package garteto.effects;

import com.renlenex.pianimation.effects.AnimationEffect;
import com.renlenex.pianimation.effects.FishEyeAnimationEffect;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.effect.creation.EffectFactory2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnimationEffectFactory implements EffectFactory2 {

    @Override
    public Effect createEffect(String name,
                               EffectsContext context,
                               Map<String, Object> effectDto,
                               Map<String, Object> config) {
        switch (name) {
            case "FisheyeCenteredAnimation":
            case "FisheyeEscapingAnimation":
                FishEyeAnimationEffect fishEyeEffect = new FishEyeAnimationEffect(context);
                // The description is applied first, then the config map from the provider.
                fishEyeEffect.initialize(effectDto);
                fishEyeEffect.onConfigure(config);
                return fishEyeEffect;
            case "CreepupAnimation":
            case "CreepdownAnimation":
            case "CreeprightAnimation":
            case "RainAnimation":
            case "SpinAnimation":
            case "StretchDistortion":
            case "FlipDance":
            case "CartoonAnimation":
            case "DriftAnimation":
            case "FlipFlop":
            case "GleamAnimation":
                AnimationEffect animationEffect = new AnimationEffect(context);
                animationEffect.initialize(effectDto);
                animationEffect.onConfigure(config);
                return animationEffect;
            default:
                // Any name outside the switch fails here instead of returning null.
                throw new RuntimeException("Unknown animation " + name);
        }
    }

    /**
     * Array form used by the registrar's loop.
     */
    public String[] getEffectNames() {
        List<String> list = listEffectNames();
        return list.toArray(new String[list.size()]);
    }

    /**
     * Builds a new list on each call, so callers may modify it freely.
     */
    public static List<String> listEffectNames() {
        List<String> names = new ArrayList<>();
        names.add("FisheyeCenteredAnimation");
        names.add("FisheyeEscapingAnimation");
        names.add("RainAnimation");
        names.add("StretchDistortion");
        names.add("CreepdownAnimation");
        names.add("CreeprightAnimation");
        names.add("SpinAnimation");
        names.add("CreepupAnimation");
        names.add("FlipDance");
        names.add("CartoonAnimation");
        names.add("DriftAnimation");
        names.add("FlipFlop");
        names.add("GleamAnimation");
        return names;
    }

}
