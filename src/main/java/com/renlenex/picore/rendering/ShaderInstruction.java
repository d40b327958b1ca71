/*
 * Builds and removes a GLES2 program from vertex and fragment sources supplied by subclasses. load
 * records the current EGL context and calls createProgram, which prefixes both sources with
 * #define lines from getDefines, compiles and attaches them, lets the subclass act on the unlinked
 * program, then links and checks the status. load calls onCreate and sets initialized only if that
 * succeeds. On disposal, unload is queued on the task queue when one is live.
 */
package com.renlenex.picore.rendering;

import android.opengl.GLES20;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.picore.temp.IntPoint;
import com.renlenex.picore.temp.Logger;
import com.renlenex.picore.temp.ShaderCompiler;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import garteto.matrix.MatrixTransform;

/**
 * This class represent concept of shader that has its vertex and fragment sources and its specific
 * setups
 */
public abstract class ShaderInstruction extends RenderInstruction {

    /**
     * Each subclass decides which texture slot this input feeds.
     */
    public abstract void setInput(GlTexture input);

    /**
     * Holds the string form of the EGL context the program was built in. updateContext compares it
     * with the current context to notice a change.
     */
    protected String contextId;
    protected Map<String, String> defines = new HashMap<>();
    protected ExecutorBase taskQueue;

    /**
     * A value of -1 means no program, and deleteProgram resets it to that.
     */
    protected int program = -1;

    public ShaderInstruction(ExecutorBase taskQueue) {
        projectionMatrix = new MatrixTransform().reset();

        this.taskQueue = taskQueue;
    }

    /**
     * Returns true and stores the new id when none was recorded or the current context's string
     * differs. load ignores the result.
     */
    protected boolean updateContext() {
        if (contextId == null) {
            contextId = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().toString();
            return true;
        } else if (!contextId.equals(((EGL10) EGLContext.getEGL()).eglGetCurrentContext().toString())) {
            contextId = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().toString();
            return true;
        }

        return false;
    }

    private String prefixSource(String code, String ext, String defs) {
        return defs + code;
    }

    protected void deleteProgram() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }

    protected void releaseResources() {

    }

    /**
     * Called after both shaders are attached and before linking, so state that must be set before
     * the link can be set here.
     */
    protected void onProgramCreated(int program) {

    }

    /**
     * Returns our fragment shader (defines on compile).
     *
     * @return our fragment shader (defines on compile).
     */
    protected abstract String getFragmentSource();

    /**
     * Returns our vertex shader (defines on compile).
     *
     * @return our vertex shader (defines on compile).
     */
    protected abstract String getVertexSource();

    /**
     * Returns the size of this instruction, or null if it is not known.
     *
     * @return the size of this instruction, or null if it is not known.
     */
    public abstract IntPoint getFramebufferSize();

    protected abstract void onCreate();

    /**
     * Returns the local definitions associated with this program.
     *
     * @return the local definitions associated with this program.
     */
    public Map<String, String> getDefines() {
        return defines;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * If createProgram fails, initialized stays false, so UniformInstruction.setUniform retries
     * load on its next call.
     */
    public void load() {
        updateContext();

        if (createProgram()) {
            onCreate();
            initialized = true;

            Logger.logWarning("instruciton load");
        }
    }

    /**
     * Creates our program (with definitions).
     */
    public boolean createProgram() {
        Logger.logWarning("Shader create program");


        Map<String, String> defs = getDefines();

        defs.keySet();

        // Starts with an ANDROID define and then adds one "#define KEY VALUE" line per entry. For
        // example, BLEND_MODE mapped to "5\n" gives "#define BLEND_MODE 5" followed by a blank
        // line. The same block prefixes both shaders.
        String defString = "";
        defString += "#define ANDROID 1" + "\n";
        for (String key : defs.keySet()) {
            String value = defs.get(key);

            defString += "#define ";

            defString += key;
            defString += " ";
            defString += value;
            defString += "\n";
        }

        String vertexSource = getVertexSource();
        String fragmentSource = getFragmentSource();

        vertexSource = prefixSource(vertexSource, null, defString);
        fragmentSource = prefixSource(fragmentSource, null, defString);

        final int vertexShader = ShaderCompiler.compileVertexShader(vertexSource);
        final int fragmentShader = ShaderCompiler.compileFragmentShader(fragmentSource);

        program = GLES20.glCreateProgram();

        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glAttachShader(program, vertexShader);

        onProgramCreated(program);

        GLES20.glLinkProgram(program);

        final int[] linkStatus = {-1};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // On link failure the info log is logged and the program and both shaders are deleted
        // before returning false. On success only the shaders are deleted, which GL defers until
        // they are no longer attached to the program.
        if (linkStatus[0] == GLES20.GL_FALSE) {
            final int[] logLength = new int[]{0};
            GLES20.glGetProgramiv(program, GLES20.GL_INFO_LOG_LENGTH, logLength, 0);

            final String log = GLES20.glGetProgramInfoLog(program);

            Logger.logInfo(log);

            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(fragmentShader);
            GLES20.glDeleteShader(vertexShader);

            return false;
        } else {
            GLES20.glDeleteShader(fragmentShader);
            GLES20.glDeleteShader(vertexShader);

            Logger.logWarning("Create program");
        }

        return true;
    }

    @Override
    protected synchronized boolean canDispose() {
        // With no live queue, only the superclass's check runs and no GL call is made. Otherwise
        // unload is queued to run on the queue's thread. In both cases the object reports itself
        // disposable at once.
        if (taskQueue == null || taskQueue.isDisposed()) {
            super.canDispose();
        } else {
            taskQueue.execute(new Runnable() {
                @Override
                public void run() {
                    unload();
                }
            });
        }

        return true;
    }

    public void unload() {
        // The thread is detected by name. GL objects are deleted only when the current thread's
        // name contains "glthread"; on any other thread only the initialized flag is cleared.
        boolean isInThread = Thread.currentThread().toString().toLowerCase().contains
                ("glthread");

        if (isInitialized() && isInThread) {
            Logger.logWarning("unload started");

            releaseResources();

            deleteProgram();
        }

        initialized = false;

        Logger.logWarning("unload");
    }
}
