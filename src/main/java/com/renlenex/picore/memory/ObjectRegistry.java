/*
 * Shares one lazily created instance, made under the class lock. MemoryTracker.dumpStatus calls
 * describe, which returns an empty string, and track leaves the registry unchanged.
 */
package com.renlenex.picore.memory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectRegistry {
    private static ObjectRegistry instance;
    final List<WeakReference<Object>> references = new ArrayList<>();
    private Map<String, Integer> counters = new HashMap<>();

    public static synchronized ObjectRegistry getInstance() {
        if (instance == null) {
            instance = new ObjectRegistry();
        }

        return instance;
    }

    public synchronized void track(Object object) {
    }

    public synchronized String describe() {
        return "";
    }
}
