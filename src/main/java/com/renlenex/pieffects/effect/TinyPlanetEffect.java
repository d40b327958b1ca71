/*
 * Produces a tiny-planet view by wrapping the image around a centre point. The CPU path in
 * processImagePair runs on the context executor. It warps into the output buffer with
 * tinyPlanet4buf, then blends with the mode chosen by "blendmode"; each native call holds its own
 * task id, released right after. The GPU path in processImage builds a fragment shader once, feeds
 * it the current parameters as uniforms and renders the source into a square texture. After
 * prepareEffect it configures the active blend instruction. The shader and framebuffer persist
 * between calls until onRelease frees them.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.UniformInstruction;
import com.renlenex.picore.temp.gles2.GLUniform;
import com.renlenex.picore.temp.gles2.GlFramebuffer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

/**
 * processImagePair runs a native tiny-planet warp and then a blend on CPU buffers; processImage draws
 * a GPU version with a fragment shader into a square texture and sets up the active blend
 * instruction.
 */
public class TinyPlanetEffect extends Effect {
    /**
     * Built on the first processImage call and reused until onRelease releases it and sets it to
     * null.
     */
    private UniformInstruction shaderProgram;
    /**
     * Created by processImage when it is null or disposed; onRelease releases it and clears it.
     */
    private GlFramebuffer glRenderer;

    public TinyPlanetEffect(EffectsContext context) {
        super(context);
    }

