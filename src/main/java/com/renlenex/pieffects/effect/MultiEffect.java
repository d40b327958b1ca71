/*
 * Names the two slots for extra effects: before and after the main effect.
 */
package com.renlenex.pieffects.effect;

public interface MultiEffect {
    enum ProcessType {
        PreProcess,
        PostProcess
    }
}
