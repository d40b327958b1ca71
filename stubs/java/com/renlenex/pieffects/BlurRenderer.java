package com.renlenex.pieffects;

import android.renderscript.RenderScript;

/**
 * STAND-IN for the effects engine's RenderScript script holder (its kernel sources are not part of
 * this project). Effects call its kernels only on their RenderScript branch, which runs only when
 * an EffectsContext holds one; the app passes null. It holds a RenderScript context and answers
 * the called members; each kernel leaves its output as the caller prepared it.
 */
public class BlurRenderer {

    private RenderScript renderScript;

    public BlurRenderer(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public RenderScript getRenderScript() {
        return renderScript;
    }

    public void release() {
        renderScript = null;
    }
}
