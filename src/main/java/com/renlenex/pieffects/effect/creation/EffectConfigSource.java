/*
 * Lets callers obtain an effect's configuration map by key, given an Android Context.
 */
package com.renlenex.pieffects.effect.creation;

import android.content.Context;

import java.util.Map;

public interface EffectConfigSource {

    Map<String, Object> loadConfig(String key, Context context);
}
