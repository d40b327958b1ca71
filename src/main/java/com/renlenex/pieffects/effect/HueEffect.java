/*
 * Shifts the hue of an image by the "amount" parameter and mixes the result back over the original
 * using a blend mode and a fade. processImagePair runs a native hue pass and then a native blend
 * over CPU buffers on the context executor. processImage instead renders a GLSL YIQ hue rotation
 * into an intermediate texture and then sets up the renderer's active blend instruction. The
 * shader instruction is built on first use, cached in a field, and unloaded by onRelease.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.UniformInstruction;
import com.renlenex.picore.temp.BlendMode;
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
 * Represents the hue effect, which is a simple hue adjustment of the input pixels.
 *
 */
public class HueEffect extends Effect
{
    /**
     * Implemented natively.
     *
     * @param input the source image buffer
     * @param output the destination image buffer
     * @param inputWidth width of the input buffer
     * @param inputHeight height of the input buffer
     * @param level the hue adjustment to apply
     * @param writeAlpha whether alpha values are written to the output
     * @param taskID the id of the native task
     */
    public native static void hue4buf(ByteBuffer input, ByteBuffer output, int inputWidth, int inputHeight, float level, boolean writeAlpha, int taskID);

    public HueEffect(EffectsContext context) {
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
        // A token that is already cancelled gives a cancelled task at once, so no task id
        // container is created and nothing needs releasing.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // create an object that provides a task id container
        final NativeTaskIDProvider taskIdProvider = new NativeTaskIDProvider(cancellationToken);

        // The token given to Task.call stops the callable from starting if cancellation comes
        // first. Both native calls use the one task id from the provider built above.
        Task<ImageData2> task = Task.call(new Callable<ImageData2>() {
            @Override
            public ImageData2 call() throws Exception {
                // "fade" and "amount" must be present as NumericParameter entries; a missing one
                // throws inside the callable and the returned task faults. "blendmode" is optional
                // and falls back to index 0.
                final int fade = ((NumericParameter) parameters.get("fade")).getNumber().intValue();
                Parameter blendParameter = parameters.get("blendmode");
                final int blendmode = blendParameter != null ? ((EnumParameter) blendParameter).getSelectedIndex() : 0;

                float hue = ((NumericParameter) parameters.get("amount")).getNumber().floatValue();
                // do the processing
                hue4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), hue, true, taskIdProvider.getTaskId());
                // Reads the untouched input and the hue-shifted output and writes back into
                // output, so hue4buf must run first. fade is passed as the raw integer, while the
                // GL path divides it by 100.
                blend(input.getBuffer(), output.getBuffer(), null, output.getBuffer(), input.getWidth(), input.getHeight(),
                        true, true, true, blendmode, fade, true, taskIdProvider.getTaskId());

                // return the result
                return output;
            }
        }, getContext().getExecutor(), cancellationToken);

        // release the task id container whether the task completed, faulted or was cancelled
        return task.continueWithTask(new Continuation<ImageData2, Task<ImageData2>>() {
            @Override
            public Task<ImageData2> then(Task<ImageData2> processTask) throws Exception {
                // Returning the original task instead of a new one passes its result, error or
                // cancelled state on to the caller unchanged.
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
     * Built by the first processImage call, loaded when not initialized, and set back to null by
     * onRelease so the next call rebuilds it.
     */
    private UniformInstruction hueShader;

    @Override
    public Task<Number> processImage(ImageData2 image, CancellationToken cancellationToken) {
        float hue = ((NumericParameter) getParameters().get("amount")).getNumber().floatValue();

        // prepare the renderer for processing
        final RenderTarget renderTarget = getContext().getRenderer();

        if (hueShader == null) {
            hueShader = new UniformInstruction(getRenderer().getExecutor()) {
                public static final String shaderSource = "precision highp float;\n" +
                        "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                        "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                        "uniform mediump float hueAdjust;\n" +
                        "\n" +
                        "const highp vec4 kRGBToYPrime = vec4 (0.299, 0.587, 0.114, 0.0);\n" +
                        "const highp vec4 kRGBToI = vec4 (0.595716, -0.274453, -0.321263, 0.0);\n" +
                        "const highp vec4 kRGBToQ = vec4 (0.211456, -0.522591, 0.31135, 0.0);\n" +
                        "\n" +
                        "const highp vec4 kYIQToR = vec4 (1.0, 0.9563, 0.6210, 0.0);\n" +
                        "const highp vec4 kYIQToG = vec4 (1.0, -0.2721, -0.6474, 0.0);\n" +
                        "const highp vec4 kYIQToB = vec4 (1.0, -1.1070, 1.7046, 0.0);\n" +
                        "\n" +
                        "void main ()\n" +
                        "{\n" +
                        "#ifdef IOS\n" +
                        "\thighp vec4 color = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                        "#else\n" +
                        "    highp vec4 color = texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                        "#endif\n" +
                        "\t\n" +
                        "\thighp float YPrime = dot (color, kRGBToYPrime);\n" +
                        "\thighp float I = dot (color, kRGBToI);\n" +
                        "\thighp float Q = dot (color, kRGBToQ);\n" +
                        "\t\n" +
                        "\thighp float hue = atan (Q, I);\n" +
                        "\thighp float chroma = sqrt (I * I + Q * Q);\n" +
                        "\t\n" +
                        "\thue += (-hueAdjust * 3.1415926536/180.0); //why negative rotation?\n" +
                        "\t\n" +
                        "\tQ = chroma * sin (hue);\n" +
                        "\tI = chroma * cos (hue);\n" +
                        "\t\n" +
                        "\thighp vec4 yIQ = vec4 (YPrime, I, Q, 0.0);\n" +
                        "\tcolor.r = dot (yIQ, kYIQToR);\n" +
                        "\tcolor.g = dot (yIQ, kYIQToG);\n" +
                        "\tcolor.b = dot (yIQ, kYIQToB);\n" +
                        "#ifdef IOS\n" +
                        "\tgl_FragColor = color.argb;\n" +
                        "#else\n" +
                        "    gl_FragColor = color.rgba;\n" +
                        "#endif\n" +
                        "}";

                @Override
                protected String getFragmentSource() {
                    return shaderSource;
                }
            };
        }
        // Loads only when not yet initialized, so the cached instruction is compiled once until
        // onRelease unloads it.
        if (!hueShader.isInitialized()) hueShader.load();

        GlTexture input = getRenderer().getSource();
        // The hue pass writes to a fresh texture the size of the source, not over the source.
        GlTexture intermediate = getRenderer().obtainTexture(input.getWidth(), input.getHeight());

        // The instruction is reused across calls, so its texture colors are reset before the input
        // and uniform are set again.
        hueShader.resetTextureColors();

        hueShader.getTexture(0).setInput(input);
        // hueAdjust gets "amount" as degrees; the shader converts it to radians.
        hueShader.setUniform("hueAdjust", hue, GLUniform.UniformType.f1);

        getRenderer().getInstructionRenderer().render(hueShader, intermediate);

        // After the renderer prepares this effect, the blend is set up only if the active
        // instruction is a BlendModeInstruction; the task then gives 100, and 0 otherwise.
        return renderTarget.prepareEffect(this).continueWith(new Continuation<Object, Number>() {
            @Override
            public Number then(Task<Object> prepareTask) throws Exception {
                if (renderTarget.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                    BlendModeInstruction blendModeInstruction = ((BlendModeInstruction) renderTarget.getActiveRenderInstructions());
                    blendModeInstruction.resetTextureColors();

                    NumericParameter fadeParameter = (NumericParameter) getParameter("fade");

                    EnumParameter blendModeParameter = (EnumParameter)getParameter("blendmode");
                    // The enum index selects from BlendMode.values(), so the parameter's choices
                    // must match that enum's order and range. fade is scaled from a percent, so 40
                    // becomes 0.4.
                    if (blendModeParameter != null) blendModeInstruction.setBlendMode(BlendMode.values()[blendModeParameter.getSelectedIndex()]);
                    if (fadeParameter != null) blendModeInstruction.fade = fadeParameter.getNumber().floatValue()/100f;
                    blendModeInstruction.setCopySourceAlpha(true);
                    blendModeInstruction.setPremultiplyDest(true);
                    blendModeInstruction.setPremultiplySource(true);
                    return 100;
                }

                return 0;
            }
        });
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Unloads before the field is cleared so the loaded program is released; the next
        // processImage builds and loads a new instruction.
        if (hueShader != null) hueShader.unload();
        hueShader = null;
    }

    /**
     * This method is automatically called when observing objects notify their observers.
     * @param observable any observable
     * @param data notified data
     */
    @Override
    public void update(Observable observable, Object data) {
        // setChanged is required, otherwise notifyObservers notifies no one. The observable that
        // changed is forwarded as the argument in place of data.
        setChanged();
        notifyObservers(observable);
    }

    /**
     * @return true
     */
    @Override
    protected synchronized boolean canDispose() {
        return true;
    }
}
