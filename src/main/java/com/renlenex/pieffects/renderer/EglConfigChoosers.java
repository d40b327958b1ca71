/*
 * Picks an EGL framebuffer configuration for a GL surface. BaseConfigChooser holds an attribute
 * list terminated by EGL_NONE, optionally extended with an OpenGL ES 2 or 3 renderable-type
 * requirement, and queries EGL twice: once for the match count, then to fetch the matches. A
 * subclass then chooses one candidate; ComponentSizeChooser takes the first whose color sizes
 * match exactly and whose depth and stencil meet the minimums. Every failure is reported as
 * IllegalArgumentException.
 */
package com.renlenex.pieffects.renderer;

import android.opengl.EGL14;
import android.opengl.EGLExt;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChoosers {

    /**
     * Returns the chosen config for the given display, or throws when none can be chosen.
     */
    public static interface EglConfigChooser {
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    public static abstract class BaseConfigChooser implements EglConfigChooser {

        protected int[] configSpec;

        public BaseConfigChooser(int[] configSpec, int minGlVersion) {
            this.configSpec = appendRenderableType(configSpec, minGlVersion);
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] numConfig = new int[1];
            // The first call passes a null array only to learn how many configs match.
            if (!egl.eglChooseConfig(display, configSpec, null, 0, numConfig)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }

            int numConfigs = numConfig[0];

            if (numConfigs <= 0) {
                throw new IllegalArgumentException(
                        "No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            // numConfig is overwritten with the number of configs actually returned.
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs,
                    numConfig)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }
            EGLConfig config = selectConfig(egl, display, configs);
            if (config == null) {
                throw new IllegalArgumentException("No config chosen");
            }
            return config;
        }

        private int[] appendRenderableType(int[] oldConfigSpec, int minGlVersion) {
            // Versions other than 2 or 3 leave the list as given, with no renderable-type entry.
            if (minGlVersion != 2 && minGlVersion != 3) {
                return oldConfigSpec;
            }
            int len = oldConfigSpec.length;
            int[] newConfigSpec = new int[len + 2];
            // Copies all but the last entry, which must be the EGL_NONE terminator; a 13-entry
            // list (six pairs plus EGL_NONE) becomes 15 entries, with EGL_RENDERABLE_TYPE at index
            // 12, the version bit at 13 and EGL_NONE at 14.
            System.arraycopy(oldConfigSpec, 0, newConfigSpec, 0, len - 1);
            newConfigSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;

            if (minGlVersion == 2) {
                newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;
            } else {
                newConfigSpec[len] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
            }

            // Terminate the attribute list with EGL_NONE
            newConfigSpec[len + 1] = EGL10.EGL_NONE;
            return newConfigSpec;
        }
        /**
         * Returns null when no candidate is acceptable, which chooseConfig turns into an
         * exception.
         */
        abstract EGLConfig selectConfig(EGL10 egl, EGLDisplay display,
                                        EGLConfig[] configs);
    }

    public static class ComponentSizeChooser extends BaseConfigChooser {
        public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize,
                                    int depthSize, int stencilSize, int glVersion) {
            // eglChooseConfig treats these sizes as lower bounds; selectConfig narrows the result
            // further.
            super(new int[]{EGL10.EGL_RED_SIZE, redSize,
                    EGL10.EGL_GREEN_SIZE, greenSize,
                    EGL10.EGL_BLUE_SIZE, blueSize,
                    EGL10.EGL_ALPHA_SIZE, alphaSize,
                    EGL10.EGL_DEPTH_SIZE, depthSize,
                    EGL10.EGL_STENCIL_SIZE, stencilSize,
                    EGL10.EGL_NONE}, glVersion);
            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.depthSize = depthSize;
            this.stencilSize = stencilSize;
        }


        @Override
        public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            for (EGLConfig config : configs) {
                int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                // Depth and stencil may exceed the request, but red, green, blue and alpha must
                // equal it, so with 8,8,8,8,0,0 a config with a 24-bit depth buffer still
                // qualifies while one with 10-bit red does not.
                if ((d >= depthSize) && (s >= stencilSize)) {
                    int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                        return config;
                    }
                }
            }
            return null;
        }

        private int getConfigAttrib(EGL10 egl, EGLDisplay display,
                                    EGLConfig config, int attribute, int defaultValue) {

            if (egl.eglGetConfigAttrib(display, config, attribute, valueBuffer)) {
                return valueBuffer[0];
            }
            // A failed query reads as 0, which passes the depth and stencil checks only when 0 was
            // requested and never matches a non-zero color size.
            return defaultValue;
        }

        /**
         * One buffer per instance, reused by every getConfigAttrib call on this chooser.
         */
        private int[] valueBuffer = new int[1];

        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;

    }
}