    @Override
    public Task<ImageData2> processImagePair(final ImageData2 inDrawable,
                                               final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                                               final CancellationToken token) {
        // An already cancelled token returns a cancelled task without scheduling any work; a null
        // token skips this check.
        if((token != null && token.isCancellationRequested())) {
            return Task.cancelled();
        }
       return Task.call(new Callable<ImageData2>() {
            @Override
            public ImageData2 call() throws Exception {
                final NativeTaskIDProvider tidProvider = new NativeTaskIDProvider(token);
                // The warp writes into outDrawable's buffer with zoom fixed at 1; the params map
                // is not read on this path.
                tinyPlanet4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), 1f, 0, true, tidProvider.getTaskId());
                // Released before the blend, which takes a fresh id from its own provider.
                tidProvider.release();

                final Parameter<?> blendmode = getParameter("blendmode");
                // Falls back to blend mode 0 when the effect has no "blendmode" parameter.
                final int bm = blendmode != null ? ((EnumParameter) blendmode).getSelectedIndex() : 0;

                final NativeTaskIDProvider tidProvider2 = new NativeTaskIDProvider(token);
                // outDrawable's buffer is passed both as a source and as the destination, and the
                // third buffer slot is null.
                blending(inDrawable.getBuffer(), outDrawable.getBuffer(), null, outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), outDrawable.getWidth(), outDrawable.getHeight(),
                        true, true, true, bm, 0, true, tidProvider2.getTaskId());
                tidProvider2.release();

                // Returns the same outDrawable instance, which now holds the blended result.
                return outDrawable;
            }
        }, getContext().getExecutor(), token);

    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public Task<Number> processImage(ImageData2 inDrawable, final CancellationToken token) {
        // Values are read from getParameters() on every call, so each render uses the current
        // settings.
        final float zoom = ((NumericParameter) getParameters().get("zoom")).getNumber().floatValue();
        final float rotate = ((NumericParameter) getParameters().get("rotate")).getNumber().floatValue();
        // Blur becomes a fraction, so 30 becomes 0.3. The shader compares it with angles in
        // radians to size the seam blend.
        final float blur = ((NumericParameter) getParameters().get("blur")).getNumber().floatValue() / 100;
        final float linear = ((NumericParameter) getParameters().get("linear")).getNumber().floatValue();
        final float fromTop = ((NumericParameter) getParameters().get("fromTop")).getNumber().floatValue();
        // The horizon is centred on 50: 50 gives 0, 100 gives 0.5 and 0 gives -0.5. The sign picks
        // which shader branch shifts y.
        final float horizont = (((NumericParameter) getParameters().get("horizont")).getNumber().floatValue() - 50) / 100;

        // Higher zoom slider values give a smaller shader zoom: 0 gives 5 and 50 gives 2.5. A
        // value of 100 gives 0, which the floor below lifts to 0.1 so that r *= zoom never
        // collapses to zero.
        float sZoom = (100 - zoom) / 20;
        if (sZoom < 0.1f)
            sZoom = 0.1f;
        final float moveZoom = sZoom;


        final RenderTarget target = getContext().getRenderer();

        // Built only once; later calls reuse the program and only update its uniforms.
        if (shaderProgram == null) {
                shaderProgram = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    // Sd points from each texture coordinate to the centre. Its angle picks the
                    // source column; that angle is 1.5π plus rotate converted from degrees,
                    // reduced by π when Sd.x is negative and wrapped once past 2π. Its length r
                    // picks the row, first reduced by r²/1.5 when linear is 0 and then scaled by
                    // zoom. The column works out to (angle + blur) / (2π + blur), because dividing
                    // ownPart1 by parts cancels parts. Within blur of 2π, a second sample near
                    // column 0 is mixed in with weight 1 − (2π − angle) / blur. Reading .gbar then
                    // writing .argb keeps the original r, g, b, a order.
                    return
                            "precision highp float;\n" +
                                    "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                                    "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                                    "\n" +
                                    "uniform float height;\n" +
                                    "uniform float zoom;\n" +
                                    "uniform float rotate;\n" +
                                    "uniform float blur;\n" +
                                    "uniform float linear;\n" +
                                    "uniform float fromTop;\n" +
                                    "uniform float horizont;\n" +
                                    "\n" +
                                    "#define M_PI 3.14159265358979323846\n" +
                                    "#define M_2PI (2.0*M_PI)\n" +
                                    "\n" +
                                    "\n" +
                                    "void main()\n" +
                                    "{\n" +
                                    "\tvec2 Sd = 0.5 - vTextCoords[0];\n" +
                                    "\tfloat angle = M_PI * 1.5 + rotate * M_PI/180.0 + atan(Sd.y / Sd.x);\n" +
                                    "\t\n" +
                                    "\tif(Sd.x < 0.0)\n" +
                                    "\t\tangle -= M_PI ;\n" +
                                    "\t\n" +
                                    "\tif(angle > M_2PI)\n" +
                                    "\t\tangle -= M_2PI;\n" +
                                    "\t\n" +
                                    "\tfloat r = length(Sd);\n" +
                                    "\t\n" +
                                    "\tif(linear == 0.0)\n" +
                                    "\t\tr -= r * r /1.5;\n" +
                                    " \n" +
                                    "\tif((r  > (1.0 / zoom)) && (zoom > 1.0))\n" +
                                    "\t\tr = (1.0 - zoom / height) - (r * zoom - 1.0) / 5.0;\n" +
                                    "\telse\n" +
                                    "\t\tr *= zoom;\n" +
                                    " \n" +
                                    "\tfloat parts = r * 8.0;\n" +
                                    "\tfloat angleShift1 = ((M_2PI + blur) / parts);\n" +
                                    "\tfloat ownPart1 = (angle + blur) / angleShift1;\n" +
                                    "\t\n" +
                                    "\tfloat y = r;\n" +
                                    "\tif(horizont  > 0.0)\n" +
                                    "\t\ty -= horizont * angle * r/M_2PI;\n" +
                                    "\telse if(horizont < 0.0)\n" +
                                    "\t\ty -= horizont * angle * (1.0 - r)/M_2PI;\n" +
                                    "\t\n" +
                                    "\tif(fromTop < 1.0)\n" +
                                    "\t\ty =  1.0 - y;\n" +
                                    "\t\n" +
                                    "\tvec4 color;\n" +
                                    "\t\n" +
                                    "\tif(angle > M_2PI - blur)\n" +
                                    "\t{\n" +
                                    "\t\tfloat angle1 = angle + blur - M_2PI;\n" +
                                    "\t\tfloat y1 = r;\n" +
                                    "\t\t\n" +
                                    "\t\tif (horizont  > 0.0)\n" +
                                    "\t\t\ty1 -= horizont * (angle1 - blur) * r/M_2PI;\n" +
                                    "\t\t\n" +
                                    "\t\tif (horizont < 0.0)\n" +
                                    "\t\t\ty1 -= horizont * (angle1 - blur) * (1.0 - r)/M_2PI;\n" +
                                    "\t\t\n" +
                                    "\t\tif (fromTop < 1.0)\n" +
                                    "\t\t\ty1 =  1.0- y1;\n" +
                                    "\t\t\n" +
                                    "\t\tfloat ownPart2 = angle1 / angleShift1;\n" +
                                    "\t\tfloat blurStrange = (M_2PI - angle)/blur;\n" +
                                    "\t\t\n" +
                                    "\t\tcolor = (texture2D(uTextures[0], vec2(ownPart1 / parts , y)).gbar*blurStrange) + (texture2D(uTextures[0], vec2(ownPart2 / parts, y1)).gbar*(1.0-blurStrange));\n" +
                                    "\t}\n" +
                                    "\telse\n" +
                                    "\t{\n" +
                                    "\t\tcolor = texture2D(uTextures[0], vec2(ownPart1 / parts, y)).gbar;\n" +
                                    "\t}\n" +
                                    "\t\n" +
                                    "\tgl_FragColor = color.argb;\n" +
                                    "}\n";
                }
            };
        }

        // Compiles the program whenever it is not yet initialized, which includes each new
        // instance built above; this runs before any uniform is set.
        if (!shaderProgram.isInitialized())
            shaderProgram.load();
        if (glRenderer == null || glRenderer.isDisposed())
            glRenderer = new GlFramebuffer(getRenderer().getExecutor());

        GlTexture mSourceTexture = getRenderer().getSource();

        // The square target keeps the source's pixel area, rounded. For example, 1600×900 gives
        // sqrt(1,440,000) = 1200, so the target is 1200×1200.
        final int size = (int) (Math.sqrt(mSourceTexture.getWidth() * mSourceTexture.getHeight()) + 0.5);

        final GlTexture moveTexture = getRenderer().obtainTexture(size, size);

        // The texture height feeds the "height" uniform, which the shader uses as 1.0 - zoom /
        // height when r exceeds 1/zoom and zoom is above 1.
        float height = moveTexture.getHeight();

        // Clears earlier texture colours before binding the current source to slot 0, which the
        // shader samples as uTextures[0].
        shaderProgram.resetTextureColors();
        shaderProgram.getTexture(0).setInput(mSourceTexture);

        shaderProgram.setUniform("height", height, GLUniform.UniformType.f1);
        shaderProgram.setUniform("zoom", moveZoom, GLUniform.UniformType.f1);
        shaderProgram.setUniform("rotate", rotate, GLUniform.UniformType.f1);
        shaderProgram.setUniform("blur", blur, GLUniform.UniformType.f1);
        shaderProgram.setUniform("linear", linear, GLUniform.UniformType.f1);
        shaderProgram.setUniform("fromTop", fromTop, GLUniform.UniformType.f1);
        shaderProgram.setUniform("horizont", horizont, GLUniform.UniformType.f1);

        getRenderer().getInstructionRenderer().render(shaderProgram, moveTexture);

        // The returned number is a progress value. It is 100 once the active render instructions
        // are a BlendModeInstruction and have been configured, and 0 otherwise.
        return target.prepareEffect(this).continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> task) throws Exception {
                final int progress;
                if (target.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                    progress = 100;
                    final BlendModeInstruction blendInstructions = (BlendModeInstruction) target.getActiveRenderInstructions();
                    blendInstructions.resetTextureColors();

                    final NumericParameter param = (NumericParameter) getParameter("fade");
                    if(param != null) {
                        // Fade becomes a fraction, so 40 gives 0.4. Without a "fade" parameter the
                        // instruction keeps its current fade.
                        final float fade = param.getNumber().floatValue() / 100f;
                        blendInstructions.fade = fade;
                    }
                    blendInstructions.setCopySourceAlpha(true);
                    blendInstructions.setPremultiplyDest(true);
                    blendInstructions.setPremultiplySource(true);
                } else {
                    progress = 0;
                }
                return progress;
            }
        });
    }


    /**
     * The native warp called by processImagePair, with zoom 1, memoryLimit 0 and the task id in
     * the last slot.
     */
    public static native void tinyPlanet4buf(ByteBuffer in, ByteBuffer out, int iW, int iH, float zoom, int memoryLimit, boolean sameThreadUse, int priority);

    @Override
    protected boolean canDispose() {
        return false;
    }

    @Override
    public void onRelease() {
        // The base release runs first. Both GL objects are then released and set to null, so the
        // next processImage recreates them.
        super.onRelease();
        if (shaderProgram != null)
            shaderProgram.release();
        shaderProgram = null;
        if (glRenderer != null)
            glRenderer.release();
        glRenderer = null;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Marks this effect changed and forwards the notification to its own observers, passing
        // the originating Observable as the argument; arg is not forwarded.
        setChanged();
        notifyObservers(o);
    }
}
