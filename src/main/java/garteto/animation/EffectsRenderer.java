/*
 * Renders an effect over a bitmap frame by frame on a dedicated GL thread and returns the frames
 * as bitmaps. The constructor creates the EGL context and its executor. The effect framework hands
 * over the quad instruction through prepareEffectWithInstruction. animate uploads the bitmap as
 * the source texture, allocates a same-sized result texture and starts animateStep, which
 * re-invokes itself after each frame. Each step sets effect parameters from keyframes, processes
 * the image, renders the instruction into the result texture and reads it back. The instruction,
 * both textures and progress are instance state, so a second animate call replaces them while a
 * first is still running.
 */
package garteto.animation;

import android.graphics.Bitmap;
import android.util.Log;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.RCObject;
import com.renlenex.picore.rendering.FrameRenderer;
import com.renlenex.picore.rendering.GLQuadInstruction;
import com.renlenex.picore.rendering.RenderInstruction;
import com.renlenex.picore.temp.gles2.GlPixelReader;
import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.renderer.EglConfigChoosers;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import garteto.util.EglContextParams;
import garteto.util.GlExecutor;
import garteto.keyframes.KeyframeAnimator;

public class EffectsRenderer
        extends RCObject implements RenderTarget {

    private GlExecutor executor;
    private FrameRenderer renderer;
    private GlTexture source;
    private GlTexture result;
    private GLQuadInstruction instruction;
    /**
     * Current position in the range 0 to 1. It advances after each captured frame and returns to 0
     * when the animation completes.
     */
    private float progress;
    private int framesPerSecond;
    private float duration;

    public EffectsRenderer() {
        // With 30 frames per second over 2 seconds, the step is 1/60.
        this(30, 2.0F);
    }

    public EffectsRenderer(int framesPerSecond, float duration) {
        initEgl();
        this.framesPerSecond = framesPerSecond;
        this.duration = duration;
    }

    @Override
    public Task<Object> prepareEffect(final Effect effect) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Task<Object> prepareEffectWithInstruction(final Effect effect,
                                                  final GLQuadInstruction instruction,
                                                  final RenderCallback callback) {
        // Runs on the GL executor, so swapping and releasing the instruction happens on the GL
        // thread.
        return Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // On the first call the field is seeded with the incoming instruction, so the hash
                // check below sees equal objects and releases nothing.
                if (EffectsRenderer.this.instruction == null) {
                    EffectsRenderer.this.instruction = instruction;
                }
                // A different instruction causes the held one to be released before it is
                // replaced. The same instance is kept without a release.
                if (EffectsRenderer.this.instruction.hashCode() != instruction.hashCode()) {
                    EffectsRenderer.this.instruction.release2();
                }
                EffectsRenderer.this.instruction = instruction;
                if (callback != null) {
                    callback.onInstructionReady(EffectsRenderer.this.instruction);
                }
                return null;
            }
        }, executor);
    }

    @Override
    public RenderInstruction getActiveRenderInstructions() {
        return instruction;
    }

    @Override
    public ExecutorBase getExecutor() {
        return executor;
    }

    @Override
    public FrameRenderer getInstructionRenderer() {
        // Built lazily on the renderer's executor, and rebuilt if it has been disposed.
        if (renderer == null || renderer.isDisposed()) {
            renderer = new FrameRenderer(getExecutor());
        }
        return renderer;
    }

    @Override
    public GlTexture getSource() {
        return source;
    }

    @Override
    public GlTexture obtainTexture(int width, int height) {
        // Ignores the requested size and returns the single result texture, which animate sizes to
        // match the source.
        return result;
    }

    /**
     * Frames are captured at progress 0, step, 2*step and so on, ending exactly at 1, so the
     * defaults yield 61 bitmaps.
     */
    public Task<List<Bitmap>> animate(Bitmap bitmap, final Effect effect, final CancellationToken cancellationToken) {
        final Task<List<Bitmap>>.TaskCompletionSource result = Task.create();
        final ImageData2 sourceData = new ImageData2(bitmap);
        // For example, 2 seconds at 30 fps gives a step of 1/60.
        final float step = 1.0F / (duration * framesPerSecond);
        final List<Bitmap> frames = new ArrayList<>((int) Math.ceil(1.0 / step));

        // Reset before scheduling, so the first captured frame is at progress 0.
        progress = 0;
        executor.execute(new GlExecutor.GlTask() {
            @Override
            public void perform() {
                // Runs on the GL thread. Textures left over from an earlier animation are released
                // before the new ones are created.
                if (source != null) source.release2();
                source = new GlTexture(getExecutor(), sourceData);
                if (EffectsRenderer.this.result != null) EffectsRenderer.this.result.release2();
                EffectsRenderer.this.result = new GlTexture(getExecutor(), source.getWidth(), source.getHeight(), false);
                // The first step starts only after both textures exist.
                animateStep(effect, sourceData, frames, step, result, cancellationToken);
            }
        });
        return result.getTask();

    }

    private void animateStep(final Effect effect,
                             final ImageData2 sourceData,
                             final List<Bitmap> frames,
                             final float step,
                             final Task<List<Bitmap>>.TaskCompletionSource result,
                             final CancellationToken cancellationToken) {
        Log.d("Orvik", "animation step " + progress);
        // Parameters are set before processing, so the effect renders this frame's values.
        KeyframeAnimator.applyKeyframes(effect, progress);
        if (cancellationToken.isCancellationRequested()) {
            result.setCancelled();
            return;
        }
        effect.processImage(sourceData, cancellationToken)
                .continueWith(new Continuation<Number, Object>() {
                    @Override
                    public Object then(Task<Number> task) throws Exception {
                        if (cancellationToken.isCancellationRequested() || task.isCancelled()) {
                            result.setCancelled();
                            return Task.cancelled();
                        }
                        // Rethrowing skips the onSuccess stage and carries the error to the final
                        // continuation.
                        if (task.isFaulted()) {
                            throw task.getError();
                        }
                        // Relies on prepareEffectWithInstruction having supplied an instruction by
                        // the time processing finishes.
                        if (!instruction.isLoaded()) {
                            instruction.load();
                        }
                        getInstructionRenderer().render(instruction, EffectsRenderer.this.result);
                        return null;
                    }
                }).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                if (cancellationToken.isCancellationRequested() || task.isCancelled()) {
                    result.setCancelled();
                    return Task.cancelled();
                }
                // Reads the rendered result texture back into a new bitmap for this frame.
                Bitmap bitmap = GlPixelReader.toBitmap(EffectsRenderer.this.result);
                frames.add(bitmap);
                // With a step of 1/60, the 60th frame sets progress to exactly 1. One more step
                // then captures frame 61, and this test fails.
                if (progress < 1) {
                    // Taken from the frame count, so float steps don't add up to just under 1
                    // and give an extra frame. The clamp guarantees a final frame at exactly 1
                    // when the step does not divide evenly, e.g. a step of 0.3 gives 0, 0.3, 0.6,
                    // 0.9, 1.
                    progress = Math.min(frames.size() * step, 1);
                    animateStep(effect, sourceData, frames, step, result, cancellationToken);
                } else {
                    // Reset so the renderer can run the next animation from the start.
                    progress = 0;
                    result.setResult(frames);
                }
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                // Catches errors from both earlier stages. trySetError leaves an outcome that has
                // already been set untouched.
                if (task.isFaulted()) {
                    result.trySetError(task.getError());
                }
                return null;
            }
        });
    }


    private void initEgl() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // Picks an EGL config on the default display. The renderer owns the executor built on it
        // and releases it in canDispose.
        EGLConfig eglConfig = new EglConfigChoosers.ComponentSizeChooser(8, 8, 8, 8, 0, 0, 2).chooseConfig(egl, display);
        executor = new GlExecutor();
        executor.initContext(new EglContextParams(display, null, eglConfig, 2));
    }


    @Override
    protected boolean canDispose() {
        // Release is queued as a GL task, so the instruction and textures are freed on the GL
        // thread before the executor itself. The method returns true without waiting.
        executor.execute(new GlExecutor.GlTask() {
            @Override
            public void perform() {
                if (instruction != null) instruction.release2();
                if (result != null) result.release();
                if (source != null) source.release();
                executor.release();
            }
        });
        return true;
    }

}
