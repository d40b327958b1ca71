/*
 * Runs a GL dispersion brush, or a solid mask fill, and hands the result to the renderer's blend
 * instruction. processImage chains memory-managed nodes: the source copied at a size that fits GL
 * limits, that image uploaded as a source texture, and a destination texture that starts as the
 * same image and is then rewritten either by the native dispersion call or by clearing it to the
 * mask colour. Both textures then become blend inputs, with mask and fade set by brush mode. A
 * native context handle is created lazily and deleted on release, and a byte buffer loaded from
 * bitmaps goes to the native call with the textures.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;
import bolts.CancellationToken;

import com.renlenex.picore.gles.Glnative;
import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.MultiTransform;
import com.renlenex.picore.memory.Node;
import com.renlenex.picore.memory.ResultNode;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.cache.EffectMemoryNodes;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

public class DispersionEffect extends Effect {
    /**
     * Native dispersion context handle; 0 means none exists, processImage creates one on demand,
     * and onRelease deletes it and resets it to 0.
     */
    private long contextHandle = 0;
    /**
     * Passed to the native dispersion call and returned by getOutputImage; canDispose may set it
     * to null, after which processImage reallocates it.
     */
    private ImageData2 buffer;

    public DispersionEffect(EffectsContext context) {
        super(context);
        // Starts with a 512 by 512 buffer of 255 bytes, so the native call has data before any
        // bitmap arrives.
        allocateBuffer(512, 512, true);
    }

    private void allocateBuffer(int w, int h, boolean filled) {
        // The old buffer is released before replacement so its memory is not held alongside the
        // new one.
        if (buffer != null) {
            buffer.release();
        }
        buffer = new ImageData2(w, h, 1, Image.DataType.BUF);
        if (filled) {
            // When filled, every one of the w*h bytes becomes 255, so 512 by 512 writes 262,144
            // bytes; otherwise the contents stay as created.
            byte[] bytes = new byte[w * h];
            Arrays.fill(bytes, (byte) 255);
            buffer.getBuffer().put(bytes);
        }
    }

    @Override
    public Task<ImageData2> processImagePair(final ImageData2 source, final ImageData2 dest, Map<String, Parameter<?>> parameterMap, CancellationToken cancelToken) {
        // The pair path skips the effect and only copies source into dest; a failure in copyTo
        // comes back as a faulted task.
        return Task.call(new Callable<ImageData2>() {
            public ImageData2 call() throws Exception {
                source.copyTo(dest);
                return dest;
            }
        });
    }

    @Override
    public void update(Observable observable, Object o) {
        // setChanged is needed or Observable.notifyObservers does nothing; the original observable
        // is forwarded as the argument.
        setChanged();
        notifyObservers(observable);
    }

    @Override
    public Task<Number> processImage(final ImageData2 source, CancellationToken cancelToken) {
        // Returns a cancelled task before any native context or GL object is created.
        if (cancelToken != null && cancelToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        if (contextHandle == 0) {
            contextHandle = dispersionContextCreate();
        }

        // Keep the working size within the GL texture and renderbuffer limits
        float maxSize = Math.min(Glnative.getMaximumTextureSize(), Glnative.getMaximumRenderbufferSize());
        int w = source.getWidth();
        int h = source.getHeight();
        if (w > maxSize || h > maxSize) {
            // Both sides use one factor to keep the aspect ratio: with a limit of 4096, an 8000 by
            // 6000 image gives scale 0.512 and a 4096 by 3072 working size; the compound
            // assignments truncate toward zero.
            float scale = maxSize / Math.max(w, h);
            w *= scale;
            h *= scale;
        }
        final Point imageSize = new Point(w, h);
        // Node holding the source copied into an image of the working size; it depends on an image
        // allocation of imageSize and takes the source and size as inputs.
        final ResultNode<ImageData2> imageNode = ResultNode.createNode(getContext().getMemoryMonitor(),
                new ArrayList<Node<?>>() {{
                    add(EffectMemoryNodes.createImageNode(DispersionEffect.this, imageSize, "Source", getContext().getMemoryMonitor()));
                }},
                new ArrayList<Node<?>>() {{
                    add(Node.ofImageData(source));
                    add(Node.ofPoint(imageSize));
                }},
                new Node.Combiner<ImageData2>() {
                    @Override
                    public Task<ImageData2> combine(List<Object> dependencies, List<Object> input, CancellationToken token) {
                        ImageData2 output = (ImageData2) dependencies.get(0);
                        // copyAdaptive fills the node's working-size image from the source.
                        source.copyAdaptive(output);
                        return Task.forResult(output);
                    }
                });


        // Uploads the working-size image into a texture of the same size, created on the
        // renderer's executor.
        final ResultNode<GlTexture> sourceTexture = ResultNode.createNode(getContext().getMemoryMonitor(),
                new ArrayList<Node<?>>() {{
                    add(ResultNode.createPointNode(imageSize, getContext().getMemoryMonitor(), "sourceTexture", getRenderer().getExecutor()));
                }},
                new ArrayList<Node<?>>() {{
                    add(imageNode);
                }},
                new Node.Combiner<GlTexture>() {
                    @Override
                    public Task<GlTexture> combine(List<Object> dependencies, List<Object> input, CancellationToken token) {
                        GlTexture texture = (GlTexture) dependencies.get(0);
                        ImageData2 imageData2 = (ImageData2) input.get(0);
                        // Uploaded at the origin with linear filtering.
                        texture.updateSubRegion(0, 0, imageData2, GLES20.GL_LINEAR);
                        return Task.forResult(texture);
                    }
                });

        // Brush mode, mask colour and mask opacity come from the effect's current parameters at
        // call time, not from the parameter node; an opacity of 70 becomes 0.7.
        final int brushMode = ((EnumParameter) getParameters().get("brushMode")).getSelectedIndex();
        final ColorParameter maskColor = (ColorParameter) getParameters().get("maskColor");
        final float maskOpacity = ((NumericParameter) getParameters().get("maskOpacity")).getNumber().floatValue() / 100.0f;
        // canDispose may have dropped the buffer, so a filled 512 by 512 one is recreated before
        // the native call needs it.
        if (buffer == null) {
            allocateBuffer(512, 512, true);
        }
        // The transform receives the textures in list order, source first and destination second,
        // which is the order applyAll binds them.
        return ResultNode.createFromTransform(Arrays.asList(sourceTexture,
                ResultNode.createNode(getContext().getMemoryMonitor(),
                        new ArrayList<Node<?>>() {{
                            add(ResultNode.createPointNode(imageSize, getContext().getMemoryMonitor(), "destTexture", getRenderer().getExecutor()));
                        }},
                        Arrays.asList(sourceTexture, imageNode, EffectMemoryNodes.createParameterNode(getParameters())),
                        new Node.Combiner<GlTexture>() {
                            @Override
                            public Task<GlTexture> combine(List<Object> dependencies, List<Object> input, CancellationToken cancelToken) {
                                try {
                                    GlTexture destTexture = (GlTexture) dependencies.get(0);
                                    GlTexture inputTexture = (GlTexture) input.get(0);
                                    // This local shadows the buffer field: it is the working-size
                                    // image, while the native call below reads the field through
                                    // DispersionEffect.this.
                                    ImageData2 buffer = (ImageData2) input.get(1);
                                    Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) input.get(2);
                                    // The destination starts as a copy of the working image, so if
                                    // cancellation skips the drawing below it still holds the
                                    // unchanged picture.
                                    destTexture.updateSubRegion(0, 0, buffer, GLES20.GL_LINEAR);

                                    final int direction = ((NumericParameter) params.get("direction")).getNumber().intValue();
                                    final boolean autoDirection = ((NumericParameter) params.get("autoDirection")).getBooleanValue();
                                    final int stretch = ((NumericParameter) params.get("stretch")).getNumber().intValue();
                                    final int rotatability = ((NumericParameter) params.get("rotatability")).getNumber().intValue();
                                    final int size = ((NumericParameter) params.get("size")).getNumber().intValue();
                                    final int shape = ((EnumParameter) params.get("shape")).getSelectedIndex();
                                    final int borderSize = ((NumericParameter) params.get("backgroundWidth")).getNumber().intValue();

                                    // On cancellation all drawing is skipped and the destination
                                    // is returned as the plain copy.
                                    if (cancelToken == null || !cancelToken.isCancellationRequested()) {
                                        // A native task id tied to cancelToken, released after
                                        // either branch.
                                        NativeTaskIDProvider tasksHandler = new NativeTaskIDProvider(cancelToken);
                                        if (brushMode == 0) {
                                            int calculatedDirection = dispersion(
                                                    inputTexture.textureId,
                                                    destTexture.textureId,
                                                    DispersionEffect.this.buffer.getBuffer(), inputTexture.getWidth(),
                                                    inputTexture.getHeight(),
                                                    DispersionEffect.this.buffer.getWidth(),
                                                    DispersionEffect.this.buffer.getHeight(),
                                                    direction,
                                                    autoDirection,
                                                    stretch, rotatability, size, shape, borderSize, contextHandle,
                                                    tasksHandler.getTaskId());
                                            // A result of -1 means no direction; otherwise auto
                                            // mode is turned off and the found direction stored in
                                            // the effect's live parameters, so later runs reuse it
                                            // instead of recomputing.
                                            if (autoDirection && calculatedDirection != -1) {
                                                ((NumericParameter) getParameters().get("autoDirection")).setValue(false);
                                                ((NumericParameter) getParameters().get("direction")).setValue(calculatedDirection);
                                            }
                                        } else {
                                            // Mask brush: fill the destination texture with the mask color
                                            int[] buffers = new int[1];
                                            // A temporary framebuffer lets glClear write straight
                                            // into the destination texture.
                                            GLES20.glGenFramebuffers(1, buffers, 0);
                                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffers[0]);
                                            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                                                    GLES20.GL_TEXTURE_2D, destTexture.getTextureId(), 0);
                                            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                                            // An incomplete framebuffer is only logged, and the
                                            // texture keeps the plain copy.
                                            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                                                Logger.logError("fbo incomplete: " + status);
                                            } else {
                                                // Channels are scaled from 0–255 to 0–1, so 128
                                                // becomes about 0.502; alpha is always fully opaque.
                                                GLES20.glClearColor(maskColor.getRed() / 255.0f, maskColor.getGreen() / 255.0f, maskColor.getBlue() / 255.0f, 1.0f);
                                                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                                                // glFinish blocks until the clear has completed
                                                // before the texture is handed on.
                                                GLES20.glFinish();
                                            }
                                            // The framebuffer is deleted in both outcomes, so none
                                            // is left behind per call.
                                            GLES20.glDeleteFramebuffers(1, buffers, 0);
                                        }
                                        tasksHandler.release();
                                    }
                                    return Task.forResult(destTexture);
                                } catch (Exception e) {
                                    // Any failure is logged and returned as a faulted task rather
                                    // than thrown.
                                    Log.e("Dispersion", "exception caught while trying to create destination texture");
                                    e.printStackTrace();
                                    return Task.forError(e);
                                }
                            }
                        })),
                new MultiTransform<GlTexture, Number>() {
                    @Override
                    public Task<Number> applyAll(final List<GlTexture> input, CancellationToken token) {
                        // Waits for the renderer to prepare this effect before touching its active
                        // instructions.
                        return getContext().getRenderer().prepareEffect(DispersionEffect.this).onSuccess(new Continuation<Object, Number>() {
                            @Override
                            public Number then(Task<Object> task) throws Exception {
                                // Fade is 0 in dispersion mode and 1 minus mask opacity otherwise,
                                // so an opacity of 0.7 gives 0.3.
                                float opacity = brushMode != 0 ? 1.0f - maskOpacity : 0.0f;
                                int percentage = 0;
                                // Only a blend instruction is configured; any other instruction is
                                // left untouched and the result is 0.
                                if (DispersionEffect.this.getContext().getRenderer().getActiveRenderInstructions() instanceof BlendModeInstruction) {
                                    BlendModeInstruction instructions = (BlendModeInstruction) DispersionEffect.this.getContext().getRenderer().getActiveRenderInstructions();
                                    instructions.getTexture(0).setInput(input.get(0));
                                    instructions.getTexture(1).setInput(input.get(1));
                                    instructions.resetTextureColors();
                                    instructions.fade = opacity;

                                    // Mask mode uses the inverted mask, while dispersion mode
                                    // disables the mask entirely.
                                    instructions.setInvertMask(brushMode != 0);
                                    instructions.setDisableMask(brushMode == 0);
                                    instructions.setSourceInArgb(false);
                                    instructions.setPremultiplySource(true);
                                    instructions.setCopySourceAlpha(true);
                                    instructions.setDestInArgb(false);
                                    instructions.setPremultiplyDest(true);
                                    percentage = 100;
                                }
                                return percentage;
                            }
                        });
                    }
                }, cancelToken);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // A failed delete is only logged; the handle is cleared either way, so the next
        // processImage creates a fresh context.
        if (!dispersionContextDelete(contextHandle)) {
            Logger.logError("cannot release context");
        }
        contextHandle = 0;
    }

    @Override
    public boolean canDispose() {
        // Frees the buffer and always allows disposal; processImage rebuilds a default buffer if
        // it is needed again.
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        return true;
    }

    @Override
    public boolean isPreviewable() {
        // Preview is offered only for brush mode index 1; index 0 or any other index returns
        // false.
        return ((EnumParameter) getParameters().get("brushMode")).getSelectedIndex() == 1;
    }

    @Override
    public void onBitmapChanged(Bitmap bitmap) {
        // The buffer is reallocated, unfilled, only when missing or of a different size; otherwise
        // loadBitmap overwrites the existing one.
        if (buffer == null || buffer.getWidth() != bitmap.getWidth() || buffer.getHeight() != bitmap.getHeight()) {
            allocateBuffer(bitmap.getWidth(), bitmap.getHeight(), false);
        }
        buffer.getBuffer();
        buffer.loadBitmap(bitmap);
    }

    @Override
    public ImageData2 getOutputImage() {
        // Returns the buffer itself, which is null after canDispose until processImage or a bitmap
        // change recreates it.
        return buffer;
    }

    /**
     * The caller reads the returned int as a computed direction, with -1 meaning none.
     */
    public static native int dispersion(int iTexId, int oTexId, ByteBuffer iColorBuf, int iW, int iH, int oW, int oH, int dir, boolean autoDir, int stretch, int rot, int size, int shape, int fill, long ctx, int taskId);

    public static native long dispersionContextCreate();

    /**
     * The caller treats false as a failed release.
     */
    public static native boolean dispersionContextDelete(long ctx);


}
