/*
 * Base for effects that filter on the CPU progressively and show the result through the GPU blend
 * instruction. Each processImage call picks the next size from getMipmapSizes and builds a cached
 * node chain: a scaled source image, then an effect buffer that runs pre-process effects,
 * applyMipmap and post-process effects. It uploads that buffer into a texture on the render
 * executor and reports progress as a percentage. lastIndex and firstFrame carry progress between
 * calls. Fade and blend-mode parameters are split off so that they only drive the blend
 * instruction.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Point;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.CacheHash;
import com.renlenex.picore.memory.MultiTransform;
import com.renlenex.picore.memory.Node;
import com.renlenex.picore.memory.ResultNode;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.GLQuadInstruction;
import com.renlenex.picore.temp.BlendMode;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.cache.EffectMemoryNodes;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;

/**
 * Effect that is rendered progressively: each call to processImage renders the image
 * one size further along the sizes of {@link #mipmapSizes} chosen for it.
 */

public abstract class MipmapEffect extends Effect implements MultiEffect {
    /**
     * Index into the current size list of the last level that finished rendering; it is advanced
     * only after a successful frame.
     */
    private int lastIndex;
    /**
     * True until a level has rendered; it forces the next frame back to index 0 whatever lastIndex
     * holds.
     */
    private boolean firstFrame;

    /**
     * Effects run before and after applyMipmap inside the effect buffer node; both lists start
     * empty, and getEffects hands out these same lists.
     */
    private List<Effect> preProcessEffects;
    private List<Effect> postProcessEffects;

    //0 - 512x512    1 - 768x768     2 - 1024x1024      3 - 1280x1280    4 - 1536x1536    5 - 1792x1792
    //6 - 2048x2048  7 - 2304x2304   8 - 2560x2560     9 - 2816x2816    10 - 3072x3072   11 - 3328x3328
    //12 - 3584x3584 13 - 3840x3840  14 - 4096x4096
    public final static Point[] mipmapSizes = {
            new Point(512, 512),         //0
            new Point(768, 768),         //1
            new Point(1024, 1024),       //2
            new Point(1280, 1280),       //3
            new Point(1536, 1536),       //4
            new Point(1792, 1792),       //5
            new Point(2048, 2048),       //6
            new Point(2304, 2304),       //7
            new Point(2560, 2560),       //8
            new Point(2816, 2816),       //9
            new Point(3072, 3072),       //10
            new Point(3328, 3328),       //11
            new Point(3584, 3584),       //12
            new Point(3840, 3840),       //13
            new Point(4096, 4096)        //14
    };
    private static final List<Point> lowSizes = new ArrayList<Point>() {
        {
            add(mipmapSizes[0]);
            add(mipmapSizes[2]);
        }
    };
    private static final List<Point> midSizes = new ArrayList<Point>() {
        {
            add(mipmapSizes[1]);
            add(mipmapSizes[4]);
        }
    };
    private static final List<Point> sizeCopy = new ArrayList<>(midSizes);

    protected MipmapEffect(EffectsContext context) {
        super(context);

        preProcessEffects = new ArrayList<>();
        postProcessEffects = new ArrayList<>();

        resetState();
    }

    /**
     * Returns the integer value of the first fade-typed parameter met while iterating the fade
     * map, or 0 when there is none; callers divide it by 100.
     */
    protected int getFade() {
        int fade = 0;
        for (Map.Entry<String, Parameter<?>> entry : getFadeParams().entrySet()) {
            String name = entry.getKey();
            Parameter<?> param = entry.getValue();
            if ("kParameterFade".equals(param.getParameterType())) {
                fade = ((Number) ((NumericParameter) param).getNumber()).intValue();
                break;
            }
        }
        return fade;
    }

    /**
     * Subclasses do the CPU filtering here, from inputImage into outputImage. It runs on the
     * context executor, and the provider's native id is released once it returns or throws.
     */
    protected abstract void applyMipmap(final ImageData2 inputImage, final ImageData2 outputImage, final Map<String, Parameter<?>> params,
                                        final CancellationToken ct, NativeTaskIDProvider nativeIDProvider);

