/*
 * Loads an effect's configuration by parsing the JSON asset named after the effect under
 * effects_json/ into a string-keyed map. Each parsed map is cached by effect name, so later
 * lookups for that effect reuse it without reading the asset again.
 */
package garteto.effects;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.pieffects.effect.creation.EffectConfigSource;
import garteto.util.AssetReader;

import java.util.HashMap;
import java.util.Map;

public class AnimationConfigProvider implements EffectConfigSource {

    private final Map<String, Map<String, Object>> configCache = new HashMap<>();

    @Override
    public Map<String, Object> loadConfig(String effectName, Context context) {
        if (!configCache.containsKey(effectName)) {
            Gson gson = new Gson();
            String content = AssetReader.readAsset(context, "effects_json/" + effectName);
            Map<String, Object> config = gson.fromJson(content, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            configCache.put(effectName, config);
        }
        return configCache.get(effectName);
    }

}
