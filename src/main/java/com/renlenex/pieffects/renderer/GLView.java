/*
 * Displays a GL texture through a chosen render instruction and hands out bolts Tasks that finish
 * once a frame with a live source has been processed. The view is its own renderer and draws only
 * on request, so state changes call requestRender. Work from other threads reaches the GL thread
 * through eventQueue, drained at the start of onDrawFrame, or through queueEvent once the context
 * is ready. prepareEffect picks activeInstructions (the plain quad for NoneEffect, the blend
 * instruction otherwise), while onDrawFrame draws the plain quad instead whenever showOriginal or
 * needsRedraw is set. setSourceBuffer must have run before anything but the background color
 * appears.
 */
package com.renlenex.pieffects.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.SurfaceHolder;

import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.FrameRenderer;
import com.renlenex.picore.rendering.GLQuadInstruction;
import com.renlenex.picore.rendering.RenderInstruction;
import com.renlenex.picore.rendering.ShaderInstruction;
import com.renlenex.picore.rendering.SurfaceViewExecutor;
import com.renlenex.picore.temp.Color4;
import com.renlenex.picore.temp.IntPoint;
import com.renlenex.picore.temp.Logger;
import com.renlenex.picore.temp.RunnableQueue;
import com.renlenex.picore.temp.Transform2D;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.effect.NoneEffect;
import garteto.callback.ContextReadyCallback;
import garteto.matrix.MatrixTransform;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that draws the source texture through the active render instruction.
 */