    private void resetState() {
        lastIndex = 0;
        firstFrame = true;
    }

    @Override
    public Task<ImageData2> processImagePair(final ImageData2 inputImage, final ImageData2 outputImage, final Map<String, Parameter<?>> params, final CancellationToken ct) {
        // Runs applyMipmap as a task on the context executor, bound to the cancellation token.
        return Task.call(new Callable<ImageData2>() {
            @Override
            public ImageData2 call() throws Exception {

                NativeTaskIDProvider nativeIDProvider = new NativeTaskIDProvider(ct);

                try {
                    Logger.logError("Starting Apply");
                    applyMipmap(inputImage, outputImage, params, ct, nativeIDProvider);
                    Logger.logError("EndApply");
                } finally {
                    // Released in finally, so the native instance is interrupted and its id
                    // returned even when applyMipmap throws.
                    nativeIDProvider.release();
                }

                return outputImage;
            }
        }, getContext().getExecutor(), ct);
    }

    @Override
    public Task<Number> processImage(final ImageData2 inputImage, final CancellationToken ct) {
        Logger.logError("Updaterenderinstructionsstart");
        final RenderTarget renderTarget = getContext().getRenderer();

        Point origSize = new Point(inputImage.getWidth(), inputImage.getHeight());


        final List<Point> sizes = getMipmapSizes(origSize);
        // Steps to the level after the last one rendered, clamped to the final entry. With sizes
        // [768, full] the frames go 0, 1, 1, …, and the first frame after a reset is always 0.
        int incRaw = lastIndex + 1;
        incRaw = Math.max(0, incRaw);
        int indRaw = Math.min(sizes.size() - 1, incRaw);
        final int nextIndex = firstFrame ? 0 : indRaw;
        final Point nextSize = sizes.get(nextIndex);

        // Fits the full-size level to the image first, then fits the current level inside that. A
        // 4000x3000 image against a 768x768 level gives ratio 0.192 and 768x576; levels at least
        // 99% of the image keep the image's own size.
        final Point nextFitMaxSize = fitSize(origSize, sizes.get(sizes.size() - 1));
        final Point nextFitSize = fitSize(nextFitMaxSize, nextSize);

        // Image node sized to this level, which becomes the source buffer's value.
        ArrayList<Node<?>> parents = new ArrayList<Node<?>>() {{
            add(EffectMemoryNodes.createImageNode(MipmapEffect.this, nextFitSize, "Source", getContext().getMemoryMonitor()));
        }};

        // The level index is a dependency of the source buffer node, so that node depends on which
        // level is being built.
        ArrayList<Node<?>> bufferDependencies = new ArrayList<Node<?>>() {{
            add(Node.ofHash(CacheHash.fromNumber(nextIndex)));
        }};

        Node.Combiner<ImageData2> combiner = new Node.Combiner<ImageData2>() {
            @Override
            public Task<ImageData2> combine(final List<Object> nodeValues, List<Object> bufferDepValues, CancellationToken ct) {

                // Checks cancellation before any copy work is done.
                if (ct.isCancellationRequested()) return Task.cancelled();
                Logger.logError("Updaterenderinstrution ORIGINAL SCALE");
                final ImageData2 origImage = (ImageData2) nodeValues.get(0);
                // Hands the level-sized node image to copyAdaptive on the input and returns that
                // image as the source buffer.
                inputImage.copyAdaptive(origImage);
                return Task.forResult(origImage);
            }
        };

        Node<ImageData2> sourceBufferNode = ResultNode.createNode(getContext().getMemoryMonitor(), parents, bufferDependencies, combiner);
        sourceBufferNode.name = "mipmap source buffer for index";
        //create effect buffer node
        ResultNode<ImageData2> effectBufferNode =
                createEffectBufferNode(nextFitSize, sourceBufferNode, EffectMemoryNodes.createParameterNode(getPassthroughParams()), renderTarget.getExecutor());

        // Stops before building the final transform if cancellation arrived during node setup.
        if (ct.isCancellationRequested()) return Task.cancelled();
        // The transform's single input is the effect buffer; its result is the coverage percentage
        // that this call returns.
        return ResultNode.createFromTransform(new ArrayList<Node<?>>() {{
            add(effectBufferNode);
        }}, new MultiTransform<ImageData2, Number>() {
            @Override
            public Task<Number> applyAll(final List<ImageData2> list, CancellationToken ct) {

                // Starting from an already completed task moves the rest of the work onto the
                // render target's executor.
                return Task.forResult(null).continueWithTask(new Continuation<Object, Task<Number>>() {
                    @Override
                    public Task<Number> then(Task<Object> task) throws Exception {
                        // Because this is onSuccess, a failed or cancelled prepareEffect skips the
                        // upload and leaves lastIndex and firstFrame unchanged.
                        return getContext().getRenderer().prepareEffect(MipmapEffect.this).onSuccess(new Continuation<Object, Number>() {
                            @Override
                            public Number then(Task<Object> task) throws Exception {

                                Logger.logError("Updaterenderinstrution USENODES");

                                GlTexture outputTexture = getRenderer().obtainTexture(getRenderer().getSource().getWidth(),
                                        getRenderer().getSource().getHeight());
                                //copy  list.get(0) returned ImageData to internal texture
                                boolean scaleCase = nextFitSize.x != outputTexture.getWidth() ||
                                        nextFitSize.y != outputTexture.getHeight();
                                // Writes the level image at offset 0,0 into a texture the size of
                                // the renderer's source. Nearest filtering is used when the level
                                // does not match the texture's size, and linear filtering when it
                                // does.
                                outputTexture.updateSubRegion(0, 0, list.get(0), scaleCase ? GL_NEAREST : GL_LINEAR);
                                //prepare blend instruction
                                BlendModeInstruction renderer = (BlendModeInstruction) renderTarget.getActiveRenderInstructions();
                                // The fade parameter is a percentage: 50 becomes 0.5.
                                renderer.fade = getFade() / 100f;
                                renderer.setBlendMode(getBlendMode());

                                //update secondary texture
                                GLQuadInstruction.GLQuadTexture texture = renderer.getTexture(1);
                                // Fraction of the texture that holds the level, for example
                                // 768/4000 = 0.192. These coordinate entries of texture 1 are set
                                // to it, so it samples only the written region.
                                float widthScaler = nextFitSize.x / (float) outputTexture.getWidth();
                                float heightScaler = nextFitSize.y / (float) outputTexture.getHeight();
                                float[] texCoords = texture.getTexCoords();
                                texCoords[0] = widthScaler;
                                texCoords[1] = heightScaler;
                                texCoords[2] = widthScaler;
                                texCoords[5] = heightScaler;

                                // Flags the texture so that the changed coordinates are picked up.
                                texture.markDirty();

                                renderer.setPremultiplyDest(isPremultiplyDest());
                                renderer.setPremultiplySource(isPremultiplySource());
                                renderer.setCopySourceAlpha(isCopySourceAlpha());
                                renderer.setInvertMask(isInvertMask());

                                // Progress is recorded only here, after the texture and the blend
                                // instruction are set up.
                                lastIndex = nextIndex;
                                firstFrame = false;
                                Logger.logError("Updaterenderinstrution USENODES END");
                                // With two levels this returns 20 for level 0 and 100 for the last
                                // level.
                                return computeCoverage(nextIndex, 0, sizes.size() - 1);
                            }
                        });
                    }
                }, renderTarget.getExecutor(), ct);
            }
        }, ct);
    }

