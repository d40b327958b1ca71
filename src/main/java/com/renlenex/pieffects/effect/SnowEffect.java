/*
 * Draws snow over an image on the GPU through a chain of memory nodes. A source texture node comes
 * first. A destination texture node follows, whose combiner uploads the input and runs the native
 * snow routine with a random flakes buffer and the size, intensity, time, angle and length
 * parameters. A final transform wires both textures into the renderer's active
 * BlendModeInstruction. A native context handle is created lazily by processImage and deleted in
 * onRelease. processImagePair draws no snow; it only copies source to dest on the context
 * executor.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.MultiTransform;
import com.renlenex.picore.memory.Node;
import com.renlenex.picore.memory.ResultNode;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.cache.EffectMemoryNodes;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

public class SnowEffect extends Effect {
    /**
     * Zero means no native context exists. processImage creates one when it sees 0, and onRelease
     * resets the handle to 0 only if deletion succeeds.
     */
    private long contextHandle = 0;

    public SnowEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    public Task<ImageData2> processImagePair(ImageData2 source, final ImageData2 dest, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken) {
        // An already cancelled token returns a cancelled task without scheduling the copy.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        return Task.call(new Callable<ImageData2>() {

            @Override
            public ImageData2 call() throws Exception {
                source.copyTo(dest);
                return dest;
            }
        }, getContext().getExecutor(), cancellationToken);

    }

    /**
     * Reads a flag from the effect config. A missing key yields true, so every blend option set
     * below defaults to on. A non-Boolean value would throw ClassCastException.
     */
    private boolean getBooleanParameter(final String name) {
        Boolean value = (Boolean) getConfig().get(name);
        return (value != null) ? value.booleanValue() : true;
    }

    @Override
    public Task<Number> processImage(ImageData2 input, final CancellationToken cancellationToken) {
        // The context is created once and reused across calls until onRelease deletes it.
        if (contextHandle == 0) {
            contextHandle  = snowContextCreate();
        }

        final int width = input.getWidth();
        final int height = input.getHeight();
        final Point size = new Point(width, height);


        ResultNode<GlTexture> sourceNode = ResultNode.createPointNode(size, getContext().getMemoryMonitor(), "Source", getRenderer().getExecutor());


        // The flakes buffer is twice as tall as the image.
        final Point flakesBufferSize = new Point(width, 2*height);
        // The flakes node wraps an image node of the doubled size and takes the image size as an
        // extra. Its combiner fills the buffer using the input's width and height, not the
        // buffer's. When cancelled it skips filling but still returns the buffer.
        final ResultNode flakesBufferNode = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>(){{
            add(EffectMemoryNodes.createImageNode(SnowEffect.this, flakesBufferSize, "flakesBuffer",
                    SnowEffect.this.getContext().getMemoryMonitor()));
        }}, new ArrayList<Node<?>>(){{
            add(Node.ofPoint(size));
        }}, new Node.Combiner<ImageData2>() {

            @Override
            public Task<ImageData2> combine(List inputs, List extras, CancellationToken cancellationToken) {
                final ImageData2 flakes = (ImageData2) inputs.get(0);
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    return Task.forResult(flakes);
                } else {
                    NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(cancellationToken);
                    snowGenerateRandomFlakes(flakes.getBuffer(), width, height, taskIDProvider.getTaskId());
                    return Task.forResult(flakes);
                }
            }
        });


        // The transform receives the source node first and the destination node second, which is
        // the order applyAll relies on when it assigns texture 0 and texture 1.
        return (Task<Number>) ResultNode.createFromTransform(Arrays.asList(
                (Node<GlTexture>)sourceNode,
                (Node<GlTexture>)ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>(){{
                    add(ResultNode.createPointNode(size, SnowEffect.this.getContext().getMemoryMonitor(), "destTexture",
                            SnowEffect.this.getRenderer().getExecutor()));
                }}, new ArrayList<Node<?>>(){{
                    add(flakesBufferNode);
                    // The five parameters are gathered into one parameter node, passed as the
                    // second extra after the flakes buffer.
                    add(EffectMemoryNodes.createParameterNode(new HashMap<String, Parameter<?>>(){{
                        put("size", getParameter("size"));
                        put("intensity", getParameter("intensity"));
                        put("time", getParameter("time"));
                        put("angle", getParameter("angle"));
                        put("lenght", getParameter("lenght"));
                    }}));
                }}, new Node.Combiner<GlTexture>() {
                    @Override
                    public Task<GlTexture> combine(List<Object> inputs, List<Object> extras, CancellationToken cancellationToken) {
                        // inputs holds the destination texture. extras holds the flakes buffer at
                        // index 0 and the parameter map at index 1, matching the order the lists
                        // were filled above.
                        GlTexture texture = (GlTexture) inputs.get(0);
                        ImageData2 flakes = (ImageData2) extras.get(0);
                        final Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) extras.get(1);
                        final int snowSize = ((NumericParameter) params.get("size")).getNumber().intValue();
                        final int intensity = ((NumericParameter) params.get("intensity")).getNumber().intValue();
                        final int time = ((NumericParameter) params.get("time")).getNumber().intValue();
                        final int angle = ((NumericParameter) params.get("angle")).getNumber().intValue();
                        final int length = ((NumericParameter) params.get("lenght")).getNumber().intValue();
                        // The input is uploaded before the cancellation check, so even a cancelled
                        // call returns a texture holding the unmodified input.
                        texture.updateSubRegion(0, 0, input, GLES20.GL_LINEAR);
                        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                            return Task.forResult(texture);
                        } else {
                            NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(cancellationToken);
                            // The native routine draws into the GL texture by its id and uses
                            // contextHandle, so the lazy creation at the start of processImage
                            // must already have run.
                            snow(texture.textureId, texture.getWidth(), texture.getHeight(), flakes.getBuffer(), snowSize, intensity, time, angle, length, contextHandle, taskIDProvider.getTaskId());
                            return Task.forResult(texture);
                        }
                    }
                })),  new MultiTransform<GlTexture, Number>() {
                    @Override
                    public Task<Number> applyAll(final List<GlTexture> inputs, CancellationToken cancellationToken) {
                        // prepareEffect must complete before the active render instructions are
                        // inspected. The result is 100 when a BlendModeInstruction is active and
                        // has been wired up, and 0 otherwise, in which case no textures are
                        // attached.
                        return getContext().getRenderer().prepareEffect(SnowEffect.this).onSuccess(new Continuation<Object, Number>() {
                            @Override
                            public Number then(Task<Object> task) throws Exception {
                                Number result;
                                if (getContext().getRenderer().getActiveRenderInstructions() instanceof BlendModeInstruction) {
                                    BlendModeInstruction transform = (BlendModeInstruction) getContext().getRenderer().getActiveRenderInstructions();
                                    transform.getTexture(0).setInput(inputs.get(0));
                                    transform.getTexture(1).setInput(inputs.get(1));
                                    // Both texture inputs are set before the blend flags, and each
                                    // flag is read through getBooleanParameter, which defaults to
                                    // true.
                                    transform.markAllDirty();
                                    transform.setSourceInArgb(getBooleanParameter("sourceInARGB"));
                                    transform.setPremultiplySource(getBooleanParameter("premultiplySource"));
                                    transform.setCopySourceAlpha(getBooleanParameter("copySourceAlpha"));
                                    transform.setDestInArgb(getBooleanParameter("destInARGB"));
                                    transform.setPremultiplyDest(getBooleanParameter("premultiplyDest"));
                                    result = 100;
                                } else {
                                    result = 0;
                                }
                                return result;
                            }
                        });
                    }
                }, cancellationToken);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any observed change is forwarded to this effect's own observers, with the observable
        // passed on as the argument.
        setChanged();
        notifyObservers(observable);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // A failed deletion is only logged, and contextHandle keeps its old value.
        if(snowContextDelete(contextHandle)) {
            contextHandle = 0;
        } else {
            Log.e(getClass().getSimpleName(), "Cannot release effect context");
        }
    }

    @Override
    protected synchronized boolean canDispose() {
        return true;
    }

    public static native void snow(int textureId, int width, int height, Buffer flakes, int size, int intencity, int time, int angle,
                                   int len, long contextHandle, int taskId);

    public static native long snowContextCreate();

    public static native void snowGenerateRandomFlakes(Buffer dst, int width, int height, int taskId);

    public static native boolean snowContextDelete(long contextHandle);
}
