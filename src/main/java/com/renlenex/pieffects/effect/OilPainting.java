/*
 * Produces an oil-painting look using a native context that is created lazily and deleted on
 * release. processImagePair runs one whole-image native call on a private single-thread executor.
 * processImage builds a chain of cached result nodes: the source is scaled into an image, uploaded
 * as a texture, and reduced to a half-size transform texture. Two smoothing passes with a shock
 * pass between them then run on that texture, and the final texture is wired into slot 1 of the
 * active blend-mode render instruction. The five float fields written by update carry the strength
 * settings into every native call.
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
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.cache.EffectMemoryNodes;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OilPainting extends Effect {
    /**
     * Runs the whole-image native call of processImagePair. Because it has a single thread, these
     * calls never overlap each other. onRelease replaces it, so it must stay non-final.
     */
    protected Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Zero means no native context exists yet. processImage creates one on first use, and
     * onRelease resets this to zero only when deletion succeeds.
     */
    private long contextHandle = 0;
    /**
     * Filled by the native support query. Entry 3 decides the float path, entries 1 and 2 become
     * the internal format and pixel type in createTexture, and entry 0 is only logged.
     */
    private int[] floatSupportInfo = {0, 0, 0, 0};

    public OilPainting(EffectsContext context) {
        super(context);
    }

    public static native long oilpaintingContextCreate(long contextHandle);
    public static native boolean oilpaintingContextDelete(long contextHandle);
    public static native boolean oilpaintingContextGetFloatSupportInfo(long contextHandle, int[] supportInfo);
    public static native void oilpaintingGL(ByteBuffer src, int w, int h, int inputFormat, int inputType, int pretransformTexture,
                                              int textureType, int format, float strength, float smoothness, float gaussianAngle, float shock, float shockPower, long contextHandle,
                                              boolean autoTimeLimit, int taskID);

    public static native void oilpaintingTfm(ByteBuffer srcB, int srcW, int srcH, int inputTexture, int pretransformTexture,
                                             int tmpFloatTexture, float strength, long contextHandle,
                                             boolean autoTimeLimit, int taskID);

    public static native void oilpaintingShock(int srcW, int srcH, int inputTexture, int pretransformTexture,
                                               int textureType, float shock, float shockPower,
                                               long contextHandle, boolean autoTimeLimit, int taskID);

    public static native void oilpaintingStGauss(int srcW, int srcH, int inputTexture, int pretransformTexture,
                                                 int textureType, float smoothness, float gaussianAngle,
                                                 long contextHandle, boolean autoTimeLimit, int taskID);
    public static native void oilpainting(ByteBuffer srcB, ByteBuffer dstB, int srcW, int srcH, int dstW, int dstH,
                                          float strength, float smoothness, float gaussianAngle, float shock, float shockPower,
                                          long contextHandle, boolean autoTimeLimit, int taskID);

    @Override
    public Task<ImageData2> processImagePair(final ImageData2 src, final ImageData2 dest, Map<String, Parameter<?>> params, CancellationToken token) {
        if (token != null && token.isCancellationRequested()) {
            return Task.cancelled();
        } else {
            // The provider is created on the calling thread so that it is bound to this token. It
            // is released inside the callable only after the native call returns.
            final NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(token);
            return Task.call(new Callable<ImageData2>() {
                public ImageData2 call() throws Exception {

                    // strength and the other four settings are read when the executor runs the
                    // task, not when it is queued. An update that lands between the two is
                    // therefore picked up.
                    oilpainting(src.getBuffer(), dest.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), strength, smoothness, gaussAngle, shockStrength, shockRange, contextHandle, true, taskIDProvider.getTaskId());
                    taskIDProvider.release();
                    return dest;
                }


            }, executor, token);
        }
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    /**
     * These defaults equal what update computes for an amount of 50 on a non-LOW device: 0.5 gives
     * 10, 20, 5, 45 and 10.
     */
    float strength = 10.0f;
    float smoothness = 20.0f;
    float shockStrength = 5.0f;
    float gaussAngle = 45.0f;
    float shockRange = 10.0f;

    @Override
    public void update(Observable observable, Object data) {
        if (getParameter("amount") == observable) {
            // The amount is mapped to the range 0 to 1 by dividing by 100. On LOW devices it is
            // further scaled by 0.9, so 50 becomes 0.45, which gives strength 9, smoothness 18,
            // shockStrength 4.5, gaussAngle 40.5 and shockRange 9.
            float value = ((NumericParameter) observable).getNumber().floatValue() / 100f;
            if (getContext().getDeviceType() == EffectsContext.DeviceType.LOW) {
                value = 90.0f * value / 100.0f;
            }
            strength = 20.0f * value;
            smoothness = 40.0f * value;
            // shockStrength is derived from the already scaled strength, so it is always half of
            // it, e.g. 20 at full amount gives 10.
            shockStrength = strength / 2.0f;
            gaussAngle = 90.0f * value;
            shockRange = 20.0f * value;
        }
        setChanged();
        // Every notification is forwarded with the observable as its argument, even when it was
        // not the "amount" parameter, so observers of this effect see all parameter changes.
        notifyObservers(observable);
    }

    /**
     * Describes a texture node in the float format reported by the native query, with nearest
     * filtering and edge clamping. It must only be called after floatSupportInfo is filled, which
     * processImage does before building any node.
     */
    private ResultNode<GlTexture> createTexture(Point pixelSize, String tag) {
        return ResultNode.createImageNode(
                getRenderer().getExecutor(),
                pixelSize,
                getContext().getMemoryMonitor(),
                tag,
                floatSupportInfo[1], /* sized (float) internal format */
                GLES20.GL_RGBA,/* format */
                floatSupportInfo[2],/* pixel type */
                GLES20.GL_NEAREST,
                GLES20.GL_NEAREST,
                GLES20.GL_CLAMP_TO_EDGE,
                GLES20.GL_CLAMP_TO_EDGE
        );
    }

    @Override
    public Task<Number> processImage(ImageData2 src, CancellationToken token) {
        if (token != null && token.isCancellationRequested()) {
            return Task.cancelled();
        } else {
            // The context and the float-support info are set up once and reused by every later
            // call until onRelease deletes the context.
            if (contextHandle == 0) {
                contextHandle = oilpaintingContextCreate(0);
                Log.i("Oil Painting", "Context create: " + contextHandle);

                if (oilpaintingContextGetFloatSupportInfo(contextHandle, floatSupportInfo)) {
                    Log.i("Oil Painting", "Half float support: " + floatSupportInfo[0] + " & " + floatSupportInfo[3]);
                }
            }

            // The float path is taken only when entry 3 of the native query is nonzero. With no
            // context yet or a failed query the array stays all zero, and the byte-format path is
            // used.
            boolean supportsFloat = floatSupportInfo[3] != 0;

            final float rasterScaleFactor;
            final ImageData2 srcImage = src;
            // Devices other than HIGH work at a reduced raster. The code takes the mipmap level
            // two steps below the one matching the image, clamped at 0, and derives the scale from
            // the longest fitted side over the longest source side.
            if (getContext().getDeviceType() != EffectsContext.DeviceType.HIGH) {
                Point size = src.getSize2();
                int mip = Math.max(MipmapEffect.indexForSize(size) - 2, 0);
                Point fit = MipmapEffect.fitSize(size, MipmapEffect.mipmapSizes[mip]);

                float maxImageSize = (float) Math.max(src.getWidth(), src.getHeight());
                rasterScaleFactor = Math.max(fit.x, fit.y) / maxImageSize;
            } else {
                rasterScaleFactor = 1.0f;
            }

            // Adding 0.5 before truncating rounds to the nearest pixel. If the fitted size were
            // 1024x768 for a 4000x3000 source, the factor would be 0.256 and the size would be
            // 1024x768.
            final Point size = new Point((int)(src.getWidth() * rasterScaleFactor + 0.5f), (int)(src.getHeight() * rasterScaleFactor + 0.5f));
            // Integer division rounds odd sizes down, so 1025x769 becomes 512x384 for the
            // transform textures.
            final Point halfSize = new Point(size.x / 2, size.y / 2);

            // The Source node holds an image of the scaled size. Its combiner copies srcImage into
            // it with copyAdaptive, so the source image and the size are its inputs and the image
            // node is its storage.
            final ResultNode<ImageData2> rImage = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>(){{
                add(EffectMemoryNodes.createImageNode(OilPainting.this, size, "Source", getContext().getMemoryMonitor()));
            }}, new ArrayList<Node<?>>() {{
                add(Node.ofImageData(srcImage));
                add(Node.ofPoint(size));
            }}, new Node.Combiner<ImageData2>() {
                @Override
                public Task<ImageData2> combine(List<Object> results, List<Object> newNodes, CancellationToken token) {
                    ImageData2 result = (ImageData2) results.get(0);
                    srcImage.copyAdaptive(result);
                    return Task.forResult(result);
                }
            });

            final ResultNode<GlTexture> rTexture;

            // Both branches upload the scaled image into a full-size texture with linear
            // filtering. Only the non-float branch catches exceptions and turns them into a failed
            // task.
            if (supportsFloat) {
                rTexture = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>() {{
                    add(ResultNode.createPointNode(size, getContext().getMemoryMonitor(), "sourceTexture", getRenderer().getExecutor()));
                }}, new ArrayList<Node<?>>() {{
                    add(rImage);
                }}, new Node.Combiner<GlTexture>() {
                    @Override
                    public Task<GlTexture> combine(List<Object> results, List<Object> newNodes, CancellationToken token) {
                        GlTexture texture = (GlTexture) results.get(0);
                        texture.updateSubRegion(0, 0, (ImageData2) newNodes.get(0), GLES20.GL_LINEAR);
                        return Task.forResult(texture);
                    }
                });
            } else {
                rTexture = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>() {{
                    add(ResultNode.createPointNode(size, getContext().getMemoryMonitor(), "sourceTexture", getRenderer().getExecutor()));
                }}, Arrays.<Node<?>>asList(rImage), new Node.Combiner<GlTexture>() {
                    @Override
                    public Task<GlTexture> combine(List<Object> results, List<Object> newNodes, CancellationToken token) {
                        try {
                            GlTexture texture = (GlTexture) results.get(0);
                            texture.updateSubRegion(0, 0, (ImageData2) newNodes.get(0), GLES20.GL_LINEAR);
                            return Task.forResult(texture);
                        } catch (Exception e) {
                            Log.e("OilPainting", "exception caught while trying to create destination texture");
                            e.printStackTrace();
                            return Task.forError(e);
                        }
                    }
                });
            }

            final boolean floatSupported = supportsFloat;
            // The transform texture is half size. It uses the float format when supported and
            // otherwise RGBA unsigned bytes.
            final ResultNode<GlTexture> rTfmTexture = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>() {{
                if (floatSupported) {
                    add(createTexture(halfSize, "tfmTexture"));
                } else {
                    add(ResultNode.createImageNode(
                            getRenderer().getExecutor(),
                            halfSize,
                            getContext().getMemoryMonitor(),
                            "tfmTexture",
                            GLES20.GL_RGBA,
                            GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE,
                            GLES20.GL_NEAREST,
                            GLES20.GL_NEAREST,
                            GLES20.GL_CLAMP_TO_EDGE,
                            GLES20.GL_CLAMP_TO_EDGE
                    ));
                }
            }}, Arrays.asList(rTexture, EffectMemoryNodes.createParameterNode(new HashMap<String, Parameter<?>>() {{
                put("amount", getParameter("amount"));
            }}), supportsFloat ? createTexture(halfSize, "tmpFloatTexture") : rImage), new Node.Combiner<GlTexture>() {
                @Override
                public Task<GlTexture> combine(List<Object> results, List<Object> newNodes, CancellationToken token) {
                    try {
                        GlTexture texture = (GlTexture) results.get(0);
                        GlTexture inputTexture = (GlTexture)(newNodes.get(0));
                        // The parameter map ties this node to the "amount" parameter, but the
                        // native call reads the strength field that update derived from it.
                        Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) newNodes.get(1);
                        int tmpFloatTexture = 0;
                        ByteBuffer tmpTextureBuffer = null;

                        if (floatSupported) {
                            tmpFloatTexture = ((GlTexture) newNodes.get(2)).textureId;
                        } else {
                            tmpTextureBuffer = ((ImageData2) newNodes.get(2)).getBuffer();
                        }

                        // On cancellation the node's texture is returned as it is instead of a
                        // cancelled task, so downstream nodes still receive a texture.
                        if (token != null && token.isCancellationRequested()) {
                            return Task.forResult(texture);
                        } else {
                            final NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(token);
                            // Exactly one of tmpTextureBuffer and tmpFloatTexture is set: the
                            // buffer on the byte path, the scratch texture id on the float path.
                            // The other stays null or 0.
                            oilpaintingTfm(tmpTextureBuffer, inputTexture.getWidth(), inputTexture.getHeight(),
                                    inputTexture.textureId, texture.textureId, tmpFloatTexture, strength, contextHandle, true, taskIDProvider.getTaskId());
                            taskIDProvider.release();
                        }
                        return Task.forResult(texture);
                    } catch (Exception e) {
                        Log.e("OilPainting", "exception caught while trying to create destination texture");
                        e.printStackTrace();
                        return Task.forError(e);
                    }
                }
            });

            // The first smoothing pass at full size. It reads the uploaded texture and the
            // transform texture and writes its own texture, using smoothness and gaussAngle.
            final ResultNode<GlTexture> rStGaussTexture = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>() {{
                add(ResultNode.createPointNode(size, getContext().getMemoryMonitor(), "stGaussTexture", getRenderer().getExecutor()));
            }}, Arrays.asList(rTexture, rTfmTexture, EffectMemoryNodes.createParameterNode(new HashMap<String, Parameter<?>>() {{
                put("amount", getParameter("amount"));
            }})), new Node.Combiner<GlTexture>() {
                @Override
                public Task<GlTexture> combine(List<Object> results, List<Object> newNodes, CancellationToken token) {
                    try {
                        GlTexture texture = (GlTexture) results.get(0);
                        GlTexture inputTexture = (GlTexture)newNodes.get(0);
                        GlTexture tfmTexture = (GlTexture)newNodes.get(1);
                        Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) newNodes.get(2);

                        if (token != null && token.isCancellationRequested()) {
                            return Task.forResult(texture);
                        } else {
                            final NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(token);

                            oilpaintingStGauss(inputTexture.getWidth(), inputTexture.getHeight(), inputTexture.textureId, texture.textureId,
                                    tfmTexture.textureId, smoothness, gaussAngle, contextHandle, true, taskIDProvider.getTaskId());

                            taskIDProvider.release();
                        }

                        return Task.forResult(texture);
                    } catch (Exception e) {
                        Log.e("OilPainting", "exception caught while trying to create destination texture");
                        e.printStackTrace();
                        return Task.forError(e);
                    }
                }
            });

            // The shock pass runs on the output of the first smoothing pass, guided by the same
            // transform texture, using shockStrength and shockRange.
            final ResultNode<GlTexture> rStGaussShockedTexture = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>() {{
                add(ResultNode.createPointNode(size, getContext().getMemoryMonitor(), "stGaussTexture", getRenderer().getExecutor()));
            }}, Arrays.asList(rStGaussTexture, rTfmTexture, EffectMemoryNodes.createParameterNode(new HashMap<String, Parameter<?>>() {{
                put("amount", getParameter("amount"));
            }})), new Node.Combiner<GlTexture>() {
                @Override
                public Task<GlTexture> combine(List<Object> results, List<Object> newNodes, CancellationToken token) {
                    try {
                        GlTexture texture = (GlTexture) results.get(0);
                        GlTexture inputTexture = (GlTexture)newNodes.get(0);
                        GlTexture tfmTexture = (GlTexture)newNodes.get(1);
                        Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) newNodes.get(2);

                        if (token != null && token.isCancellationRequested()) {
                            return Task.forResult(texture);
                        } else {
                            final NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(token);

                            oilpaintingShock(inputTexture.getWidth(), inputTexture.getHeight(), inputTexture.textureId, texture.textureId,
                                    tfmTexture.textureId, shockStrength, shockRange, contextHandle, true, taskIDProvider.getTaskId());

                            taskIDProvider.release();
                        }

                        return Task.forResult(texture);
                    } catch (Exception e) {
                        Log.e("OilPainting", "exception caught while trying to create destination texture");
                        e.printStackTrace();
                        return Task.forError(e);
                    }
                }
            });

            // A second smoothing pass on the shocked texture. It uses the current smoothness and a
            // fixed angle of 90 in place of gaussAngle, and its output is what the blend
            // instruction receives.
            final ResultNode<GlTexture> rShockedTexture = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>() {{
                add(ResultNode.createPointNode(size, getContext().getMemoryMonitor(), "stGaussTexture", getRenderer().getExecutor()));
            }}, Arrays.asList(rStGaussShockedTexture, rTfmTexture, EffectMemoryNodes.createParameterNode(new HashMap<String, Parameter<?>>() {{
                put("amount", getParameter("amount"));
            }})), new Node.Combiner<GlTexture>() {
                @Override
                public Task<GlTexture> combine(List<Object> results, List<Object> newNodes, CancellationToken token) {
                    try {
                        GlTexture texture = (GlTexture) results.get(0);
                        GlTexture inputTexture = (GlTexture)newNodes.get(0);
                        GlTexture tfmTexture = (GlTexture)newNodes.get(1);
                        Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) newNodes.get(2);

                        if (token != null && token.isCancellationRequested()) {
                            return Task.forResult(texture);
                        } else {
                            final NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(token);

                            oilpaintingStGauss(inputTexture.getWidth(), inputTexture.getHeight(), inputTexture.textureId, texture.textureId,
                                    tfmTexture.textureId, smoothness, 90.0f, contextHandle, true, taskIDProvider.getTaskId());

                            taskIDProvider.release();
                        }

                        return Task.forResult(texture);
                    } catch (Exception e) {
                        Log.e("OilPainting", "exception caught while trying to create destination texture");
                        e.printStackTrace();
                        return Task.forError(e);
                    }
                }
            });

            // Waits for both the uploaded texture and the final smoothed texture, so every stage
            // of the chain has run before the renderer is touched.
            Task<Number> result = ResultNode.createFromTransform(Arrays.<Node<?>>asList(rTexture, rShockedTexture), new MultiTransform<GlTexture, Number>() {

                @Override
                public Task<Number> applyAll(final List<GlTexture> inputs, CancellationToken token) {
                    return getContext().getRenderer().prepareEffect(OilPainting.this).onSuccess(new Continuation<Object, Number>() {
                        @Override
                        public Number then(Task<Object> task) throws Exception {
                            Number result = 0;
                            // The final texture is attached only when the active instructions are
                            // a BlendModeInstruction. The task then yields 100, otherwise 0, so
                            // callers can tell whether the result was wired in.
                            if (getContext().getRenderer().getActiveRenderInstructions() instanceof BlendModeInstruction) {
                                BlendModeInstruction bmi = (BlendModeInstruction) getContext().getRenderer().getActiveRenderInstructions();
                                // inputs follows the order of the node list, so index 1 is the
                                // final smoothed texture, not the plain upload at index 0.
                                bmi.getTexture(1).setInput(inputs.get(1));
                                bmi.markAllDirty();
                                result = 100;
                            }
                            return result;
                        }
                    });
                }
            }, token);
            return result;
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Shutting down lets queued whole-image calls finish while new submissions are refused.
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
            // A fresh executor starts no thread until a task is queued, so a later reuse still works.
            executor = Executors.newSingleThreadExecutor();
        }
        // The handle is cleared only on successful deletion. After a failure, the next
        // processImage keeps using the old handle instead of creating a new context.
        if (oilpaintingContextDelete(contextHandle)) {
            contextHandle = 0;
        } else {
            Log.e("OilPainting", "pizdec a ekel. cannot release context");
        }
        Logger.logError("cannot release context");
    }

    @Override
    protected synchronized boolean canDispose() {
        return true;
    }
}