    BlendMode getBlendMode() {
        // Uses the blend mode parameter only when it was split into the fade map; otherwise the
        // mode is NORMAL. The selected index is used as a BlendMode ordinal.
        EnumParameter blendParam = (EnumParameter) getParameter("blendmode");
        BlendMode blendMode = BlendMode.NORMAL;
        if (blendParam != null && getFadeParams().containsValue(blendParam)) {
            blendMode = BlendMode.values()[blendParam.getSelectedIndex()];
        }
        return blendMode;
    }

    /**
     * Compares pixel counts and returns 1, -1 or 0.
     */
    private int compareArea(final Point a, final Point b) {
        int axb = a.x * a.y;
        int bxb = b.x * b.y;
        return axb > bxb ? 1 : (axb < bxb ? -1 : 0);
    }

    private enum ImageType {
        SMALL("small"),
        MEDIUM("medium"),
        LARGE("large");
        private String value;

        ImageType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Picks the size class from the image area: up to 1280x1280 is small, up to 2048x2048 medium,
     * and anything larger is large. 1920x1080, at 2,073,600 pixels, counts as medium. Each
     * configured index selects a mipmapSizes entry, and a negative index stands for the image's
     * own size.
     */
    public List<Point> getMipmapSizes(final Point imageSize) {
        List<Point> sizes = null;
        final List<Number> indexes = (List<Number>) getValueForKeys(new String[]{"mipmap", (compareArea(imageSize, mipmapSizes[3]) < 1) ?
                ImageType.SMALL.toString() : (compareArea(imageSize, mipmapSizes[6]) < 1) ?
                ImageType.MEDIUM.toString() : ImageType.LARGE.toString()
        });
        if (null != indexes) {
            sizes = new ArrayList<>();
            for (final Number mipmapIndex : indexes) {
                final int index = mipmapIndex.intValue();
                sizes.add(index >= 0 ? mipmapSizes[index] : null);
            }
        }
        // Without a configured list, LOW devices step through 512 and then full size; all others
        // step through 768 and then full size.
        if (null == sizes) {
            sizes = new ArrayList<>();
            switch (getContext().getDeviceType()) {
                case LOW:
                    sizes.add(mipmapSizes[0]);
                    sizes.add(null);
                    break;
                default:
                    sizes.add(mipmapSizes[1]);
                    sizes.add(null);
                    break;
            }
        }
        // The first null placeholder is replaced by a copy of the image size.
        final int index = sizes.indexOf(null);
        if (index >= 0) {
            sizes.set(index, new Point(imageSize));
        }
        // Removes duplicate sizes but keeps their order; a 768x768 image with [768, full]
        // collapses to a single level.
        return new ArrayList<>(new LinkedHashSet<>(sizes));
    }

