/*
 * Reads an effect's JSON config from the asset at effects_json/ plus the effect name, parses it
 * with Gson into a map and memoizes it per name. Later calls return the same map instance without
 * reading the asset again.
 */
package com.renlenex.pieffects.effect.creation;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import garteto.util.AssetReader;

public class EffectConfigCache implements EffectConfigSource {
    private final Map<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();

    @Override
    public Map<String, Object> loadConfig(String effectName, Context context) {
        // Checking containsKey rather than the value means a null parse result is cached too and
        // returned on later calls.
        if(!cache.containsKey(effectName)) {
            Gson gson = new Gson();
            Map<String, Object> config = gson.fromJson(AssetReader.readAsset(context, "effects_json/" + effectName), new TypeToken<HashMap<String, Object>>() {}.getType());
            cache.put(effectName, config);
        }
        return cache.get(effectName);
    }
}
