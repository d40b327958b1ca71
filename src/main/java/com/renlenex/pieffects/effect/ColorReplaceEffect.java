/*
 * Replaces hues in up to three independently set hue ranges ("slots"), either on the CPU through a
 * native routine or on the GPU through a fragment shader. Both paths read the same twelve numeric
 * parameters. They use wrapHue to turn each slot's selected hue and its lower and upper tolerances
 * into absolute bounds on the 0 to 360 degree circle, and they mark a slot as off with -1 when its
 * selected hue is negative. processImagePair hands those bounds to colorReplace4buf on the
 * context's executor. processImage lazily builds and loads a shader instruction, sets the bounds
 * as uniforms, renders the renderer's source texture into a fresh target, and then wires source
 * and target into the active blend instruction.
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
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

/**
 * Each slot N is described by four parameters: selectedHueN is the centre hue, minHueN and maxHueN
 * are distances below and above it, and replaceHueN is the hue the centre is moved to. The only
 * state kept between calls is the shader instruction.
 */
public class ColorReplaceEffect extends Effect {

    /**
     * CPU entry point that reads inBuffer and writes outBuffer, with input and output sizes given
     * separately. Each slot is passed as lower bound, upper bound, selected hue and replacement
     * hue, in that order. The Java caller passes -1 for both bounds of a slot whose selected hue
     * is negative. taskID comes from a NativeTaskIDProvider built from the caller's cancellation
     * token.
     */
    public static native void colorReplace4buf(ByteBuffer inBuffer, ByteBuffer outBuffer,
                                              int inWidth, int inHeight, int outWidth, int outHeight,
                                              int minHue1, int maxHue1, int selectedHue1, int replaceHue1,
                                              int minHue2, int maxHue2, int selectedHue2, int replaceHue2,
                                              int minHue3, int maxHue3, int selectedHue3, int replaceHue3,
                                              int mode, boolean useSSE2, int taskID);

    /**
     * Created on the first processImage call and reused afterwards. onRelease unloads it and sets
     * it to null, so the next processImage builds and loads a new one.
     */
    private UniformInstruction uniformInstruction;

    public ColorReplaceEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected synchronized boolean canDispose() {
        return true;
    }

    @Override
    public void update(Observable observable, Object o) {
        // java.util.Observable.notifyObservers does nothing unless the changed flag is set first,
        // so this order is required. The observable that fired is forwarded as the argument, so
        // this effect's own observers can tell which object changed.
        setChanged();
        notifyObservers(observable);
    }

    /**
     * Runs the CPU path: it reads the parameters, converts tolerances into absolute bounds, and
     * schedules colorReplace4buf on the context executor. The returned task completes with the
     * same output instance the native code wrote into. A token that is already cancelled yields a
     * cancelled task without reading any parameter.
     */
    @Override
    public Task<ImageData2> processImagePair(final ImageData2 input, final ImageData2 output, final Map<String, Parameter<?>> parameters, final CancellationToken cancellationToken) {
        // A null token is allowed and simply skips this check; the same token is later given to
        // Task.call and NativeTaskIDProvider.
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Task.cancelled();
        }

        // Values are truncated with intValue, so fractional degrees are dropped before the bounds
        // are computed.
        int minHue1 = ((NumericParameter) getParameter("minHue1")).getValue().intValue();
        int maxHue1 = ((NumericParameter) getParameter("maxHue1")).getValue().intValue();
        int selectedHue1 = ((NumericParameter) getParameter("selectedHue1")).getValue().intValue();
        int replaceHue1 = ((NumericParameter) getParameter("replaceHue1")).getValue().intValue();

        int minHue2 = ((NumericParameter) getParameter("minHue2")).getValue().intValue();
        int maxHue2 = ((NumericParameter) getParameter("maxHue2")).getValue().intValue();
        int selectedHue2 = ((NumericParameter) getParameter("selectedHue2")).getValue().intValue();
        int replaceHue2 = ((NumericParameter) getParameter("replaceHue2")).getValue().intValue();

