/*
 * Replaces strongly red pixels inside a set of circles with a gray level on the GL renderer, with
 * one shader pass per circle. processImage builds and loads a fragment program if needed, then
 * registers a transform on a swap texture node. After the renderer has prepared this effect, that
 * transform converts each circle's percent-based center and radius to pixels and renders. It
 * alternates between the target texture and the swap texture, so each pass reads the previous
 * pass's output. The texture written last goes into texture slot 1 of the renderer's active blend
 * instruction.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Point;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.MultiTransform;
import com.renlenex.picore.memory.Node;
import com.renlenex.picore.memory.ResultNode;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.UniformInstruction;
import com.renlenex.picore.temp.gles2.GLUniform;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ArrayParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class RedeyeEffect extends Effect {
    /**
     * Created on demand in processImage and set back to null by onRelease; all circle passes share
     * it and rewrite its uniforms each pass.
     */
    private UniformInstruction redEyeProgram;

    public RedeyeEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected synchronized boolean canDispose() {
        return true;
    }

    @Override
    protected Task<ImageData2> processImagePair(final ImageData2 input, final ImageData2 inputOut, Map<String, Parameter<?>> params, CancellationToken ct) {
        inputOut.getBitmap();
        // This image-pair path only copies input into inputOut unchanged; the circle edits run on
        // GL textures in processImage.
        inputOut.copyFrom(input);
        return Task.forResult(inputOut);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public Task<Number> processImage(final ImageData2 input, CancellationToken ct) {
        final ArrayParameter xParam = (ArrayParameter) getParameters().get("x");
        final ArrayParameter yParam = (ArrayParameter) getParameters().get("y");
        final ArrayParameter radiusParam = (ArrayParameter) getParameters().get("radius");
        // Source is the renderer's current texture and target is a texture of the same size; the
        // swap node below matches that size so the two can alternate.
        final GlTexture source = getRenderer().getSource();
        final GlTexture target = getRenderer().obtainTexture(source.getWidth(), source.getHeight());
        final ResultNode swapTexture = ResultNode.createPointNode(new Point(source.getWidth(), source.getHeight()),
                getContext().getMemoryMonitor(), "SwapTexture", getRenderer().getExecutor());

        if (redEyeProgram == null) {
            redEyeProgram = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    // Within distance uR of (uX, uY), in framebuffer pixels, a pixel whose red
                    // divided by the mean of green and blue is at least 1.5 becomes (green, green,
                    // green) with alpha 1. For example, (0.8, 0.2, 0.3) gives 0.8 / 0.25 = 3.2 and
                    // becomes (0.2, 0.2, 0.2). Under the IOS define the channels are swizzled on
                    // read and on write.
                    return "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform highp float uX;\n" +
                            "uniform highp float uY;\n" +
                            "uniform highp float uR;\n" +
                            "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "void main(void) {\n" +
                            "#ifdef IOS\n" +
                            "    mediump vec4 color = texture2D(uTextures[0],vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    mediump vec4 color = texture2D(uTextures[0],vTextCoords[0]).rgba;\n" +
                            "#endif\n" +
                            "    highp float dist = distance(gl_FragCoord.xy, vec2(uX,uY));\n" +
                            "    if(dist <= uR) {\n" +
                            "        mediump float red = color.r;\n" +
                            "        mediump float green = color.g;\n" +
                            "        mediump float blue = color.b;\n" +
                            "        mediump float redIntensity = red / ((green + blue) / 2.0);\n" +
                            "        if(redIntensity >= 1.5) {\n" +
                            "            color = vec4(green, green, green, 1.0);\n" +
                            "        }\n" +
                            "    }\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = color.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = color.rgba;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // Loading happens only while the program is uninitialized, so a program reused across
        // calls is loaded once.
        if (!redEyeProgram.isInitialized()) {
            redEyeProgram.load();
        }

        // The swap node is the transform's only dependency, and its texture is the single entry of
        // the list passed to applyAll.
        return ResultNode.createFromTransform(new ArrayList<Node<?>>() {{
            add(swapTexture);
        }}, new MultiTransform<GlTexture, Number>() {
            @Override
            public Task<Number> applyAll(List<GlTexture> list, CancellationToken callbackToken) {
                // Rendering runs in a continuation, after prepareEffect for this effect has
                // finished.
                return getRenderer().prepareEffect(RedeyeEffect.this).continueWith(new Continuation<Object, Number>() {
                    @Override
                    public Number then(Task<Object> task) throws Exception {
                        // This swap texture is the second ping-pong buffer next to target.
                        GlTexture input = list.get(0);
                        redEyeProgram.getTexture(0).setInput(source);

                        // With no circles, one pass with zero radius copies source into target,
                        // because no fragment center lies at distance zero from the origin; target
                        // therefore still holds a valid result for the blend step.
                        if (xParam.size() == 0) {
                            redEyeProgram.setUniform("uX", 0, GLUniform.UniformType.f1);
                            redEyeProgram.setUniform("uY", 0, GLUniform.UniformType.f1);
                            redEyeProgram.setUniform("uR", 0, GLUniform.UniformType.f1);
                            getRenderer().getInstructionRenderer().render(redEyeProgram, target);
                        }

                        for (int i = 0; i < xParam.size(); i++) {
                            float x = ((Number) xParam.get(i)).floatValue();
                            float y = ((Number) yParam.get(i)).floatValue();
                            float r = ((Number) radiusParam.get(i)).floatValue();

                            // Coordinates and radius are stored as percentages: on a 1000×750
                            // source, x = 50 becomes 500 pixels and r = 2 becomes 2% of the
                            // 1250-pixel diagonal, which is 25 pixels.
                            x = x * source.getWidth() / 100f;
                            y = y * source.getHeight() / 100f;
                            r = r * (float) Math.hypot(source.getWidth(), source.getHeight()) / 100f;

                            redEyeProgram.setUniform("uX", x, GLUniform.UniformType.f1);
                            redEyeProgram.setUniform("uY", y, GLUniform.UniformType.f1);
                            redEyeProgram.setUniform("uR", r, GLUniform.UniformType.f1);
                            redEyeProgram.markAllDirty();

                            // Each eye is rendered in turn, swapping between the target and the swap texture
                            if (i == 0) {
                                getRenderer().getInstructionRenderer().render(redEyeProgram, target);
                            } else {
                                // Pass 0 reads source into target, odd passes read target into the
                                // swap texture, and even passes read the swap texture back into
                                // target; three circles therefore go source→target→swap→target.
                                if (i % 2 != 0) {
                                    redEyeProgram.getTexture(0).setInput(target);
                                    getRenderer().getInstructionRenderer().render(redEyeProgram, input);
                                } else {
                                    redEyeProgram.getTexture(0).setInput(input);
                                    getRenderer().getInstructionRenderer().render(redEyeProgram, target);
                                }
                            }
                        }

                        // The cast requires the renderer's active instructions to be a
                        // BlendModeInstruction.
                        BlendModeInstruction blendModeInstruction = (BlendModeInstruction) getRenderer().getActiveRenderInstructions();
                        // The last pass wrote the swap texture only when the circle count is even
                        // and nonzero; two circles end in swap, while one or three end in target,
                        // as does the zero-circle copy.
                        if (xParam.size() % 2 == 0 && xParam.size() != 0)
                            blendModeInstruction.getTexture(1).setInput(input);
                        else
                            blendModeInstruction.getTexture(1).setInput(target);
                        blendModeInstruction.markAllDirty();
                        // The Number result is 100 whatever the number of circles.
                        return 100;
                    }
                });
            }
        }, ct);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Clearing the field after unloading makes the next processImage build and load a fresh
        // program.
        if (redEyeProgram != null) {
            redEyeProgram.unload();
        }
        redEyeProgram = null;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Passes a change from any observed object on to this effect's observers, with that object
        // as the argument.
        setChanged();
        notifyObservers(observable);
    }
}
