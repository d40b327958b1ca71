/*
 * Contract a rendering surface offers to effects: the source texture, effect preparation that
 * returns tasks, a shared frame renderer, an executor for GL work and reusable output textures.
 * GLView implements it.
 */
package com.renlenex.pieffects.renderer;

import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.rendering.FrameRenderer;
import com.renlenex.picore.rendering.GLQuadInstruction;
import com.renlenex.picore.rendering.RenderInstruction;
import com.renlenex.picore.rendering.ShaderInstruction;
import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.pieffects.effect.Effect;

public interface RenderTarget {

    GlTexture getSource();

    /**
     * Receives a shader instruction once it is ready for use.
     */
    public abstract interface RenderCallback {
        public abstract void onInstructionReady(ShaderInstruction instructions);
    }

    Task<Object> prepareEffect(Effect effect);

    Task<Object> prepareEffectWithInstruction(Effect effect, GLQuadInstruction preprocessorInstruction, RenderCallback callback);

    FrameRenderer getInstructionRenderer();

    /**
     * GLView's version returns one texture, reused while width and height stay the same.
     */
    GlTexture obtainTexture(int width, int height);

    RenderInstruction getActiveRenderInstructions();

    ExecutorBase getExecutor();

}
