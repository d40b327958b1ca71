/*
 * Inverts an image's colors along two paths. processImagePair calls the native invert4buf on CPU
 * buffers and then a native blend of input and output on the context executor, releasing the
 * native task id afterwards. processImage renders a GLSL shader that inverts each pixel and
 * recolors it at the hue given by "amount" with full saturation into an intermediate texture. It
 * then binds the source and that texture to the renderer's active blend instruction. The shader
 * instruction is built on first use, cached, and unloaded by onRelease.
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
 * @brief    This class allows adding invert effect to any image with some variations
 */
public class InvertEffect extends Effect {

    /**
     * Implemented natively.
     *
     * @param input       the source image buffer
     * @param output      the destination image buffer
     * @param inputWidth  width of the input buffer
     * @param inputHeight height of the input buffer
     * @param taskID      the id of the native task
     */
    public native static void invert4buf(ByteBuffer input, ByteBuffer output, int inputWidth, int inputHeight, float baseValue, float intensity, boolean threeD, boolean writeAlpha, int taskID);

    public InvertEffect(EffectsContext context) {
        super(context);
    }

    /**
     * This is the overloaded method that provides access to the input and the output buffer.
     * @param input - The image data that has to be processed
     * @param output - The processed image
     * @param parameters - A map of effect's parameters names and values.
     * @return a Task which will produce the processed image
     */
    @Override
    public Task<ImageData2> processImagePair(final ImageData2 input, final ImageData2 output, final Map<String, Parameter<?>> parameters, CancellationToken cancellationToken) {
        // A token that is already cancelled gives a cancelled task without creating a task id
        // container.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // create an object that provides a task id container
        final NativeTaskIDProvider taskIdProvider = new NativeTaskIDProvider(cancellationToken);

        // Runs on the context executor. The token skips the callable if cancellation comes before
        // it starts, and both native calls use the same task id.
        Task<ImageData2> task = Task.call(new Callable<ImageData2>() {
            @Override
            public ImageData2 call() throws Exception {
                // "blendmode" is optional and defaults to index 0. "amount" must be present as a
                // NumericParameter, or the callable throws and the returned task faults.
                Parameter blendParameter = parameters.get("blendmode");
                final int blendmode = blendParameter != null ? ((EnumParameter) blendParameter).getSelectedIndex() : 0;

                // "amount" is passed to invert4buf as intensity, with the base value fixed at 50 and
                // threeD set to true.
                float hue = ((NumericParameter) parameters.get("amount")).getNumber().floatValue();

                // do the processing
                invert4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), 50f, hue, true, true, taskIdProvider.getTaskId());
                // Combines the original input with the inverted output and writes into output, so
                // invert4buf must have written output first. The fade argument is fixed at 0 here.
                blend(input.getBuffer(), output.getBuffer(), null, output.getBuffer(), input.getWidth(), input.getHeight(),
                        true, true, true, blendmode, 0, true, taskIdProvider.getTaskId());

                // return the result
                return output;
            }
        }, getContext().getExecutor(), cancellationToken);

        // release the task id container whether the task completed, faulted or was cancelled
        return task.continueWithTask(new Continuation<ImageData2, Task<ImageData2>>() {
            @Override
            public Task<ImageData2> then(Task<ImageData2> processTask) throws Exception {
                // Runs on completion, fault or cancellation alike. Returning processTask itself
                // keeps its outcome for the caller.
                taskIdProvider.release();
                return processTask;
            }
        });
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    /**
     * Set on the first processImage call and cleared by onRelease, which makes the next call
     * rebuild and reload it.
     */
    private UniformInstruction invertShader;

    @Override
    public Task<Number> processImage(ImageData2 image, CancellationToken cancellationToken) {
        // The shader divides this value by 360 and uses it as the HSL hue, so an amount of 120
        // gives hue 1/3 and 0 or 360 gives the same hue.
        float hue = ((NumericParameter) getParameters().get("amount")).getNumber().floatValue();

        // prepare the renderer for processing
        final RenderTarget renderTarget = getRenderer();

        if (invertShader == null) {
            // Built only once per instance; later calls reuse it until onRelease clears the field.
            invertShader = new UniformInstruction(getRenderer().getExecutor()) {
                // getMaxMin puts the largest channel in .r and the smallest in .g. RGBtoHSL
                // returns hue, saturation and lightness in .r, .g and .b, all in 0..1, with hue
                // and saturation 0 when max equals min. HSL_Hue_2_RGB wraps vH by one step into
                // 0..1 and interpolates between v1 and v2 by sixths. HSLtoRGB calls it at H + 1/3,
                // H and H - 1/3 for red, green and blue.
                @Override
                protected String getFragmentSource() {
                    // main inverts RGB and keeps the inverted lightness. It sets hue to hue/360
                    // and saturation to clamp(S + 1, 0, 1), which is 1 for any S in 0..1, and
                    // writes alpha 1.0. Example with hue 120: (0.2, 0.4, 0.6) inverts to (0.8,
                    // 0.6, 0.4) with lightness 0.6. With S 1, var_2 is 1.0 and var_1 is 0.2,
                    // giving (0.2, 1.0, 0.2). When IOS is defined, channels are swizzled on read
                    // and write.
                    return "precision highp float;\n" +
                            "precision highp int;\n" +
                            "\n" +
                            "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "uniform float hue;\n" +
                            "\n" +
                            "vec2 getMaxMin(float v1,float v2,float v3){\n" +
                            "\tvec2 maxMin;\n" +
                            "\tfloat min;\n" +
                            "\tfloat max;\n" +
                            "\tif(v1>v2)\n" +
                            "\t{\n" +
                            "\t\tmax = v1;\n" +
                            "\t\tmin = v2;\n" +
                            "\t}\n" +
                            "\telse\n" +
                            "\t{\n" +
                            "\t\tmax = v2;\n" +
                            "\t\tmin = v1;\n" +
                            "\t}\n" +
                            "\tif(v3>max)\n" +
                            "\t{\n" +
                            "\t\tmax = v3;\n" +
                            "\t}\n" +
                            "\tif(v3<min)\n" +
                            "\t{\n" +
                            "\t\tmin = v3;\n" +
                            "\t}\n" +
                            "\tmaxMin.r = max;\n" +
                            "\tmaxMin.g = min;\n" +
                            "\treturn maxMin;\n" +
                            "}\n" +
                            "vec3 RGBtoHSL(float red,float green, float blue)\n" +
                            "{\n" +
                            "\tvec3 HSL;\n" +
                            "\tfloat var_R = red;\n" +
                            "\tfloat var_G = green;\n" +
                            "\tfloat var_B = blue;\n" +
                            "\tvec2 maxMin = getMaxMin(red,green,blue);\n" +
                            "\tfloat del_Max = maxMin.r - maxMin.g;\n" +
                            "\tHSL.b = ( maxMin.r + maxMin.g )/2.0;\n" +
                            "\tif ( del_Max == 0.0 )\n" +
                            "\t{\n" +
                            "\t\tHSL.r = 0.0;\n" +
                            "\t\tHSL.g = 0.0;\n" +
                            "\t}else{\n" +
                            "\t\tif (HSL.b < 0.50 ){\n" +
                            "\t\t\tHSL.g = del_Max/( maxMin.r + maxMin.g );\n" +
                            "\t\t}\n" +
                            "\t\telse {\n" +
                            "\t\t\tHSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );\n" +
                            "\t\t}\n" +
                            "\t\tfloat del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "\t\tfloat del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "\t\tfloat del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "\t\tif( var_R == maxMin.r )\n" +
                            "\t\t{\n" +
                            "\t\t\tHSL.r = del_B - del_G;\n" +
                            "\t\t}else\n" +
                            "\t\t{\n" +
                            "\t\t\tif ( var_G == maxMin.r )\n" +
                            "\t\t\t{\n" +
                            "\t\t\t\tHSL.r = ( 1.0 / 3.0 ) + del_R - del_B;\n" +
                            "\t\t\t}\n" +
                            "\t\t\telse\n" +
                            "\t\t\t{\n" +
                            "\t\t\t\tif ( var_B == maxMin.r )\n" +
                            "\t\t\t\t{\n" +
                            "\t\t\t\t\tHSL.r = ( 2.0 / 3.0 ) + del_G - del_R;\n" +
                            "\t\t\t\t}\n" +
                            "\t\t\t}\n" +
                            "\t\t}\n" +
                            "\t\tif ( HSL.r < 0.0 ) HSL.r += 1.0;\n" +
                            "\t\tif ( HSL.r > 1.0 ) HSL.r -= 1.0;\n" +
                            "\t}\n" +
                            "\treturn HSL;\n" +
                            "}\n" +
                            "float HSL_Hue_2_RGB(float v1,float v2,float vH )\n" +
                            "{\n" +
                            "\tif ( vH < 0.0 ) vH += 1.0;\n" +
                            "\tif ( vH > 1.0 ) vH -= 1.0;\n" +
                            "\tif ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );\n" +
                            "\tif ( ( 2.0 * vH ) < 1.0 ) return ( v2 );\n" +
                            "\tif ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );\n" +
                            "\treturn v1;\n" +
                            "}\n" +
                            "vec3 HSLtoRGB(vec3 HSL)\n" +
                            "{\n" +
                            "\tvec3 RGB;\n" +
                            "\tfloat H=HSL.r,S = HSL.g,L = HSL.b;\n" +
                            "\tif(HSL.g == 0.0)\n" +
                            "\t{\n" +
                            "\t\tRGB.r = L;\n" +
                            "\t\tRGB.g = L;\n" +
                            "\t\tRGB.b = L;\n" +
                            "\t}\n" +
                            "\telse\n" +
                            "\t{\n" +
                            "\t\tfloat var_1,var_2;\n" +
                            "\t\tif ( L < 0.5 )\n" +
                            "\t\t{\n" +
                            "\t\t\tvar_2 = L * ( 1.0 + S );\n" +
                            "\t\t}\n" +
                            "\t\telse\n" +
                            "\t\t{\n" +
                            "\t\t\tvar_2 = ( L + S ) - ( S * L );\n" +
                            "\t\t}\n" +
                            "\t\tvar_1 = 2.0 * L - var_2;\n" +
                            "\t\tRGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );\n" +
                            "\t\tRGB.g = HSL_Hue_2_RGB( var_1, var_2, H );\n" +
                            "\t\tRGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );\n" +
                            "\t}\n" +
                            "\treturn RGB;\n" +
                            "}\n" +
                            "\n" +
                            "void main() {\n" +
                            "#ifdef IOS\n" +
                            "\thighp vec4 color = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "\thighp vec4 color = texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                            "#endif\n" +
                            "\tcolor = vec4(1.0-color.rgb,color.a);\n" +
                            "\t\n" +
                            "\tvec3 HSL = RGBtoHSL(color.r,color.g,color.b);\n" +
                            "\tfloat sat = HSL.g;\n" +
                            "\tsat += 1.0;\n" +
                            "\tsat = clamp(sat, 0.0, 1.0);\n" +
                            "\tHSL.r = hue/360.0;\n" +
                            "\tHSL.g = sat;\n" +
                            "\tvec3 RGB = HSLtoRGB(HSL);\n" +
                            "\t\n" +
                            "\tvec4 destColor = vec4(RGB, 1.0);\n" +
                            "#ifdef IOS\n" +
                            "\tgl_FragColor = destColor.argb;\n" +
                            "#else\n" +
                            "\tgl_FragColor = destColor.rgba;\n" +
                            "#endif\n" +
                            "}\n";
                }
            };
        }
        // Compiles only when not yet initialized, so repeated calls reuse the loaded program.
        if (!invertShader.isInitialized()) invertShader.load();

        final GlTexture input = getRenderer().getSource();
        // Same size as the source. Both textures are final because the continuation binds them to
        // the blend instruction later.
        final GlTexture intermediate = getRenderer().obtainTexture(input.getWidth(), input.getHeight());

        // The cached instruction keeps state between calls, so its texture colors are reset before
        // rebinding.
        invertShader.resetTextureColors();

        invertShader.getTexture(0).setInput(input);
        invertShader.setUniform("hue", hue, GLUniform.UniformType.f1);

        // The shader result must be in the intermediate texture before the blend instruction is
        // pointed at it below.
        getRenderer().getInstructionRenderer().render(invertShader, intermediate);

        // The blend is set up only when the active instruction is a BlendModeInstruction. The task
        // gives 100 in that case and 0 otherwise.
        return renderTarget.prepareEffect(this).continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> prepareTask) throws Exception {
                if (renderTarget.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                    BlendModeInstruction blendModeInstruction = ((BlendModeInstruction) renderTarget.getActiveRenderInstructions());
                    blendModeInstruction.resetTextureColors();

                    NumericParameter fadeParameter = (NumericParameter) getParameter("fade");

                    // fade is a percent scaled to 0..1, so 25 becomes 0.25. A missing "fade"
                    // leaves the instruction's current fade value in place.
                    if (fadeParameter != null) blendModeInstruction.fade = fadeParameter.getNumber().floatValue()/100f;
                    blendModeInstruction.setPremultiplyDest(true);
                    blendModeInstruction.setPremultiplySource(true);
                    blendModeInstruction.setCopySourceAlpha(true);

                    // Texture 0 is the untouched source and texture 1 the recolored inversion, so
                    // the blend mixes the original with the shader output.
                    blendModeInstruction.getTexture(0).setInput(input);
                    blendModeInstruction.getTexture(1).setInput(intermediate);
                    return 100;
                }

                return 0;
            }
        });
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Unloads before the field is cleared so the program's resources are released; the next
        // processImage builds a new one.
        if (invertShader != null) invertShader.unload();
        invertShader = null;
    }

    /**
     * This method is automatically called when observing objects notify their observers.
     * @param observable any observable
     * @param data notified data
     */
    @Override
    public void update(Observable observable, Object data) {
        // notifyObservers does nothing unless setChanged is called first. The changed observable
        // is forwarded in place of data.
        setChanged();
        notifyObservers(observable);
    }

    /**
     * @return true
     */
    @Override
    protected synchronized boolean canDispose() {
        // Returns true unconditionally, so this effect never holds back disposal.
        return true;
    }
}
