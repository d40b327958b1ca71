/*
 * Fakes GLES20 calls for Robolectric so GL setup code runs without a GPU, always reporting success
 * and fixed limits.
 */
package stubs.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the GPU behind GLES20: names for textures, buffers, framebuffers, shaders and
 * programs; shaders compile, programs link, framebuffers are complete; the limits are those of a
 * 4096-pixel renderer. Calls not listed here do nothing, so pixels read back are zero.
 */
@Implements(GLES20.class)
public class ShadowRendererGLES20 {
    public static final int MAX_SIZE = 4096;
    private static final AtomicInteger names = new AtomicInteger();

    private static void generate(int n, int[] out, int offset) {
        for (int i = 0; i < n; i++) {
            // One counter serves every object kind, so a texture never shares a name with a
            // buffer, unlike real GL.
            out[offset + i] = names.incrementAndGet();
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        generate(n, textures, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        generate(n, buffers, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        generate(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        generate(n, renderbuffers, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return names.incrementAndGet();
    }

    @Implementation
    protected static int glCreateProgram() {
        return names.incrementAndGet();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Every other query, such as GL_SHADER_TYPE, gives GL_TRUE here, unlike real GL.
        params[offset] = pname == GLES20.GL_INFO_LOG_LENGTH ? 0 : GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_INFO_LOG_LENGTH ? 0 : GLES20.GL_TRUE;
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        switch (pname) {
            case GLES20.GL_MAX_TEXTURE_SIZE:
            case GLES20.GL_MAX_RENDERBUFFER_SIZE:
                params[offset] = MAX_SIZE;
                break;
            case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
            case GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS:
                params[offset] = 16;
                break;
            case GLES20.GL_MAX_VERTEX_ATTRIBS:
                params[offset] = 16;
                break;
            default:
                params[offset] = 0;
        }
    }
}