    @Override
    protected Map<String, Parameter<?>> createParameters() {
        Map<String, Parameter<?>> map = super.createParameters();

        // Splits the new map into the fade map and the passthrough map.
        cacheParams(map);

        return map;
    }


    @Override
    public void update(Observable o, Object arg) {
        setChanged();
        // Fade and blend mode only alter blending, so changing them keeps progress; any other
        // change restarts from the first level.
        if (!getFadeParams().containsValue(o)) {
            resetState();
        }
        notifyObservers(o);
    }


    /**
     * Returns a new fade or blend mode parameter with value 0 for those types, and null for any
     * other type.
     */
    private Parameter<?> mapParameter(Parameter<?> originalParam, String originalName) {
        Parameter<?> newParam = null;
        if ("kParameterFade".equals(originalParam.getParameterType())) {
            newParam = Parameter.createFadeParameter(0);
        } else if ("kParameterBlendMode".equals(originalParam.getParameterType())) {
            newParam = Parameter.createBlendModeParameter(0);
        }
        return newParam;
    }

    private Map<String, Parameter<?>> fadeParams;
    private Map<String, Parameter<?>> passthroughParams;

    /**
     * Built once, on the first call. A fade or blend mode parameter goes into fadeParams under its
     * name, while passthroughParams gets the zero-valued replacement. Every other parameter goes
     * into passthroughParams only. The effect buffer node therefore never sees the live fade or
     * blend mode values.
     */
    private void cacheParams(Map<String, Parameter<?>> params) {
        if (null == fadeParams) {
            fadeParams = new HashMap<>();
            passthroughParams = new HashMap<>();

            for (Map.Entry<String, Parameter<?>> entry : params.entrySet()) {
                String name = entry.getKey();
                Parameter<?> param = entry.getValue();

                Parameter<?> newParam = mapParameter(param, name);
                if (null != newParam) {
                    passthroughParams.put(name, newParam);
                    fadeParams.put(name, param);
                } else {
                    passthroughParams.put(name, param);
                }
            }
        }
    }

