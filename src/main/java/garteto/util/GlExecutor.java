/*
 * Confines all EGL work to one single-thread executor: initContext submits context creation and
 * blocks until it finishes, later tasks run on that same thread with the context current, and
 * shutdown queues teardown behind them before refusing new work. The egl, display, context and
 * surface fields are written and read only inside tasks run on that thread. canDispose ties this
 * into ExecutorBase's disposal by shutting down and agreeing to dispose.
 */
package garteto.util;

import com.renlenex.picore.temp.ExecutorBase;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Runs work in order on its own GL thread (named "glthread-N"). initContext makes an EGL context
 * with a 1x1 pbuffer surface current on that thread; shutdown (or disposal) destroys it and ends
 * the thread once the queued work has run.
 */
public class GlExecutor extends ExecutorBase {
    /**
     * The EGL attribute key that asks for a GL ES client version in the context attribute list.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Shared by all instances, so each executor's thread gets its own number, the first being
     * glthread-1.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * Work for the GL thread.
     */
    public abstract static class GlTask implements Runnable {
        /**
         * run is final, so subclasses supply their GL calls through perform alone.
         */
        public abstract void perform();

        @Override
        public final void run() {
            perform();
        }
    }

    private final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "glthread-" + threadCount.incrementAndGet());
        }
    });
    private EGL10 egl;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    @Override
    public void execute(Runnable runnable) {
        // Once shut down, tasks are dropped silently instead of raising
        // RejectedExecutionException.
        if (!thread.isShutdown()) {
            thread.execute(runnable);
        }
    }

    /**
     * Creates the context on the GL thread and waits for it; throws when EGL fails.
     */
    public void initContext(final EglContextParams params) {
        Future<?> created = thread.submit(new Runnable() {
            @Override
            public void run() {
                egl = (EGL10) EGLContext.getEGL();
                display = params.display;
                // The version numbers written into the array are not read afterwards.
                egl.eglInitialize(display, new int[2]);
                context = egl.eglCreateContext(display, params.config,
                        params.sharedContext == null ? EGL10.EGL_NO_CONTEXT : params.sharedContext,
                        new int[]{EGL_CONTEXT_CLIENT_VERSION, params.glVersion, EGL10.EGL_NONE});
                if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                    throw new RuntimeException("eglCreateContext failed: " + egl.eglGetError());
                }
                // eglMakeCurrent needs a surface, and a 1x1 pbuffer supplies one without any
                // window.
                surface = egl.eglCreatePbufferSurface(display, params.config,
                        new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
                if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                    throw new RuntimeException("eglCreatePbufferSurface failed: " + egl.eglGetError());
                }
                if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                    throw new RuntimeException("eglMakeCurrent failed: " + egl.eglGetError());
                }
            }
        });
        try {
            // Blocks the caller until creation ends; a failure inside the task is rethrown here as
            // a RuntimeException wrapping the task's own exception.
            created.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Queued after the pending work: the context is destroyed on the GL thread, then the thread
     * ends.
     */
    public void shutdown() {
        // Goes through execute, so a second shutdown call is dropped instead of queuing the
        // teardown twice.
        execute(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    // Detaches the context from the thread first, so destroying it takes effect at
                    // once rather than when it stops being current.
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    egl.eglDestroySurface(display, surface);
                    egl.eglDestroyContext(display, context);
                    context = null;
                    surface = null;
                }
            }
        });
        // Refuses new work but lets the tasks already queued, teardown included, finish.
        thread.shutdown();
    }

    @Override
    protected synchronized boolean canDispose() {
        // Returning true lets disposal go ahead at once even though teardown runs later on the GL
        // thread.
        shutdown();
        return true;
    }
}
