/*
 * Runs tasks on a GLSurfaceView's render thread through queueEvent. After disposal the view
 * reference is null and later tasks are silently dropped.
 */
package com.renlenex.picore.rendering;

import android.opengl.GLSurfaceView;

import com.renlenex.picore.temp.ExecutorBase;

public class SurfaceViewExecutor extends ExecutorBase {

    private volatile GLSurfaceView surfaceView;

    public SurfaceViewExecutor(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    @Override
    public void execute(Runnable runnable) {
        // The field is read into a local once, so a concurrent dispose cannot null it between the
        // check and the call.
        GLSurfaceView view = surfaceView;
        if (view != null) {
            view.queueEvent(runnable);
        }
    }

    @Override
    protected synchronized boolean canDispose() {
        surfaceView = null;
        return true;
    }
}