    public Map<String, Parameter<?>> getFadeParams() {
        cacheParams(getParameters());
        return fadeParams;
    }

    private Map<String, Parameter<?>> getPassthroughParams() {
        cacheParams(getParameters());
        return passthroughParams;
    }

    /**
     * Builds the node that produces the filtered level. Its parent is a destination image of
     * nextSize. Its dependencies are the source buffer, the passthrough parameters and this
     * instance's hash code.
     */
    private ResultNode<ImageData2> createEffectBufferNode(final Point nextSize, Node<ImageData2> sourceBufferNode, final Node<Map<String, Parameter<?>>> parameterNodes, Executor executor) {

        ResultNode<ImageData2> effectBufferNode = ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>() {{
                    add(EffectMemoryNodes.createImageNode(MipmapEffect.this, nextSize, "Destination", getContext().getMemoryMonitor()));
                }},

                new ArrayList<Node<?>>() {{
                    add(sourceBufferNode);
                    add(parameterNodes);
                    add(ResultNode.ofLong(MipmapEffect.this.hashCode()));
                }},

                new Node.Combiner<ImageData2>() {

                    public Task<ImageData2> combine(List<Object> nodeValues, List<Object> dependencies, CancellationToken ct) {
                        Logger.logError("GET EFFECT NODe");

                        if (ct.isCancellationRequested()) return Task.cancelled();

                        //extracting parent node result
                        final ImageData2 origImage = (ImageData2) dependencies.get(0);
                        // dependencies.get(0) is the source buffer's value and nodeValues.get(0)
                        // is the destination image.
                        final ImageData2 dest = (ImageData2) nodeValues.get(0);

                        // With pre- or post-process effects present, the image is routed through a
                        // temporary work image; without them, the effect writes straight from
                        // source to destination.
                        if (MipmapEffect.this.getEffects(ProcessType.PreProcess).size() != 0 || MipmapEffect.this.getEffects(ProcessType.PostProcess).size() != 0) {

                            //Data Flow
                            //PreProcess: origImage ->> dest
                            //Effect: dest ->> workImage
                            //PostProcess: workImage ->> dest

                            MipmapEffect.this.runEffects(MipmapEffect.this.getEffects(ProcessType.PreProcess), origImage, dest, ct);

                            // The work image copies the source's size and channel count.
                            final ImageData2 workImage = new ImageData2(origImage.getWidth(), origImage.getHeight(), origImage.getChannels(), Image.DataType.BMP);
                            try {
                                // Blocks until this effect's own processImagePair finishes; on
                                // interrupt the work image is freed and the node returns a
                                // cancelled task.
                                MipmapEffect.this.processImagePair(dest, workImage, MipmapEffect.this.getPassthroughParams(), ct).waitForCompletion();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                workImage.release();
                                return Task.cancelled();
                            }
                            MipmapEffect.this.runEffects(MipmapEffect.this.getEffects(ProcessType.PostProcess), workImage, dest, ct);
                            workImage.release();
                            return Task.forResult(dest);

                        }

                        return MipmapEffect.this.processImagePair(origImage, dest, MipmapEffect.this.getPassthroughParams(), ct);
                    }
                });
        effectBufferNode.name = "mipmap effect buffer";
        return effectBufferNode;
    }

    /**
     * Config flags default to true when absent; invertMask is the exception and defaults to false.
     */
    private boolean isPremultiplySource() {
        Boolean premultiplySource = (Boolean) getConfig().get("premultiplySource");
        return null == premultiplySource || premultiplySource;
    }

    private boolean isPremultiplyDest() {
        Boolean premultiplyDest = (Boolean) getConfig().get("premultiplyDest");
        return null == premultiplyDest || premultiplyDest;
    }

    boolean isCopySourceAlpha() {
        Boolean copySourceAlpha = (Boolean) getConfig().get("copySourceAlpha");
        return null == copySourceAlpha || copySourceAlpha;
    }

