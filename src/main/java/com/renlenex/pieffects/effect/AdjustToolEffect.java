/*
 * Applies brightness, contrast, saturation, hue, sharpness, shadows, highlights and temperature
 * adjustments on the GPU. processImage maps each parameter into a shader range and lazily builds
 * and loads three fragment-shader instructions. It then runs them in a transform on a temporary
 * texture node: a color pass from source to intermediate, a shadow/highlight/tint pass from
 * intermediate to temp, and a sharpen pass from temp back to intermediate. A final continuation
 * hands the original source and the result to the render target's blend instruction. The
 * framebuffer and shader instructions live in fields that are reused across calls until onRelease.
 * processImagePair only copies pixels.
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
import com.renlenex.picore.temp.gles2.GlFramebuffer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Contains the composition of various image processing tasks.
 *
 */
public class AdjustToolEffect extends Effect {
    /**
     * Recreated by processImage whenever it is null or disposed; released and cleared by
     * onRelease.
     */
    private GlFramebuffer renderer;
    /**
     * The three instructions are created on the first processImage call and loaded when not yet
     * initialized, then kept for later calls. onRelease clears colorShader and tintShader.
     */
    private UniformInstruction colorShader;
    private UniformInstruction tintShader;
    private UniformInstruction sharpenShader;

    /**
     * Two-element buffers, refilled on every transform run and passed as the vec2 uniforms mT and
     * kT instead of allocating new arrays.
     */
    private float tintMT[] = new float[2];
    private float tintKT[] = new float[2];

    public AdjustToolEffect(final EffectsContext context) {
        super(context);
    }