public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer, RenderTarget {

    /**
     * Single-texture instruction used for NoneEffect, showOriginal and redraws.
     */
    private GLQuadInstruction quadInstruction;
    /**
     * Two-input instruction: texture 0 is the source, texture 1 is destTexture.
     */
    private BlendModeInstruction effectInstruction;
    /**
     * Runnables waiting for the next onDrawFrame; always accessed while synchronized on itself.
     */
    private final RunnableQueue eventQueue = new RunnableQueue();
    /**
     * Drained by initCallback when the context becomes ready.
     */
    private final RunnableQueue renderQueue = new RunnableQueue();
    private boolean showOriginal;
    private GlTexture source;
    private GlTexture destTexture;
    /**
     * CPU-side mask data that the GL-thread upload in setMaskBitmap copies into mask.
     */
    private ImageData2 maskBuffer;

    /**
     * Task handed out by prepareEffect; onDrawFrame passes it to trySetResult(null) once a frame has a live
     * source.
     */
    private Task<Object>.TaskCompletionSource pendingResult;
    /**
     * Both matrices are reused objects; buildTransformMatrix overwrites them on every call, so all
     * callers share its result.
     */
    private final MatrixTransform aspectMatrix = new MatrixTransform();
    private final MatrixTransform combinedMatrix = new MatrixTransform();


    /**
     * Creates a new completion source when none exists or the current task is completed;
     * otherwise callers share the current one.
     */
    public Task<Object> getPendingResult() {

        // A completed task, whether resolved or cancelled, is never handed out again.
        if (pendingResult != null && pendingResult.getTask().isCompleted()) {
            pendingResult = null;
        }

        if (pendingResult == null) {
            pendingResult = Task.create();
        }

        return pendingResult.getTask();
    }

    /**
     * Scales the content to keep its aspect ratio inside the view and applies the content transform.
     */
    public MatrixTransform buildTransformMatrix() {
        // Before onSurfaceChanged both sizes are -1, which gives a ratio of 1.
        float viewAspectRatio = viewWidth / (float) viewHeight;
        MatrixTransform aspect = aspectMatrix;


        int s = 1;

        // Example: a 1000x500 view (ratio 2.0) showing square content (ratio 1.0) takes the second
        // branch and scales x by 0.5 with y at 1, so the content fills the height with bars at the
        // sides.
        if (viewAspectRatio < aspectRatio ) {

            aspect.setScale(s, (float) (viewAspectRatio / aspectRatio));
        } else if (viewAspectRatio > aspectRatio) {


            aspect.setScale((float) (aspectRatio / viewAspectRatio), s);
        } else {
            aspect.setScale(s, s);
        }

        float[] newVal = new float[16];

        // multiplyMM computes content times aspect, so vertices are aspect-corrected first and
        // then moved by the content transform.
        Matrix.multiplyMM(newVal, 0, contentTransform.getMatrixValues(), 0,
                aspect.getGlMatrix(), 0);

        return combinedMatrix.setFromArray(newVal);

    }


    /**
     * Guards effect, maskBuffer and mask between setMaskBitmap's calling thread and its queued
     * upload.
     */
    final Object lock = new Object();

    /**
     * The surface callbacks call this only while contextReady is false, so it runs once per ready
     * transition, including after each pause.
     */
    public ContextReadyCallback initCallback = new ContextReadyCallback() {

        @Override
        public void onContextReady() {
            renderQueue.runAll();
        }

    };
    private SurfaceViewExecutor executor;
    private double aspectRatio = 1;
    /**
     * Applied on top of the aspect scaling by buildTransformMatrix.
     */
    private Transform2D contentTransform = Transform2D.create();


    private int viewWidth = -1;
    private int viewHeight = -1;
    private GlTexture mask = null;
    private boolean contextReady = false;
    private Color4 backgroundColor = Color4.DARK_GRAY;
    /**
     * Set by the surface callbacks and setSourceBuffer, cleared only by prepareEffect; while set,
     * onDrawFrame shows the plain source instead of activeInstructions.
     */
    private boolean needsRedraw = false;

    private FrameRenderer instructionRenderer;
    private Effect effect;
    private Effect lastEffect;
    private GLQuadInstruction activeInstructions = null;


    public GLView(Context context) {
        super(context);
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        // RGBA with 8 bits per channel and no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        // Frames are drawn only after requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

    }

    public Transform2D getContentTransform() {
        return contentTransform;
    }

    public void setContentTransform(Transform2D m) {
        // Copies into the existing transform instead of keeping m; the projection is rebuilt at
        // once only when the blend instruction exists.
        contentTransform.set(m);

        if (effectInstruction != null) {
            effectInstruction.projectionMatrix = buildTransformMatrix();
            requestRender();
        }
    }

    @Override
    public Task<Object> prepareEffectWithInstruction(Effect effect, final GLQuadInstruction rootInstruction,
                                                     final RenderCallback callback) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Task<Object> prepareEffect(Effect effect) {

        // Lets the next frame draw activeInstructions instead of the plain source quad.
        needsRedraw = false;


        // Continues anyway; the instructions below are still built through getExecutor.
        if (!contextReady) {
            Logger.logError("Prepare effect called without initialized context");
        }

        // The previous pending result is cancelled and dropped, so this call returns a fresh
        // task.
        if (pendingResult != null) {
            pendingResult.trySetCancelled();
        }

        pendingResult = null;

        this.effect = effect;

        // Instructions are reused unless disposed; the blend instruction is also rebuilt when the
        // effect object differs, by identity, from the previous call's.
        if (quadInstruction == null || quadInstruction.isDisposed()) {
            quadInstruction = new GLQuadInstruction(getExecutor());
        }



        if (effectInstruction == null || effectInstruction.isDisposed()) {
            effectInstruction = new BlendModeInstruction(getExecutor());
        } else if (this.effect != lastEffect) {
            effectInstruction.release2();
            effectInstruction = new BlendModeInstruction(getExecutor());
        }

        // NoneEffect draws only the source; other effects blend the source with destTexture, which
        // stays null until obtainTexture has been called.
        if (this.effect instanceof NoneEffect) {
            quadInstruction.getTexture(0).setInput(getSource());
            quadInstruction.resetTextureColors();
            activeInstructions = quadInstruction;

        } else {
            effectInstruction.getTexture(0).setInput(getSource());
            effectInstruction.getTexture(1).setInput(getDestTexture());

            effectInstruction.resetTextureColors();

            activeInstructions = effectInstruction;
        }

        // Completes on the first onDrawFrame that finds a live source, or is cancelled by onPause
        // or the next prepareEffect.
        Task<Object> result = getPendingResult();

        requestRender();
        Logger.logError("Prepare for effect done");
        Logger.logWarning("Prepare effect end");

        // Recorded after the instruction choice so the next call can detect an effect change.
        lastEffect = this.effect;

        return result;
    }





    @Override
    public RenderInstruction getActiveRenderInstructions() {
        return activeInstructions;
    }


    @Override
    public SurfaceViewExecutor getExecutor() {
        // Recreated lazily whenever the current executor has been released, e.g. after
        // surfaceDestroyed.
        if (executor == null || executor.isDisposed()) {
            executor = new SurfaceViewExecutor(this);
        }
        return executor;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs each time GLSurfaceView creates an EGL context, so the executor and both
        // instructions are rebuilt against it unconditionally.
        executor = new SurfaceViewExecutor(this);
        if (!contextReady) {
            initCallback.onContextReady();
        }
        contextReady = true;
        needsRedraw = true;


        quadInstruction = new GLQuadInstruction(getExecutor());

        effectInstruction = new BlendModeInstruction(getExecutor());
        needsRedraw = true;

    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Adjust the viewport based on geometry changes,
        // such as screen rotation

        GLES20.glViewport(0, 0, width, height);
        // Stored for buildTransformMatrix and for the viewport reset in onDrawFrame.
        viewWidth = width;
        viewHeight = height;

        if (!contextReady) {
            initCallback.onContextReady();
        }

        contextReady = true;

        // Only the blend instruction's projection is refreshed here; onDrawFrame rebuilds it for
        // whichever instruction it draws.
        if (effectInstruction != null) {
            effectInstruction.projectionMatrix=buildTransformMatrix();
        }

        needsRedraw = true;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Drained under the lock the enqueuers use; setSourceBuffer's upload runs here, before the
        // source check below.
        synchronized (eventQueue) {

            eventQueue.runAll();
        }
        Logger.logError("OnDrAW");

        GLES20.glClearColor(backgroundColor.red, backgroundColor.green, backgroundColor.blue,
                backgroundColor.alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // With no live source only the background shows, and pendingResult stays open.
        if (source == null || source.isDisposed()) {
            return;
        }

        if (this.effect != null) {

        }

        // Loads lazily on the GL thread, on the first frame after the instruction is selected.
        if (activeInstructions != null && (!activeInstructions.isLoaded())) {
            activeInstructions.load();
        }


        // The task resolves before drawing, so waiters are released even when no instruction gets
        // drawn.
        if (pendingResult != null) {
            Logger.logError("Result Set");
            pendingResult.trySetResult(null);
        }

        GLQuadInstruction instruction;

        // showOriginal or needsRedraw forces the plain quad with the source, ignoring the effect.
        if (showOriginal|| needsRedraw) {
            if (quadInstruction == null || quadInstruction.isDisposed()) {
                quadInstruction = new GLQuadInstruction(getExecutor());
            }
            instruction = quadInstruction;

            instruction.getTexture(0).setInput(getSource());
            instruction.resetTextureColors();
            instruction.projectionMatrix= buildTransformMatrix();
        } else {
            instruction = activeInstructions;
        }

        if (instruction != null) {
            Logger.logError("Drawing with mask = " + mask);

            // Targets the window framebuffer and full viewport, whatever earlier queued work left
            // bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            instruction.setInput(mask);
            // The drawn instruction's framebuffer size replaces aspectRatio on every drawn frame,
            // so a value from setAspectRatio lasts only until then.
            updateAspectRatio(instruction.getFramebufferSize());

            instruction.projectionMatrix= buildTransformMatrix();


            instruction.draw(true, backgroundColor);

            // Cleared so the next getPendingResult creates a new task.
            pendingResult = null;
        } else {
            Logger.logDebug("Null instrcution, current frame was not drawn");
        }


        Logger.logWarning("Drawframe end");


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Releases every GL resource and the executor; until setSourceBuffer runs again, frames
        // show only the background.
        if (source != null && !source.isDisposed()) {
            source.release2();
        }

        source = null;

        if (destTexture != null && !destTexture.isDisposed()) {
            destTexture.release2();
        }

        destTexture = null;

        if (maskBuffer != null && !maskBuffer.isDisposed()) {
            maskBuffer.release2();
        }

        maskBuffer = null;

        if (mask != null && !mask.isDisposed()) {
            mask.release2();
        }

        mask = null;


        if (executor != null && !executor.isDisposed()) {
            executor.release2();
        }
        executor = null;

        Logger.logWarning("OnPause");
        Logger.logWarning("destroy");

    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Before the context is ready, runnables wait in eventQueue for the next onDrawFrame; after
     * that they go to GLSurfaceView's own queue. Runnables held over a pause run after resume.
     */
    public void queueRunnable(Runnable r) {
        if (contextReady) {
            queueEvent(r);
        } else {
            synchronized (eventQueue) {
                eventQueue.enqueue(r);
            }
            // Needed because eventQueue drains only inside onDrawFrame.
            requestRender();
        }

    }

    @Override
    public FrameRenderer getInstructionRenderer() {
        if (instructionRenderer == null || instructionRenderer.isDisposed()) {
            instructionRenderer = new FrameRenderer(getExecutor());
        }
        return instructionRenderer;
    }

    private void updateAspectRatio(IntPoint size) {
        if (size != null) {
            // Example: a 1920x1080 framebuffer gives about 1.78; a null size leaves the ratio
            // unchanged.
            aspectRatio = (float) size.x / size.y;
        }
    }




    @Override
    public GlTexture getSource() {
        return source;
    }

    @Override
    public GlTexture obtainTexture(int width, int height) {
        // Reused only when alive and exactly width by height; otherwise the old texture is
        // released and replaced.
        if (destTexture == null || destTexture.isDisposed() || destTexture.getWidth() != width ||
                destTexture.getHeight() != height) {
            if (destTexture != null && !destTexture.isDisposed()) {
                destTexture.release2();
            }
            destTexture = new GlTexture(getExecutor(), width, height, false);
        }

        // Keeps the blend instruction's second input pointing at the current texture.
        if (effectInstruction != null && !effectInstruction.isDisposed()) {
            effectInstruction.getTexture(1).setInput(destTexture);
        }

        return destTexture;
    }

    public GlTexture getMask() {
        return mask;
    }

    private GlTexture getDestTexture() {
        return destTexture;
    }

    public ImageData2 getMaskBuffer() {
        return maskBuffer;
    }

    public Bitmap getMaskBitmap() {
        return null;
    }

    public void setMaskBitmap(final Bitmap bitmap) {
        // One-element array so the anonymous Runnable sees the buffer chosen below.
        final ImageData2[] buffers = new ImageData2[1];
        synchronized (lock) {
            // A previewable effect takes the bitmap and supplies its own output as mask data;
            // otherwise the bitmap is copied into maskBuffer.
            if (effect != null && effect.isPreviewable()) {
                if (bitmap != null) {
                    effect.onBitmapChanged(bitmap);
                }
                buffers[0] = effect.getOutputImage();

            } else {
                if (bitmap != null) {
                    // maskBuffer is reallocated only when the bitmap size changes; a null bitmap
                    // keeps the previous buffer.
                    if (maskBuffer != null &&
                            (maskBuffer.getWidth() != bitmap.getWidth() || maskBuffer.getHeight() != bitmap.getHeight())) {
                        maskBuffer.release();
                        maskBuffer = null;
                    }

                    if (maskBuffer == null) {
                        maskBuffer = new ImageData2(bitmap.getWidth(), bitmap.getHeight(), 1, Image.DataType.BUF);
                    }
                    maskBuffer.loadBitmap(bitmap);
                }

                if (maskBuffer == null) {
                    Logger.logInfo("Null pointer passed for mask buffer");
                }
                buffers[0] = maskBuffer;
            }
        }

        if (effect != null) {
            // prepareInput may substitute a buffer; a null return keeps the original.
            ImageData2 preparedBuffer = effect.prepareInput(buffers[0]);
            if (preparedBuffer != null) {
                buffers[0] = preparedBuffer;
            }
        }

        Runnable r = new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {

                    // Runs on the GL thread; a missing or released buffer skips the upload.
                    if (buffers[0] == null || buffers[0].isDisposed()) {
                        return;
                    }

                    // The texture is recreated when absent, released or of a different size;
                    // otherwise only its contents are replaced.
                    if (mask == null || buffers[0].isDisposed() || mask.isDisposed()
                            || mask.getWidth() != buffers[0].getWidth()
                            || mask.getHeight() != buffers[0].getHeight()) {
                        if (mask != null && !mask.isDisposed()) {
                            mask.release();
                        }
                        // A one-channel buffer produces a single-channel texture.
                        mask = new GlTexture(getExecutor(), buffers[0].getWidth(), buffers[0].getHeight(),
                                buffers[0].getChannels() == 1, buffers[0].getBuffer());
                        mask.updateSubRegion(0, 0, buffers[0], GLES20.GL_LINEAR);


                    } else {

                        mask.updateSubRegion(0, 0, buffers[0], GLES20.GL_LINEAR);

                    }
                }
            }
        };
        queueRunnable(r);

        requestRender();
    }

    public Task<Object> setSourceBuffer(final ImageData2 buffer) {
        // Completed by the runnable once the new source texture exists.
        final Task.TaskCompletionSource result = Task.create();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (source != null) {
                    source.release2();
                }
                source = new GlTexture(getExecutor(), buffer);
                if (effectInstruction != null && !effectInstruction.isDisposed()) {
                    effectInstruction.getTexture(0).setInput(source);
                }
                result.trySetResult(null);
                needsRedraw = true;
            }
        };

        // Always goes through eventQueue, so the upload happens at the start of the next
        // onDrawFrame even when the context is ready.
        synchronized (eventQueue) {
            eventQueue.enqueue(r);
        }
        this.requestRender();
        return result.getTask();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runnables still waiting in eventQueue are kept and run on the first frame after resume.
        contextReady = false;
        // Cancels any task still waiting for a frame; resetting contextReady also makes
        // queueRunnable hold work in eventQueue and lets the surface callbacks run initCallback
        // again.
        if (pendingResult != null) {
            pendingResult.trySetCancelled();
        }
    }

    public void setBackgroundColor(Color4 backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;

        // Needed because frames are drawn only on request.
        requestRender();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