        int minHue3 = ((NumericParameter) getParameter("minHue3")).getValue().intValue();
        int maxHue3 = ((NumericParameter) getParameter("maxHue3")).getValue().intValue();
        int selectedHue3 = ((NumericParameter) getParameter("selectedHue3")).getValue().intValue();
        int replaceHue3 = ((NumericParameter) getParameter("replaceHue3")).getValue().intValue();

        // The minHue and maxHue variables are reused to hold absolute bounds instead of
        // tolerances. Example: selectedHue1 = 10 with minHue1 = 30 and maxHue1 = 30 gives a lower
        // bound of 340 and an upper bound of 40, a range that crosses 0. selectedHue1 = 200 with
        // the same tolerances gives 170 and 230. A negative selected hue sets both bounds to -1.
        minHue1 = selectedHue1 < 0 ? -1 : (int)wrapHue(selectedHue1 - minHue1);
        minHue2 = selectedHue2 < 0 ? -1 : (int)wrapHue(selectedHue2 - minHue2);
        minHue3 = selectedHue3 < 0 ? -1 : (int)wrapHue(selectedHue3 - minHue3);
        maxHue1 = selectedHue1 < 0 ? -1 : (int)wrapHue(selectedHue1 + maxHue1);
        maxHue2 = selectedHue2 < 0 ? -1 : (int)wrapHue(selectedHue2 + maxHue2);
        maxHue3 = selectedHue3 < 0 ? -1 : (int)wrapHue(selectedHue3 + maxHue3);

        // The anonymous Callable below can only capture final or effectively final locals. The
        // bound variables were reassigned above, so they are copied into finals here, and the
        // other two values of each slot are copied the same way for uniformity.
        final int lowerDelta1 = minHue1;
        final int upperDelta1 = maxHue1;
        final int selectedHue1Final = selectedHue1;
        final int replaceHue1Final = replaceHue1;

        final int lowerDelta2 = minHue2;
        final int upperDelta2 = maxHue2;
        final int selectedHue2Final = selectedHue2;
        final int replaceHue2Final = replaceHue2;

        final int lowerDelta3 = minHue3;
        final int upperDelta3 = maxHue3;
        final int selectedHue3Final = selectedHue3;
        final int replaceHue3Final = replaceHue3;

        // Runs on the executor thread, not the caller's. Input and output are used directly, so
        // the caller must keep both buffers alive and unchanged until the task finishes.
        Callable<ImageData2> callable = new Callable<ImageData2>() {

            @Override
            public ImageData2 call() throws Exception {
                // The provider is created inside call, so its task id belongs to this run. It is
                // released only after the native call returns.
                NativeTaskIDProvider idProvider = new NativeTaskIDProvider(cancellationToken);

                // Mode 0 and useSSE2 true are fixed here. Each slot's arguments follow the order
                // lower bound, upper bound, selected hue, replacement hue that colorReplace4buf
                // declares.
                colorReplace4buf(input.getBuffer(), output.getBuffer(),
                        input.getWidth(), input.getHeight(), output.getWidth(), output.getHeight(),
                        lowerDelta1, upperDelta1, selectedHue1Final, replaceHue1Final,
                        lowerDelta2, upperDelta2, selectedHue2Final, replaceHue2Final,
                        lowerDelta3, upperDelta3, selectedHue3Final, replaceHue3Final,
                        0, true, idProvider.getTaskId());
                idProvider.release();
                // The result is the caller's own output object, now holding the recoloured pixels,
                // not a new image.
                return output;
            }
        };