    /**
     * Copies source into destination unchanged; the adjustments are applied only through
     * processImage on the GL path.
     */
    @Override
    public Task<ImageData2> processImagePair(final ImageData2 source, final ImageData2 destination, final Map<String, Parameter<?>> params, final CancellationToken cancelToken) {
        destination.copyFrom(source);
        return Task.forResult(destination);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    @Override
    public ImplementationType getImplementationType() {
        return ImplementationType.GL;
    }

    @Override
    public Task<Number> processImage(final ImageData2 source, final CancellationToken cancelToken) {
        // Each parameter is looked up by name and cast to NumericParameter, so a missing key
        // throws here. interpolate receives the value, the parameter's own min and max, and four
        // constants per setting, so each shader input depends on the declared range as well as the
        // raw value.
        final NumericParameter<?> brightness = ((NumericParameter) getParameters().get("brightness"));
        float brightnessValue = brightness.getNumber().floatValue();
        final float mBrightness = interpolate(brightnessValue,
                brightness.getMinValue().floatValue(),
                brightness.getMaxValue().floatValue(),
                0.0f, 0.2f, 4.7f, 1.0f);

        final NumericParameter<?> contrast = ((NumericParameter) getParameters().get("contrast"));
        final float mContrast = interpolate(contrast.getNumber().floatValue(),
                contrast.getMinValue().floatValue(),
                contrast.getMaxValue().floatValue(),
                0.0f, -0.175f, 0.245f, 0.0f);

        // Hue is used raw, as degrees added to the HSL hue in the color shader. The shader wraps
        // the sum by a single 360 step, so 300 plus 100 gives 400, which is stored as 40.
        final float hue = ((NumericParameter) getParameters().get("hue")).getNumber().floatValue();

        final NumericParameter<?> saturation = ((NumericParameter) getParameters().get("saturation"));
        final float mSaturation = interpolate(saturation.getNumber().floatValue(),
                saturation.getMinValue().floatValue(),
                saturation.getMaxValue().floatValue(),
                0.0f, 0.0f, 1.5f, 1.0f);

        // Sharpness is later divided by 100 to give the sharpen blend weight: 50 gives 0.5, which
        // mixes the kernel result and the unsharpened pixel equally.
        final int sharpness = ((NumericParameter) getParameters().get("sharpness")).getNumber().intValue();

        final NumericParameter<?> shadows = ((NumericParameter) getParameters().get("shadows"));
        float shadowsValue = shadows.getNumber().floatValue();
        shadowsValue = interpolate(shadowsValue,
                shadows.getMinValue().floatValue(),
                shadows.getMaxValue().floatValue(),
                0.0f, -100.0f, 62.5f, 0.0f);

        final NumericParameter<?> highlights = ((NumericParameter) getParameters().get("highlights"));
        float highlightsValue = highlights.getNumber().floatValue();
        highlightsValue = interpolate(highlightsValue,
                highlights.getMinValue().floatValue(),
                highlights.getMaxValue().floatValue(),
                0.0f, -75.0f, 125.0f, 0.0f);

        final NumericParameter<?> temperature = ((NumericParameter) getParameters().get("temperature"));
        float temperatureValue = temperature.getNumber().floatValue();
        // The interpolated temperature is divided by 200, so a mapped value of 20 becomes 0.1. Its
        // magnitude becomes the tint strength ktZ and its sign chooses the tint target ktY.
        temperatureValue = interpolate(temperatureValue,
                temperature.getMinValue().floatValue(),
                temperature.getMaxValue().floatValue(),
                0.0f, -25.0f, 25.0f, 0.0f) / 200.0f;

        // kT.x is always 0, so the tint shader leaves tt.x unchanged and mT.x (set to 1) has no
        // effect. tt.y moves toward -1 for positive temperature and toward +1 otherwise, by the
        // fraction ktZ. With ktZ at 0.1, tt.y moves 10% of the way; at temperature 0, ktZ is 0 and
        // nothing changes.
        final float ktX = Math.abs(0.0f);
        final float ktY = temperatureValue > 0.0f ? -1.0f : 1.0f;
        final float ktZ = Math.abs(temperatureValue);

        final float shadowAmount;
        final float shadowAmountSign;
        // Zero falls to the negative sign, which has no effect because the amount is then 1 and
        // pow(x, 1) equals x. The shader adds sign * (x - pow(x, amount)) * x * x to each channel,
        // with x = 1 - luma. For example, shadows -50 gives amount 2 and sign -1, and at x = 0.5
        // that adds -(0.5 - 0.25) * 0.25 = -0.0625.
        if (shadowsValue > 0) {
            shadowAmountSign = 1.f;

        } else {
            shadowAmountSign = -1.f;
        }
        shadowAmount = 1.f + (2.f * Math.abs(shadowsValue) / 100.f);

        final float highlightAmount;
        final float highlightAmountSign;
        // Same mapping as shadows, but the shader uses x = luma, so brighter pixels move most;
        // highlights 25 gives amount 1.5 and sign +1.
        if (highlightsValue > 0) {
            highlightAmountSign = 1.f;
        } else {
            highlightAmountSign = -1.f;
        }

        highlightAmount = 1.f + (2.f * Math.abs(highlightsValue) / 100.f);


        // A disposed framebuffer is replaced rather than reused, and the new one is built on the
        // renderer's executor.
        if (renderer == null || renderer.isDisposed()) {
            renderer = new GlFramebuffer(getRenderer().getExecutor());
        }

        // The render target supplies the executor for the temporary node and receives the result
        // through prepareEffect at the end of the transform.
        final RenderTarget renderTarget = getContext().getRenderer();

        // The color shader applies brightness as 1 - pow(1 - v, brightness), so 1 keeps a channel
        // unchanged and 0.5 turns 0.75 into 0.5. Contrast becomes a slope of tan((contrast + 1) *
        // pi/4) around 0.5: 0 gives a slope of 1, and 0.245 gives about 1.48, which moves 0.75 to
        // about 0.87. Saturation is then a clamped multiplier and hue an added shift, both applied
        // in HSL. Under IOS the channels are swizzled on read and swizzled back on write.
        if (colorShader == null) {
            colorShader = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    //language=GLSL
                    return "" +
                            "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "// Effect input parameters\n" +
                            "uniform float brightness;\n" +
                            "uniform float contrast;\n" +
                            "uniform float saturation;\n" +
                            "uniform float hue;\n" +
                            "\n" +
                            "\n" +
                            "float correctBrightness(float value,float brightness)\n" +
                            "{\n" +
                            "    \n" +
                            "    value = 1.0 - value;\n" +
                            "    value = pow(value,brightness);\n" +
                            "    value = 1.0 - value;\n" +
                            "    return value;\n" +
                            "}\n" +
                            "float contrastGimp(float value,float contrast)\n" +
                            "{\n" +
                            "    \n" +
                            "    float pi_4 = 0.7854;\n" +
                            "    float slant = tan (((contrast + 1.0) * pi_4));\n" +
                            "    value = (value - 0.5) * slant + 0.5;\n" +
                            "    return value;\n" +
                            "}\n" +
                            "vec3 rabidRGBToHSL(vec3 rgb)\n" +
                            "{\n" +
                            "    float r = rgb.r;\n" +
                            "    \n" +
                            "    float g = rgb.g;\n" +
                            "    \n" +
                            "    float b = rgb.b;\n" +
                            "    \n" +
                            "    float H = 0.0;\n" +
                            "    float S = 0.0;\n" +
                            "    float L = 0.0;\n" +
                            "    \n" +
                            "    float cMax = max(max(r,g),b);\n" +
                            "    float cMin = min(min(r,g),b);\n" +
                            "    float delta = cMax - cMin;\n" +
                            "    if(delta == 0.0){\n" +
                            "        H = 0.0;\n" +
                            "    }else\n" +
                            "        if(cMax == r){\n" +
                            "            H = mod((g - b)/delta,6.0)*60.0;\n" +
                            "        } else if(cMax == g) {\n" +
                            "            H = ((b - r)/delta + 2.0)*60.0;\n" +
                            "        } else {\n" +
                            "            H = ((r - g)/delta + 4.0)*60.0;\n" +
                            "        }\n" +
                            "    \n" +
                            "    L = (cMax + cMin)/2.0;\n" +
                            "    \n" +
                            "    if(delta == 0.0){\n" +
                            "        S = 0.0;\n" +
                            "    } else {\n" +
                            "        S = delta/(1.0 - abs((2.0*L - 1.0)));\n" +
                            "    }\n" +
                            "    if(H < 0.0){\n" +
                            "        H += 360.0;\n" +
                            "    }else if(H > 360.0){\n" +
                            "        H -= 360.0;\n" +
                            "    }\n" +
                            "    vec3 hsl = vec3(H,S,L);\n" +
                            "    return hsl;\n" +
                            "}\n" +
                            "vec3 rabidHSLToRGB(vec3 hsl)\n" +
                            "{\n" +
                            "    float H = hsl.x;\n" +
                            "    \n" +
                            "    float S = hsl.y;\n" +
                            "    \n" +
                            "    float L = hsl.z;\n" +
                            "    \n" +
                            "    float C = (1.0 - abs((2.0*L - 1.0))) * S;\n" +
                            "    float X = C * (1.0 - abs( (mod((H / 60.0),2.0) - 1.0)));\n" +
                            "    float m = L - C/2.0;\n" +
                            "    \n" +
                            "    vec3 rgb = vec3(0.0,0.0,0.0);\n" +
                            "    \n" +
                            "    if(H >= 0.0 && H <= 60.0){\n" +
                            "        rgb = vec3(C,X,0.0);\n" +
                            "    } else if(H >= 60.0 && H <= 120.0){\n" +
                            "        rgb = vec3(X,C,0.0);\n" +
                            "    } else if(H >= 120.0 && H <= 180.0){\n" +
                            "        rgb = vec3(0.0,C,X);\n" +
                            "    } else if(H >= 180.0 && H <= 240.0){\n" +
                            "        rgb = vec3(0.0,X,C);\n" +
                            "    } else if(H >= 240.0 && H <= 300.0){\n" +
                            "        rgb = vec3(X,0.0,C);\n" +
                            "    } else if(H >= 300.0 && H <= 360.0){\n" +
                            "        rgb = vec3(C,0.0,X);\n" +
                            "    }\n" +
                            "    \n" +
                            "    rgb.r += m;\n" +
                            "    rgb.g += m;\n" +
                            "    rgb.b += m;\n" +
                            "    \n" +
                            "    return rgb;\n" +
                            "}\n" +
                            "vec3 contrastGimpRGB(vec3 rgb,float contrast)\n" +
                            "{\n" +
                            "    \n" +
                            "    rgb.r = contrastGimp(rgb.r,contrast);\n" +
                            "    rgb.g = contrastGimp(rgb.g,contrast);\n" +
                            "    rgb.b = contrastGimp(rgb.b,contrast);\n" +
                            "    rgb = clamp(rgb,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return rgb;\n" +
                            "}\n" +
                            "\n" +
                            "void main() {\n" +
                            "#ifdef IOS\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]);\n" +
                            "#endif\n" +
                            "    \n" +
                            "    //brightness\n" +
                            "    textureColor.r = correctBrightness(textureColor.r,brightness);\n" +
                            "    textureColor.g = correctBrightness(textureColor.g,brightness);\n" +
                            "    textureColor.b = correctBrightness(textureColor.b,brightness);\n" +
                            "    textureColor.rgb = clamp(textureColor.rgb,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    \n" +
                            "    //contrast\n" +
                            "    textureColor.rgb = contrastGimpRGB(textureColor.rgb,contrast);\n" +
                            "    \n" +
                            "    //saturation and hue\n" +
                            "    vec3 hsl = rabidRGBToHSL(textureColor.rgb);\n" +
                            "    //saturation\n" +
                            "    hsl.y = hsl.y*saturation;\n" +
                            "    hsl.y = clamp(hsl.y,0.0,1.0);\n" +
                            "    //hue\n" +
                            "    hsl.x += hue;\n" +
                            "    if(hsl.x < 0.0){\n" +
                            "        hsl.x += 360.0;\n" +
                            "    } else if(hsl.x > 360.0){\n" +
                            "        hsl.x -= 360.0;\n" +
                            "    }\n" +
                            "    \n" +
                            "    textureColor.rgb = rabidHSLToRGB(hsl);\n" +
                            "    textureColor.rgb = clamp(textureColor.rgb,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = textureColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = textureColor;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }


        // The tint shader runs shadows, then highlights, then the temperature tint, clamping to
        // 0..1 after each step. The tint step converts with rgb2ycc, pulls the sum and difference
        // of the two chroma components toward mT by kT, clamps chroma to -0.5..0.5 and converts
        // back with ycc2rgb.
        if (tintShader == null) {
            tintShader = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    //language=GLSL
                    return "" +
                            "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "\n" +
                            "//Effect constants\n" +
                            "const highp mat3 rgb2ycc = mat3(\n" +
                            "                                0.299, 0.587, 0.114,\n" +
                            "                                0.5, -0.418688, -0.081312,\n" +
                            "                                -0.168736, -0.331264, 0.5\n" +
                            "                                );\n" +
                            "const highp mat3 ycc2rgb = mat3(\n" +
                            "                                1.0, 1.402, 0.0,\n" +
                            "                                1.0, -0.71414, -0.34414,\n" +
                            "                                1.0, 0.0, 1.772\n" +
                            "                                );\n" +
                            "\n" +
                            "// Effect input parameters\n" +
                            "\n" +
                            "uniform  float shadowAmount;\n" +
                            "uniform  float shadowAmountSign;\n" +
                            "\n" +
                            "uniform  float highlightAmount;\n" +
                            "uniform  float highlightAmountSign;\n" +
                            "\n" +
                            "uniform highp vec2 mT;\n" +
                            "uniform highp vec2 kT;\n" +
                            "\n" +
                            "vec3 applyShadows(vec3 color)\n" +
                            "{\n" +
                            "    float luma = color.r*0.299 + color.g*0.587 + color.b*0.114;\n" +
                            "    luma = clamp(luma,0.0,1.0);\n" +
                            "    float x = 1.0 - luma;\n" +
                            "    float y = (x - pow(x, shadowAmount)) * (x * x);\n" +
                            "    float delta = shadowAmountSign*y;\n" +
                            "    color.r = color.r + delta;\n" +
                            "    color.g = color.g + delta;\n" +
                            "    color.b = color.b + delta;\n" +
                            "    color = clamp(color,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return color;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 applyHighlights(vec3 color)\n" +
                            "{\n" +
                            "    \n" +
                            "    float luma = color.r*0.299 + color.g*0.587 + color.b*0.114;\n" +
                            "    float x = clamp(luma,0.0,1.0);\n" +
                            "    float y = (x - pow(x, highlightAmount)) * (x * x);\n" +
                            "    float delta = highlightAmountSign*y;\n" +
                            "    color.r = color.r + delta;\n" +
                            "    color.g = color.g + delta;\n" +
                            "    color.b = color.b + delta;\n" +
                            "    color = clamp(color,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return color;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 applyTintTempEffect(vec3 src)\n" +
                            "{\n" +
                            "    vec3 ycc = src * rgb2ycc;\n" +
                            "    vec2 tt = vec2(ycc.b + ycc.g, ycc.b - ycc.g);\n" +
                            "    tt += (mT - tt) * kT;\n" +
                            "    ycc.b = (tt.r + tt.g) * 0.5;\n" +
                            "    ycc.g = tt.r - ycc.b;\n" +
                            "    ycc.gb = clamp(ycc.gb, -0.5, 0.5);\n" +
                            "    vec3 result =  ycc * ycc2rgb;\n" +
                            "    result = clamp(result,vec3(0.0,0.0,0.0),vec3(1.0,1.0,1.0));\n" +
                            "    return result;\n" +
                            "}\n" +
                            "\n" +
                            "void main()\n" +
                            "{\n" +
                            "#ifdef IOS\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 textureColor = texture2D(uTextures[0], vTextCoords[0]);\n" +
                            "#endif\n" +
                            "    //shadows\n" +
                            "    textureColor.rgb = applyShadows(textureColor.rgb);\n" +
                            "    \n" +
                            "    //highlights\n" +
                            "    textureColor.rgb = applyHighlights(textureColor.rgb);\n" +
                            "    \n" +
                            "    //temp\n" +
                            "    textureColor.rgb = applyTintTempEffect(textureColor.rgb);\n" +
                            "    \n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = textureColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = textureColor;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }


        // The 3x3 kernel sums to 1 (9 minus eight 1s), so flat areas keep their color. step_w and
        // step_h move one texel, and amount mixes the kernel result with the original pixel before
        // clamping.
        if (sharpenShader == null) {
            sharpenShader = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    //language=GLSL
                    return "" +
                            "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform float amount;\n" +
                            "uniform float step_w;\n" +
                            "uniform float step_h;\n" +
                            "\n" +
                            "vec2 offset[9];\n" +
                            "float kernel[9];\n" +
                            "\n" +
                            "void main(void) {\n" +
                            "\toffset[0] = vec2(-step_w, -step_h);\n" +
                            "\toffset[1] = vec2(0.0, -step_h);\n" +
                            "\toffset[2] = vec2(step_w, -step_h);\n" +
                            "\toffset[3] = vec2(-step_w, 0.0);\n" +
                            "\toffset[4] = vec2(0.0, 0.0);\n" +
                            "\toffset[5] = vec2(step_w, 0.0);\n" +
                            "\toffset[6] = vec2(-step_w, step_h);\n" +
                            "\toffset[7] = vec2(0.0, step_h);\n" +
                            "\toffset[8] = vec2(step_w, step_h);\n" +
                            "\t\n" +
                            "\t/* SHARPEN KERNEL\n" +
                            "\t -1 -1 -1\n" +
                            "\t -1  9 -1\n" +
                            "\t -1 -1 -1\n" +
                            "\t */\n" +
                            "\tkernel[0] = -1.0;\n" +
                            "\tkernel[1] = -1.0;\n" +
                            "\tkernel[2] = -1.0;\n" +
                            "\tkernel[3] = -1.0;\n" +
                            "\tkernel[4] = 9.0;\n" +
                            "\tkernel[5] = -1.0;\n" +
                            "\tkernel[6] = -1.0;\n" +
                            "\tkernel[7] = -1.0;\n" +
                            "\tkernel[8] = -1.0;\n" +
                            "\t\n" +
                            "\tvec4 sum = vec4(0.0);\n" +
                            "\tint i;\n" +
                            "\t\n" +
                            "\tfor (i = 0; i < 9; i++) {\n" +
                            "\t\tvec4 color = texture2D(uTextures[0], vTextCoords[0].xy + offset[i]);\n" +
                            "\t\tsum += color * kernel[i];\n" +
                            "\t}\n" +
                            "\t\n" +
                            "\tgl_FragColor = clamp(sum*amount + texture2D(uTextures[0], vTextCoords[0].xy)*(1.0 - amount), 0.0, 1.0);\n" +
                            "}";
                }
            };
        }

        // load runs only for an instruction that is not yet initialized, so each instruction
        // object is loaded once, and a newly created one is loaded on its first use.
        if (!colorShader.isInitialized()) {
            colorShader.load();
        }
        if (!tintShader.isInitialized()) {
            tintShader.load();
        }
        if (!sharpenShader.isInitialized()) {
            sharpenShader.load();
        }


        //Temporary texture node, created on the render target's executor
        final ResultNode tempNode = ResultNode.createPointNode(new Point(source.getWidth(), source.getHeight()), getContext().getMemoryMonitor(), "temp", renderTarget.getExecutor());

        final float shadowsSignCopy = shadowAmountSign;
        final float highlightsSignCopy = highlightAmountSign;
        final float tempSignCopy = ktY;

        // The temporary node is the only input, so inputs.get(0) below is its texture. The
        // transform's Number result is the percentage produced by the continuation.
        return ResultNode.createFromTransform(new ArrayList<Node<?>>() {{
            add(tempNode);
        }}, new MultiTransform<GlTexture, Number>() {
            @Override
            public Task<Number> applyAll(List<GlTexture> inputs, CancellationToken cancelToken) {

                // This source is the renderer's current texture, not the ImageData2 argument,
                // which it shadows. intermediate is obtained at that texture's size and is the
                // output of both the first and the last pass.
                final GlTexture source = getRenderer().getSource();
                final GlTexture intermediate = getRenderer().obtainTexture(source.getWidth(), source.getHeight());
                final GlTexture temp = inputs.get(0);


                // Only the color and tint instructions are reset before their inputs are set.
                colorShader.resetTextureColors();

                tintShader.resetTextureColors();

                colorShader.getTexture(0).setInput(source);
                colorShader.setUniform("brightness", mBrightness, GLUniform.UniformType.f1);
                colorShader.setUniform("contrast", mContrast, GLUniform.UniformType.f1);
                colorShader.setUniform("saturation", mSaturation, GLUniform.UniformType.f1);
                colorShader.setUniform("hue", hue, GLUniform.UniformType.f1);
                // Pass one: color adjustments from source into intermediate.
                getRenderer().getInstructionRenderer().render(colorShader, intermediate);


                tintShader.getTexture(0).setInput(intermediate);
                tintShader.setUniform("shadowAmount", shadowAmount, GLUniform.UniformType.f1);
                tintShader.setUniform("shadowAmountSign", shadowsSignCopy, GLUniform.UniformType.f1);

                tintShader.setUniform("highlightAmount", highlightAmount, GLUniform.UniformType.f1);
                tintShader.setUniform("highlightAmountSign", highlightsSignCopy, GLUniform.UniformType.f1);

                // Gives mT = (1, ±1) and kT = (0, |temperature|), as traced above.
                tintMT[0] = 1.0f;
                tintMT[1] = tempSignCopy;
                tintKT[0] = ktX;
                tintKT[1] = ktZ;

                tintShader.setUniform("mT", tintMT, GLUniform.UniformType.fv2);
                tintShader.setUniform("kT", tintKT, GLUniform.UniformType.fv2);

                // Pass two writes into temp, so intermediate is free to receive the sharpen
                // output.
                getRenderer().getInstructionRenderer().render(tintShader, temp);


                // One texel in texture coordinates; a width of 1000 gives 0.001.
                float step_w  = 1.0f/intermediate.getWidth();
                float step_h  = 1.0f/intermediate.getHeight();
                sharpenShader.getTexture(0).setInput(temp);
                sharpenShader.setUniform("amount", (sharpness/100f), GLUniform.UniformType.f1);
                sharpenShader.setUniform("step_w", step_w, GLUniform.UniformType.f1);
                sharpenShader.setUniform("step_h", step_h, GLUniform.UniformType.f1);

                // Pass three writes the sharpened result back into intermediate, which becomes the
                // blend's second texture.
                getRenderer().getInstructionRenderer().render(sharpenShader, intermediate);


                // Once the render target is prepared, the continuation configures blending only
                // when the active instruction is a BlendModeInstruction. In that case texture 0
                // gets the original source, texture 1 gets the adjusted result, and 100 is
                // returned; any other instruction leaves the result unused and returns 0.
                // continueWith runs the continuation even when prepareEffect fails.
                return renderTarget.prepareEffect(AdjustToolEffect.this)
                        .continueWith(new Continuation<Object, Number>() {
                            @Override
                            public Number then(Task<Object> task) throws Exception {
                                int percentDone = 0;
                                if (renderTarget.getActiveRenderInstructions() instanceof BlendModeInstruction) {
                                    BlendModeInstruction blendModeInstruction = (BlendModeInstruction) renderTarget.getActiveRenderInstructions();
                                    blendModeInstruction.resetTextureColors();
                                    // fade is optional: when it is absent, the instruction keeps
                                    // its previous fade; when present, 40 becomes 0.4.
                                    NumericParameter<?> fade = (NumericParameter) getParameter("fade");
                                    if (fade != null) {
                                        blendModeInstruction.fade = fade.getNumber().floatValue() / 100f;
                                    }

                                    blendModeInstruction.setPremultiplySource(true);
                                    blendModeInstruction.setPremultiplyDest(true);
                                    blendModeInstruction.setCopySourceAlpha(true);
                                    blendModeInstruction.getTexture(0).setInput(source);
                                    blendModeInstruction.getTexture(1).setInput(intermediate);
                                    percentDone = 100;
                                }
                                return percentDone;
                            }
                        });
            }
        }, cancelToken);
    }

    /**
     * Clears the cached color and tint instructions so the next processImage builds them again,
     * and releases the framebuffer before dropping it.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        tintShader = null;
        colorShader = null;
        if (renderer != null)
            renderer.release();
        renderer = null;
    }

    /**
     * Always reports that the effect can be disposed.
     */
    @Override
    protected synchronized boolean canDispose() {
        return true;
    }

    /**
     * The observable itself, not arg, is passed on as the notification argument.
     */
    @Override
    public void update(final Observable o, final Object arg) {
        // No effect parameter is touched here; the change is only forwarded to this effect's observers
        setChanged();
        notifyObservers(o);
    }
}
