package com.renlenex.pieffects.cache;

import com.renlenex.picore.memory.CacheHash;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;

/**
 * Internal class responsible for generating {@link CacheHash} for {@link Parameter} maps.
 *
 * @see EffectMemoryNodes#createParameterNode(Map)
 * @see CacheHash
 * @see Parameter
 *
 */
public final class ParameterKeys {

    /**
     * Generates a hash for parameters, or null if there are no parameters.
     */
    public static CacheHash buildKey(final Map<String, Parameter<?>> parameters) {
        // A null map yields a null key; an empty map gets a fixed key, so it stays distinct from
        // null.
        CacheHash result = null;
        if (parameters != null) {
            if (parameters.size() == 0) {
                result = CacheHash.fromString("{Empty:Parameter}");
            } else {
                StringBuilder builder = new StringBuilder("[");

                String name;
                Parameter<?> parameter;
                for (final Map.Entry<String, Parameter<?>> entry : parameters.entrySet()) {
                    name = entry.getKey();
                    parameter = entry.getValue();
                    // Each value's toString() becomes part of the key, so a null parameter or null
                    // value throws here, and values that print alike share a key.
                    builder.append(name).append(":").append(parameter.getValue().toString()).append("|");
                }

                // Turns the last "|" into the closing bracket; a non-empty map has always appended
                // one. Example: a=1, b=2 gives "[a:1|b:2]", in the map's iteration order.
                builder.replace(builder.length() - 1, builder.length(), "]");
                result = CacheHash.fromString(builder.toString());
            }
        }
        return result;
    }
}
