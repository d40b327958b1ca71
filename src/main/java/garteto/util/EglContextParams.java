package garteto.util;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * What GlExecutor.initContext needs to create its context: the display, a context to share
 * objects with (null for none), the config and the GL ES version.
 */
public class EglContextParams {
    public final EGLDisplay display;
    public final EGLContext sharedContext;
    public final EGLConfig config;
    public final int glVersion;

    public EglContextParams(EGLDisplay display, EGLContext sharedContext, EGLConfig config, int glVersion) {
        this.display = display;
        this.sharedContext = sharedContext;
        this.config = config;
        this.glVersion = glVersion;
    }
}
