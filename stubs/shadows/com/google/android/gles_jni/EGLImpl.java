/*
 * Answers every EGL10 call with success, sharing one display and one config, numbering new context
 * and surface handles, and keeping each thread's current context and surfaces.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL (EGL10 as EGLContext.getEGL() returns it): one display and one
 * RGBA8888 config for ES 2/3, contexts and surfaces as handles, the current context kept per
 * thread as EGL does. Nothing is drawn. It sits on the test class path ahead of android-all,
 * because the javax.microedition.khronos classes load outside Robolectric's sandbox and can't be
 * shadowed.
 */
public class EGLImpl implements EGL10 {
    private static final AtomicLong handles = new AtomicLong(1);
    private static final EGLDisplayImpl display = new EGLDisplayImpl(1);
    private static final EGLConfigImpl config = new EGLConfigImpl(1);

    /** Per thread: context, draw surface, read surface. */
    private static final ThreadLocal<Object[]> current = new ThreadLocal<Object[]>() {
        @Override
        protected Object[] initialValue() {
            return new Object[]{EGL_NO_CONTEXT, EGL_NO_SURFACE, EGL_NO_SURFACE};
        }
    };

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        // Ignores the attribute list and always offers the single config, where real EGL filters
        // configs by attribute and may find none.
        return eglGetConfigs(display, configs, configSize, numConfig);
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (configs != null && configSize > 0) {
            configs[0] = config;
        }
        numConfig[0] = 1;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        switch (attribute) {
            case EGL_RED_SIZE:
            case EGL_GREEN_SIZE:
            case EGL_BLUE_SIZE:
            case EGL_ALPHA_SIZE:
                value[0] = 8;
                return true;
            case EGL_BUFFER_SIZE:
                value[0] = 32;
                return true;
            case EGL_RENDERABLE_TYPE:
                value[0] = 0x4 | 0x40; // OpenGL ES 2 and 3
                return true;
            case EGL_SURFACE_TYPE:
                value[0] = EGL_PBUFFER_BIT | EGL_WINDOW_BIT;
                return true;
            case EGL_CONFIG_ID:
                value[0] = 1;
                return true;
            default:
                // An unlisted attribute gives 0 and true here; real EGL returns false with
                // EGL_BAD_ATTRIBUTE.
                value[0] = 0;
                return true;
        }
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return new EGLContextImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        Object[] state = current.get();
        state[0] = context == null ? EGL_NO_CONTEXT : context;
        state[1] = draw == null ? EGL_NO_SURFACE : draw;
        state[2] = read == null ? EGL_NO_SURFACE : read;
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return (EGLContext) current.get()[0];
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return current.get()[0] == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        return (EGLSurface) current.get()[readDraw == EGL_READ ? 2 : 1];
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        // Every query, EGL_WIDTH and EGL_HEIGHT included, gives 0 here, unlike a real surface.
        value[0] = 0;
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    @Override
    public int eglGetError() {
        // Always success here; real EGL reports the last failing call's error.
        return EGL_SUCCESS;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