    private boolean isInvertMask() {
        Boolean invertMask = (Boolean) getConfig().get("invertMask");
        return null == invertMask ? false : invertMask;
    }


    @Override
    public void onRelease() {
        super.onRelease();
        resetState();
    }

    // Percentage of the summed areas of the levels min..max that is covered up to level start.
    private int computeCoverage(final int start, final int min, final int max) {
        // Level i counts as 4^i. With three levels the total is 21, so level 0 gives 5%, level 1
        // (5/21) gives 24% and level 2 gives 100%, rounding half up.
        double last = 0;
        double total = 0;
        for (int i = min; i <= max; i++) {
            double amount = (long) 1 << (i * 2);
            if (start >= i) {
                last += amount;
            }
            total += amount;
        }
        return (int) (last * 100 / total + 0.5);
    }

    /**
     * Scales src to fit inside dst, keeping its aspect ratio and never enlarging it. A ratio of
     * 0.99 or more returns src itself; otherwise coordinates are rounded to the nearest integer.
     */
    public static Point fitSize(final Point src, final Point dst) {
        final float ratio = Math.min(dst.x / (float) src.x, dst.y / (float) src.y);
        if (ratio >= 0.99) {
            return src;
        }
        return new Point((int) (src.x * ratio + 0.5), (int) (src.y * ratio + 0.5));
    }

    /**
     * Returns the index of the first level whose side covers the larger image dimension: 1920x1080
     * gives 6 (2048). Anything above 4096 gives mipmapSizes.length, 15, one past the last index.
     */
    public static int indexForSize(final Point actualSize) {
        int index = 0;
        int maxSize = Math.max(actualSize.x, actualSize.y);
        while (index < mipmapSizes.length && mipmapSizes[index].x < maxSize) {
            index++;
        }
        return index;
    }

    @Override
    protected boolean canDispose() {
        return true;
    }


    /**
     * Returns the live list for the given slot, so callers add or remove effects on it directly.
     */
    public List<Effect> getEffects(ProcessType pt) {
        List<Effect> values = null;
        switch (pt) {
            case PreProcess:
                values = preProcessEffects;
                break;
            case PostProcess:
                values = postProcessEffects;
                break;
        }
        return values;
    }

    /**
     * Runs the effects in sequence, alternating between two private copies so that each effect
     * reads the previous effect's output.
     */
    private void runEffects(List<Effect> effects, ImageData2 src, ImageData2 dest, CancellationToken ct) {
        dest.getBitmap();

        // A null or empty list just copies src to dest.
        if (effects == null || effects.size() == 0) {
            //no post-processing, just copy image
            src.copyTo(dest);
            return;
        }
        ImageData2 current = new ImageData2(src.getWidth(), src.getHeight(), src.getChannels(), Image.DataType.BMP).copyFrom(src);
        ImageData2 result = new ImageData2(dest.getWidth(), dest.getHeight(), dest.getChannels(), Image.DataType.BMP).copyFrom(dest);
        ImageData2 buffer = current;
        for (Effect effect : effects) {
            try {
                // Waits for each effect to finish. A MipmapEffect's output is then blended with
                // its input, using that effect's fade and blend mode but this effect's premultiply
                // and copy-alpha settings, and the result is written back into result.
                effect.processImagePair(current, result, effect.getParameters(), ct).waitForCompletion();

                if (effect instanceof MipmapEffect) {
                    int fade = ((MipmapEffect) effect).getFade();
                    BlendMode blendMode = ((MipmapEffect) effect).getBlendMode();
                    blend(current.getBuffer(), result.getBuffer(), null, result.getBuffer(),
                            src.getWidth(), src.getHeight(), isPremultiplySource(), isCopySourceAlpha(), isPremultiplyDest(),
                            blendMode.ordinal(), fade, false, 0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The swap keeps the latest output in current. After the loop, buffer and current name
            // the same image, which is copied to dest before both copies are released.
            buffer = result;
            result = current;
            current = buffer;
        }
        buffer.copyTo(dest);
        current.release();
        result.release();
    }
}
