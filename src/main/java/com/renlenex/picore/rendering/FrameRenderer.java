/*
 * Draws one shader instruction into a given texture through a framebuffer this object owns. The
 * viewport follows the texture size, the texture is attached and cleared to transparent black, and
 * the instruction is drawn with a temporary vertically flipped projection that is restored
 * afterwards. Disposal releases the framebuffer.
 */
package com.renlenex.picore.rendering;

import android.opengl.GLES20;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.memory.RCObject;
import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.picore.temp.gles2.GlFramebuffer;

import garteto.matrix.MatrixTransform;

public class FrameRenderer extends RCObject {
    private final GlFramebuffer renderer;

    public FrameRenderer(ExecutorBase taskQueue) {
        renderer = new GlFramebuffer(taskQueue);
    }

    public void render(ShaderInstruction instruction, GlTexture texture) {
        // Bind FBO with texture
        GLES20.glViewport(0, 0, texture.getWidth(), texture.getHeight());
        renderer.attachTexture(texture);

        // Clear
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Draw and unbind
        final MatrixTransform oldProjectionMatrix = instruction.projectionMatrix;

        // Scale (1, -1) flips Y for this draw only. The caller's matrix is put back after
        // unbinding, so the instruction's later draws keep their own projection.
        instruction.projectionMatrix = new MatrixTransform()
                .setScale(1, -1);

        instruction.draw(false, null);
        renderer.unbind();

        instruction.projectionMatrix = oldProjectionMatrix;
    }

    @Override
    protected synchronized boolean canDispose() {
        renderer.release();
        return true;
    }
}
