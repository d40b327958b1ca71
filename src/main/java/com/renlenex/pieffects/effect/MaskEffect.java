/*
 * Applies a solid colour mask on the GPU. processImage reads the colour and opacity parameters and
 * renders the renderer's source through a fragment shader that blends it with that colour. After
 * prepareEffect it configures the active blend instruction. processImagePair passes the input
 * through unchanged. The shader instruction is created lazily, kept across frames and unloaded in
 * onRelease.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.UniformInstruction;
import com.renlenex.picore.temp.Color4;
import com.renlenex.picore.temp.gles2.GLUniform;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ColorParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.util.Map;
import java.util.Observable;

public class MaskEffect extends Effect {
    /**
     * Shader instruction built on the first processImage call and reused afterwards; onRelease
     * unloads it and sets it to null, so the next frame builds it again.
     */
    private UniformInstruction renderer;

    public MaskEffect(EffectsContext context) {
        super(context);
    }

    @Override
    public Task<ImageData2> processImagePair(final ImageData2 inputImage, final ImageData2 outputImage, Map<String, Parameter<?>> params, CancellationToken ct) {
        // The CPU path leaves pixels untouched: the output simply becomes a copy of the input.
        outputImage.copyFrom(inputImage);
        return Task.forResult(outputImage);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public Task<Number> processImage(final ImageData2 input, CancellationToken ct) {

        final int colorInt = ((ColorParameter)getParameters().get("color")).getColor();
        // Opacity is stored as a percentage, so a parameter value of 40 becomes 0.4 here.
        final float opacity = ((NumericParameter)getParameters().get("opacity")).getNumber().floatValue()/100;

        // The shader's colour uniform is a vec3, so only red, green and blue are passed on and the
        // colour's alpha is dropped.
        final Color4 color = Color4.fromArgb(colorInt);
        final float[] floatColor = new float[3];
        floatColor[0] = color.red;
        floatColor[1] = color.green;
        floatColor[2] = color.blue;

        final RenderTarget renderTarget = getContext().getRenderer();

        // Created against the renderer's executor; the anonymous subclass only supplies the mask
        // shader source.
        if (renderer == null) {
            renderer = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    return SELECTIVE_COLOR_MASK;
                }
            };
        }

        // Loading is repeated whenever the instruction reports it is not initialized, not only
        // right after it was created.
        if (!renderer.isInitialized()) {
            renderer.load();
        }

        final GlTexture source = getRenderer().getSource();
        // The target texture matches the source's size, so the mask is rendered at full source
        // resolution.
        final GlTexture dest = getRenderer().obtainTexture(source.getWidth(), source.getHeight());



        // Texture colours left from an earlier frame are reset before texture 0 is bound to this
        // frame's source.
        renderer.resetTextureColors();
        renderer.getTexture(0).setInput(source);
        renderer.setUniform("color",floatColor, GLUniform.UniformType.fv3);
        renderer.setUniform("opacity",opacity, GLUniform.UniformType.f1);
        getRenderer().getInstructionRenderer().render(renderer, dest);



        return renderTarget.prepareEffect(this).continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> task) throws Exception {
                // Settings are applied only when the active instructions are a
                // BlendModeInstruction; the task then yields 100, otherwise 0.
                if (renderTarget.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                    BlendModeInstruction activeRenderInstructions = (BlendModeInstruction) renderTarget.getActiveRenderInstructions();
                    activeRenderInstructions.resetTextureColors();
                    final NumericParameter fadeParam = (NumericParameter) getParameter("fade");
                    // Fade defaults to 0 when the effect has no fade parameter; a parameter value
                    // of 25 gives 0.25.
                    activeRenderInstructions.fade = 0f;
                    if (fadeParam != null) {
                        activeRenderInstructions.fade = fadeParam.getNumber().floatValue()/100;
                    }
                    activeRenderInstructions.setCopySourceAlpha(true);
                    activeRenderInstructions.setPremultiplyDest(true);
                    activeRenderInstructions.setPremultiplySource(true);
                    activeRenderInstructions.setInvertMask(false);

                    return 100;
                }
                return 0;
            }
        });
    }

    /**
     * The mask colour takes opacity as its alpha, and mix weights it by 1 - opacity. At opacity 1
     * the texture comes back unchanged; at opacity 0.25 the result is 0.25 × texture + 0.75 ×
     * colour. When IOS is defined, the sample and the result are swizzled between channel orders.
     */
    private static final String SELECTIVE_COLOR_MASK =
            "precision highp float;\n"+
            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n"+
            "uniform vec3 color;\n"+
            "uniform float opacity;\n"+
            "void main ()\n{\n"+
                "#ifdef IOS\n" +
                    "    vec4 texture = texture2D(uTextures[0], vTextCoords[0]).gbar;\n"+
                "#else\n" +
                    "    vec4 texture = texture2D(uTextures[0], vTextCoords[0]).rgba;\n"+
                "#endif\n" +

                "    vec4 color = vec4(color.r,color.g,color.b,opacity);\n"+
                "    vec4 res = mix(texture,color,1.0 - opacity);\n"+
                "#ifdef IOS\n" +
                    "    gl_FragColor = res.argb;\n"+
                "#else\n" +
                    "    gl_FragColor = res.rgba;\n"+
                "#endif\n" +
            "}";


    @Override
    public void onRelease() {
        super.onRelease();
        if (this.renderer != null) {
            this.renderer.unload();
        }
        this.renderer = null;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Marks this effect changed and re-broadcasts the notification, passing the source
        // observable as the argument.
        setChanged();
        notifyObservers(o);
    }

    @Override
    protected boolean canDispose() {
        return true;
    }
}