        // Bolts schedules the callable on the context executor. If the token is cancelled before
        // the callable starts, the task ends cancelled and the native code is never invoked.
        return Task.call(callable, getContext().getExecutor(), cancellationToken);
    }

    /**
     * Folds a hue back by at most one turn: -20 becomes 340 and 370 becomes 10, while exactly 0
     * and 360 are returned unchanged. A value more than one full turn outside 0 to 360 stays
     * outside it, so results are only in range while selected hue plus or minus tolerance lies
     * within one turn of the circle.
     */
    private float wrapHue(float h) {
        if (h < 0) h += 360;
        else if (h > 360) h -= 360;

        return h;
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    /**
     * Runs the GPU path. It ensures the shader instruction exists and is loaded, sets the twelve
     * uniforms, and renders the renderer's source into a new same-sized target. It then returns a
     * task built on prepareEffect that configures the active blend instruction to combine source
     * and target. The cancellation token is not checked here.
     */
    @Override
    public Task<Number> processImage(final ImageData2 input, CancellationToken cancellationToken) {
        System.currentTimeMillis();

        // Lazy creation binds the instruction to the renderer's executor as it is on the first
        // call; later calls reuse that instance until onRelease clears it.
        if (uniformInstruction == null) {
            uniformInstruction = new UniformInstruction(getRenderer().getExecutor()) {
                @Override
                protected String getFragmentSource() {
                    // The shader computes each pixel's hue angle with the standard sRGB to XYZ to
                    // CIE Lab formulas and atan(b, a), in degrees from 0 to 360. Slots are tried
                    // in the order 1, 2, 3, and only the first slot whose minHue is above 0.0 and
                    // whose range strictly contains the hue applies; a range whose min is above
                    // its max wraps through 0. The new hue is replaceHue plus the pixel's offset
                    // from selectedHue, folded into 0 to 360. It becomes the HSL hue of the
                    // original colour, which keeps its HSL saturation and lightness, and alpha is
                    // set to 1.0. Pixels that match no slot pass through unchanged.
                    return  "precision highp float;\n" +
                            "\n" +
                            "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                            "varying lowp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                            "uniform highp float minHue1;\n" +
                            "uniform highp float maxHue1;\n" +
                            "uniform highp float selectedHue1;\n" +
                            "uniform highp float replaceHue1;\n" +
                            "\n" +
                            "uniform highp float minHue2;\n" +
                            "uniform highp float maxHue2;\n" +
                            "uniform highp float selectedHue2;\n" +
                            "uniform highp float replaceHue2;\n" +
                            "\n" +
                            "uniform highp float minHue3;\n" +
                            "uniform highp float maxHue3;\n" +
                            "uniform highp float selectedHue3;\n" +
                            "uniform highp float replaceHue3;\n" +
                            "\n" +
                            "float changecolor(float color)\n" +
                            "{\n" +
                            "    float resturnColor;\n" +
                            "    if(color>0.0404500)\n" +
                            "    {\n" +
                            "        resturnColor =pow(((color+0.055000)/1.055000),2.400000);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        resturnColor=color/12.920000;\n" +
                            "    }\n" +
                            "    return resturnColor;\n" +
                            "}\n" +
                            "\n" +
                            "float changeXYZElement(float e)\n" +
                            "{\n" +
                            "    if(e > 0.008856)\n" +
                            "    {\n" +
                            "        e = pow( e,( 1.000000/3.000000 ));\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        e = ( 7.787000 * e ) + ( 16.000000 / 116.000000 );\n" +
                            "    }\n" +
                            "    return e;\n" +
                            "}\n" +
                            "vec3 XYZtoLCH(float X,float Y,float Z)\n" +
                            "{\n" +
                            "    float ref_X =  95.047000;\n" +
                            "    float ref_Y = 100.000000;\n" +
                            "    float ref_Z = 108.883000;\n" +
                            "    X/=ref_X;\n" +
                            "    Y/=ref_Y;\n" +
                            "    Z/=ref_Z;\n" +
                            "    X = changeXYZElement(X);\n" +
                            "    Y = changeXYZElement(Y);\n" +
                            "    Z = changeXYZElement(Z);\n" +
                            "    float CIE_L = ( 116.000000 * Y ) - 16.000000;\n" +
                            "    float CIE_A = 500.000000 * ( X - Y );\n" +
                            "    float CIE_B = 200.000000 * ( Y - Z );\n" +
                            "    float H = atan( CIE_B,CIE_A );\n" +
                            "    if(H > 0.000000)\n" +
                            "    {\n" +
                            "        H = degrees(H);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        H=360.000000 - degrees(abs(H));\n" +
                            "    }\n" +
                            "    float C = sqrt(pow(CIE_A,2.000000)+pow(CIE_B,2.000000));\n" +
                            "    //CIE-C* = sqrt( CIE-a* ^ 2 + CIE-b* ^ 2 )\n" +
                            "    vec3 LCH = vec3(CIE_L,C,H);\n" +
                            "    //return H;\n" +
                            "    return LCH;\n" +
                            "}\n" +
                            "vec3 RGBtoLCH(float red,float green,float blue)\n" +
                            "{\n" +
                            "    red=changecolor(red);\n" +
                            "    green=changecolor(green);\n" +
                            "    blue=changecolor(blue);\n" +
                            "    red*=100.000000;\n" +
                            "    green*=100.000000;\n" +
                            "    blue*=100.000000;\n" +
                            "    float X = red * 0.412400 + green * 0.357600 + blue * 0.180500;\n" +
                            "    float Y = red * 0.212600 + green * 0.715200 + blue * 0.072200;\n" +
                            "    float Z = red * 0.019300 + green * 0.119200 + blue * 0.950500;\n" +
                            "    vec3 LCH = XYZtoLCH(X,Y,Z);\n" +
                            "    return LCH;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 LCHtoLAB(vec3 LCH)\n" +
                            "{\n" +
                            "    vec3 LAB;\n" +
                            "    LAB.x = LCH.x;\n" +
                            "    LAB.y = cos(radians(LCH.z))*LCH.y;\n" +
                            "    LAB.z= sin(radians(LCH.z))*LCH.y;\n" +
                            "    return LAB;\n" +
                            "}\n" +
                            "float getLABtoXYZElement(float e)\n" +
                            "{\n" +
                            "    if(pow(e,3.000000)> 0.008856)\n" +
                            "    {\n" +
                            "        e = pow(e,3.000000);\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        e = (e-16.000000/116.000000)/7.787000;\n" +
                            "    }\n" +
                            "    return e;\n" +
                            "    \n" +
                            "}\n" +
                            "vec3 LABtoXYZ(vec3 LAB)\n" +
                            "{\n" +
                            "    vec3 XYZ;\n" +
                            "    float var_Y = (LAB.x+16.000000)/116.000000;\n" +
                            "    float var_X = LAB.y/500.000000+var_Y;\n" +
                            "    float var_Z = var_Y-LAB.z/200.000000;\n" +
                            "    \n" +
                            "    var_Y = getLABtoXYZElement(var_Y);\n" +
                            "    var_X = getLABtoXYZElement(var_X);\n" +
                            "    var_Z = getLABtoXYZElement(var_Z);\n" +
                            "    \n" +
                            "    float ref_X =  95.047000;\n" +
                            "    float ref_Y = 100.000000;\n" +
                            "    float ref_Z = 108.883000;\n" +
                            "    \n" +
                            "    XYZ.x = ref_X*var_X;\n" +
                            "    XYZ.y = ref_Y*var_Y;\n" +
                            "    XYZ.z = ref_Z*var_Z;\n" +
                            "    return XYZ;\n" +
                            "    \n" +
                            "}\n" +
                            "float getXYZtoRGBElement(float e)\n" +
                            "{\n" +
                            "    if (e>0.0031308)\n" +
                            "    {\n" +
                            "        e = 1.055000*( pow(e,1.000000/2.400000))-0.055000;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        e = 12.920000*e;\n" +
                            "    }\n" +
                            "    return e;\n" +
                            "}\n" +
                            "vec3 XYZtoRGB(vec3 XYZ)\n" +
                            "{\n" +
                            "    vec3 RGB;\n" +
                            "    \n" +
                            "    float var_X = XYZ.x/100.000000;\n" +
                            "    float var_Y = XYZ.y/100.000000;\n" +
                            "    float var_Z = XYZ.z/100.000000;\n" +
                            "    \n" +
                            "    float var_R = var_X*3.240600+var_Y*(-1.537200)+var_Z*(-0.498600);\n" +
                            "    float var_G = var_X*(-0.968900)+var_Y*1.875800+var_Z*0.041500;\n" +
                            "    float var_B = var_X*0.055700+var_Y*(-0.204000)+var_Z*1.057000;\n" +
                            "    \n" +
                            "    RGB.x = getXYZtoRGBElement(var_R);\n" +
                            "    RGB.y = getXYZtoRGBElement(var_G);\n" +
                            "    RGB.z = getXYZtoRGBElement(var_B);\n" +
                            "    return RGB;\n" +
                            "}\n" +
                            "vec3 LCHtoRGB(vec3 LCH)\n" +
                            "{\n" +
                            "    vec3 LAB = LCHtoLAB(LCH);\n" +
                            "    vec3 XYZ = LABtoXYZ(LAB);\n" +
                            "    vec3 RGB = XYZtoRGB(XYZ);\n" +
                            "    return RGB;\n" +
                            "}\n" +
                            "\n" +
                            "vec2 getMaxMin(float v1,float v2,float v3){\n" +
                            "    vec2 maxMin;\n" +
                            "    float min;\n" +
                            "    float max;\n" +
                            "    \n" +
                            "    if(v1>v2)\n" +
                            "    {\n" +
                            "        max = v1;\n" +
                            "        min = v2;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        max = v2;\n" +
                            "        min = v1;\n" +
                            "    }\n" +
                            "    if(v3>max)\n" +
                            "    {\n" +
                            "        max = v3;\n" +
                            "    }\n" +
                            "    if(v3<min)\n" +
                            "    {\n" +
                            "        min = v3;\n" +
                            "    }\n" +
                            "    \n" +
                            "    maxMin.r = max;\n" +
                            "    maxMin.g = min;\n" +
                            "    \n" +
                            "    return maxMin;\n" +
                            "}\n" +
                            "\n" +
                            "vec3 RGBtoHSL(float red,float green, float blue)\n" +
                            "{\n" +
                            "    vec3 HSL;\n" +
                            "    \n" +
                            "    float var_R = red;\n" +
                            "    float var_G = green;\n" +
                            "    float var_B = blue;\n" +
                            "    \n" +
                            "    vec2 maxMin = getMaxMin(red,green,blue);\n" +
                            "    \n" +
                            "    float del_Max = maxMin.r - maxMin.g;\n" +
                            "    HSL.b = ( maxMin.r + maxMin.g )/2.0;\n" +
                            "    \n" +
                            "    if ( del_Max == 0.0 )\n" +
                            "    {\n" +
                            "        HSL.r = 0.0;\n" +
                            "        HSL.g = 0.0;\n" +
                            "    }else{\n" +
                            "        if ( HSL.b< 0.50 )\n" +
                            "            HSL.g = del_Max/( maxMin.r + maxMin.g );\n" +
                            "        else\n" +
                            "            HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );\n" +
                            "        \n" +
                            "        float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;\n" +
                            "        \n" +
                            "        if( var_R == maxMin.r )\n" +
                            "        {\n" +
                            "            HSL.r = del_B - del_G;\n" +
                            "        }else\n" +
                            "        {\n" +
                            "            if ( var_G == maxMin.r )\n" +
                            "            {\n" +
                            "                HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;\n" +
                            "            }\n" +
                            "            else\n" +
                            "            {\n" +
                            "                if ( var_B == maxMin.r )\n" +
                            "                {\n" +
                            "                    HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;\n" +
                            "                }\n" +
                            "            }\n" +
                            "        }\n" +
                            "        \n" +
                            "        if ( HSL.r < 0.0 ) HSL.r += 1.0;\n" +
                            "        if ( HSL.r > 1.0 ) HSL.r -= 1.0;\n" +
                            "    }\n" +
                            "    \n" +
                            "    \n" +
                            "    \n" +
                            "    return HSL;\n" +
                            "}\n" +
                            "\n" +
                            "float HSL_Hue_2_RGB(float v1,float v2,float vH )             //Function Hue_2_RGB\n" +
                            "{\n" +
                            "    if ( vH < 0.0 ) vH += 1.0;\n" +
                            "    if ( vH > 1.0 ) vH -= 1.0;\n" +
                            "    if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );\n" +
                            "    if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );\n" +
                            "    if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );\n" +
                            "    return v1;\n" +
                            "}\n" +
                            "\n" +
                            "vec3  HSLtoRGB(vec3 HSL)\n" +
                            "{\n" +
                            "    vec3 RGB;\n" +
                            "    float H=HSL.r,S = HSL.g,L = HSL.b;\n" +
                            "    if(HSL.g == 0.0)\n" +
                            "    {\n" +
                            "        RGB.r = L;\n" +
                            "        RGB.g = L;\n" +
                            "        RGB.b = L;\n" +
                            "    }\n" +
                            "    else\n" +
                            "    {\n" +
                            "        \n" +
                            "        float var_1,var_2;\n" +
                            "        if ( L < 0.5 )\n" +
                            "        {\n" +
                            "            var_2 = L * ( 1.0 + S );\n" +
                            "        }\n" +
                            "        else\n" +
                            "        {\n" +
                            "            var_2 = ( L + S ) - ( S * L );\n" +
                            "        }\n" +
                            "        \n" +
                            "        var_1 = 2.0 * L - var_2;\n" +
                            "        RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );\n" +
                            "        RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );\n" +
                            "        RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );\n" +
                            "        \n" +
                            "    }\n" +
                            "    \n" +
                            "    return RGB;\n" +
                            "}\n" +
                            "\n" +
                            "bool isColorInSplashRange(float localMinHue,float localMaxHue,float currentHue){\n" +
                            "    \n" +
                            "    bool result = false;\n" +
                            "    \n" +
                            "    if(localMinHue <= localMaxHue)\n" +
                            "    {\n" +
                            "        if(currentHue > localMinHue && currentHue < localMaxHue)\n" +
                            "        {\n" +
                            "            result = true;\n" +
                            "        }\n" +
                            "    }else{\n" +
                            "        if(currentHue > localMinHue || currentHue < localMaxHue){\n" +
                            "            result = true;\n" +
                            "        }\n" +
                            "    }\n" +
                            "    \n" +
                            "    return result;\n" +
                            "}\n" +
                            "\n" +
                            "void main(void) {\n" +
                            "    //gl_FragColor = vec4(1.0,0.0,0.0,1.0);//texture2D(uTextures[0], vTextCoords[0]); // New\n" +
                            "    //gl_FragColor = texture2D(uTextures[0], vTextCoords[0]);\n" +
                            "#ifdef IOS\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).gbar;\n" +
                            "#else\n" +
                            "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).rgba;\n" +
                            "#endif\n" +
                            "    vec4 newColor;\n" +
                            "    vec3 LCH = RGBtoLCH(vColor.r,vColor.g,vColor.b);\n" +
                            "    float hue= LCH.z;\n" +
                            "    float deltaHue;\n" +
                            "    float newReplaceHue;\n" +
                            "    if(minHue1>0.0 && isColorInSplashRange(minHue1,maxHue1,hue)){\n" +
                            "        deltaHue = hue-selectedHue1;\n" +
                            "        newReplaceHue = replaceHue1+deltaHue;\n" +
                            "        if(newReplaceHue>=360.0){\n" +
                            "            newReplaceHue-=360.0;\n" +
                            "        }else{\n" +
                            "            if(newReplaceHue<0.0){\n" +
                            "                newReplaceHue+=360.0;\n" +
                            "            }\n" +
                            "        }\n" +
                            "        } else if(minHue2>0.0 && isColorInSplashRange(minHue2,maxHue2,hue)){\n" +
                            "        deltaHue = hue-selectedHue2;\n" +
                            "        newReplaceHue = replaceHue2+deltaHue;\n" +
                            "        if(newReplaceHue>=360.0){\n" +
                            "            newReplaceHue-=360.0;\n" +
                            "        }else{\n" +
                            "            if(newReplaceHue<0.0){\n" +
                            "                newReplaceHue+=360.0;\n" +
                            "            }\n" +
                            "        }\n" +
                            "        } else if(minHue3>0.0 && isColorInSplashRange(minHue3,maxHue3,hue)){\n" +
                            "        deltaHue = hue-selectedHue3;\n" +
                            "        newReplaceHue = replaceHue3+deltaHue;\n" +
                            "        if(newReplaceHue>=360.0){\n" +
                            "            newReplaceHue-=360.0;\n" +
                            "        }else{\n" +
                            "            if(newReplaceHue<0.0){\n" +
                            "                newReplaceHue+=360.0;\n" +
                            "            }\n" +
                            "        }\n" +
                            "    } else {\n" +
                            "        newColor = vColor;\n" +
                            "#ifdef IOS\n" +
                            "        gl_FragColor = newColor.argb;\n" +
                            "#else\n" +
                            "        gl_FragColor = newColor.rgba;\n" +
                            "#endif\n" +
                            "        return;\n" +
                            "    }\n" +
                            "vec3 HSL = RGBtoHSL(vColor.r,vColor.g,vColor.b);\n" +
                            "HSL.x = newReplaceHue/360.0;\n" +
                            "vec3 RGB = HSLtoRGB(HSL);\n" +
                            "newColor = vec4(RGB.r,RGB.g,RGB.b,1.0);\n" +
                            "\n" +
                            "#ifdef IOS\n" +
                            "    gl_FragColor = newColor.argb;\n" +
                            "#else\n" +
                            "    gl_FragColor = newColor.rgba;\n" +
                            "#endif\n" +
                            "}";
                }
            };
        }

        // The shader source is only compiled and loaded once per instruction; later frames skip
        // straight to setting uniforms.
        if (!uniformInstruction.isInitialized()) {
            uniformInstruction.load();
        }

        // Values are truncated with intValue and then widened to float, so the shader always
        // receives whole degrees, just as the native path does.
        float minHue1 = ((NumericParameter) getParameter("minHue1")).getValue().intValue();
        float maxHue1 = ((NumericParameter) getParameter("maxHue1")).getValue().intValue();
        float selectedHue1 = ((NumericParameter) getParameter("selectedHue1")).getValue().intValue();
        float replaceHue1 = ((NumericParameter) getParameter("replaceHue1")).getValue().intValue();

        float minHue2 = ((NumericParameter) getParameter("minHue2")).getValue().intValue();
        float maxHue2 = ((NumericParameter) getParameter("maxHue2")).getValue().intValue();
        float selectedHue2 = ((NumericParameter) getParameter("selectedHue2")).getValue().intValue();
        float replaceHue2 = ((NumericParameter) getParameter("replaceHue2")).getValue().intValue();

        float minHue3 = ((NumericParameter) getParameter("minHue3")).getValue().intValue();
        float maxHue3 = ((NumericParameter) getParameter("maxHue3")).getValue().intValue();
        float selectedHue3 = ((NumericParameter) getParameter("selectedHue3")).getValue().intValue();
        float replaceHue3 = ((NumericParameter) getParameter("replaceHue3")).getValue().intValue();

        // Uses the same conversion as processImagePair, so both paths agree on bounds. The -1
        // sentinel for a disabled slot fails the shader's minHue > 0.0 test, so that slot is
        // skipped for every pixel.
        minHue1 = selectedHue1 < 0 ? -1 : wrapHue(selectedHue1 - minHue1);
        minHue2 = selectedHue2 < 0 ? -1 : wrapHue(selectedHue2 - minHue2);
        minHue3 = selectedHue3 < 0 ? -1 :wrapHue(selectedHue3 - minHue3);
        maxHue1 = selectedHue1 < 0 ? -1 : wrapHue(selectedHue1 + maxHue1);
        maxHue2 = selectedHue2 < 0 ? -1 : wrapHue(selectedHue2 + maxHue2);
        maxHue3 = selectedHue3 < 0 ? -1 : wrapHue(selectedHue3 + maxHue3);

        // The target is sized to match the source, so the shader covers the whole image one texel
        // per pixel.
        GlTexture source = getRenderer().getSource();
        GlTexture target = getRenderer().obtainTexture(source.getWidth(), source.getHeight());

        // Unit 0 is what the shader samples as uTextures[0].
        uniformInstruction.getTexture(0).setInput(source);



        // Each name must match a uniform declared in the shader source. minHue and maxHue carry
        // the absolute bounds computed above, not the raw tolerances from the parameters.
        uniformInstruction.setUniform("minHue1", minHue1, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("minHue2", minHue2, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("minHue3", minHue3, GLUniform.UniformType.f1);

        uniformInstruction.setUniform("maxHue1", maxHue1, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("maxHue2", maxHue2, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("maxHue3", maxHue3, GLUniform.UniformType.f1);

        uniformInstruction.setUniform("replaceHue1", replaceHue1, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("replaceHue2", replaceHue2, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("replaceHue3", replaceHue3, GLUniform.UniformType.f1);

        uniformInstruction.setUniform("selectedHue1", selectedHue1, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("selectedHue2", selectedHue2, GLUniform.UniformType.f1);
        uniformInstruction.setUniform("selectedHue3", selectedHue3, GLUniform.UniformType.f1);

        uniformInstruction.resetTextureColors();
        // Draws the shader over the source into target. The continuation below then feeds this
        // target to the blend instruction as its second input.
        getRenderer().getInstructionRenderer().render(uniformInstruction, target);
        // The result depends on what prepareEffect leaves active. A BlendModeInstruction gets
        // configured and the task yields 100; any other active instruction is left untouched and
        // the task yields 0.
        return getRenderer().prepareEffect(this).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                // The active instruction is read again inside the cast instead of reusing the
                // instanceof result, so it must not change between these two calls.
                if (getRenderer().getActiveRenderInstructions() instanceof BlendModeInstruction) {
                    BlendModeInstruction blendModeInstruction = (BlendModeInstruction) getRenderer().getActiveRenderInstructions();

                    // Texture 0 gets the untouched source and texture 1 gets the recoloured
                    // target. The source's alpha is copied, and both inputs are premultiplied for
                    // the blend.
                    blendModeInstruction.resetTextureColors();
                    blendModeInstruction.getTexture(0).setInput(source);
                    blendModeInstruction.getTexture(1).setInput(target);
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

        // The field is read once into a local, so the null check and the unload act on the same
        // instance.
        UniformInstruction uniformInstruction = this.uniformInstruction;
        if(uniformInstruction != null){
            uniformInstruction.unload();
        }
        // Clearing the field makes the next processImage call build and load a fresh instruction
        // instead of using one that has been unloaded.
        this.uniformInstruction = null;
    }
}
