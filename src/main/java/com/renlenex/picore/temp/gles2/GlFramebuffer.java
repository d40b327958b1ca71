/*
 * Owns one GLES 2.0 framebuffer object, generated lazily and generated again whenever the current
 * EGL context changes. bind makes sure an id exists and then binds it, and attachTexture binds and
 * attaches a texture as color attachment 0. On reference-counted disposal, deletion is queued on
 * the executor.
 */
package com.renlenex.picore.temp.gles2;

import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.glBindFramebuffer;
import static android.opengl.GLES20.glDeleteFramebuffers;
import static android.opengl.GLES20.glFramebufferTexture2D;
import static android.opengl.GLES20.glGenFramebuffers;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.memory.RCObject;
import com.renlenex.picore.temp.ExecutorBase;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class GlFramebuffer extends RCObject {
    /**
     * -1 means no framebuffer has been generated yet, and ensureFramebuffer checks for it.
     */
    private int framebufferId = -1;
    private ExecutorBase executor;

    /**
     * String form of the EGL context in which framebufferId was generated. It is compared with the
     * current context's string to detect a switch.
     */
    private String contextKey;

    public GlFramebuffer(ExecutorBase executor) {
        this.executor = executor;
    }

    public void bind() {
        ensureFramebuffer();
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
    }

    public void attachTexture(final GlTexture texture) {
        bind();
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture.textureId, 0);
    }

    public void unbind() {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    // A new framebuffer is generated whenever the current EGL context differs from the one last seen.
    public void ensureFramebuffer() {
        boolean recreate = false;

        // On first use, record the current context and force generation.
        if (contextKey == null) {
            recreate = true;

            contextKey = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().toString();
        } else if (!contextKey.equals(((EGL10) EGLContext.getEGL()).eglGetCurrentContext().toString())) {

            recreate = true;

            contextKey = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().toString();
        }

        // When regenerating, the previous id is overwritten without being deleted.
        if (framebufferId == -1 || recreate) {
            int[] framebuffers = new int[1];
            glGenFramebuffers(1, framebuffers, 0);
            framebufferId = framebuffers[0];
        }
    }

    @Override
    protected synchronized boolean canDispose() {
        if (executor != null) {
            if (!executor.isDisposed()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        int[] framebuffers = new int[1];
                        // framebufferId is read when the task runs, not when it is queued.
                        framebuffers[0] = framebufferId;
                        glDeleteFramebuffers(1, framebuffers, 0);
                    }
                });
            }
        }

        return true;
    }
}
