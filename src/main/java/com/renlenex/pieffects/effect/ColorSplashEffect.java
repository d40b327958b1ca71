/*
 * Splashes color: pixels whose hue falls in up to three selected hue ranges keep their color, and
 * the rest are turned gray or tinted by a fixed color matrix, depending on the mode parameter.
 * Both paths read the same parameters and turn each selected hue and its lower and upper spans
 * into a wrapped range. processImagePair hands buffers to a native routine on the context
 * executor. processImage instead renders GLSL programs into textures and then configures the
 * render target's blend instruction. The GL programs and a cached mode texture live in fields that
 * are built lazily and dropped by onRelease and canDispose.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.rendering.BlendModeInstruction;
import com.renlenex.picore.rendering.UniformInstruction;
import com.renlenex.picore.temp.gles2.GLUniform.UniformType;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

public class ColorSplashEffect extends Effect {
	/**
	 * Fragment program that converts each pixel to LCH and keeps its color only when the hue lies
	 * in an enabled range; it is built on the first processImage call.
	 */
	private UniformInstruction hueSplashProgram;
	/**
	 * Fragment program that applies only the gray or matrix conversion to the whole image; its
	 * output is cached in intermediateImage.
	 */
	private UniformInstruction splashModeProgram;

	/**
	 * Holds the output of splashModeProgram for lastSplashMode; canDispose releases it and the
	 * next processImage recreates it at the input size.
	 */
	private GlTexture intermediateImage;

	/**
	 * Mode used for the last render into intermediateImage; -1 means no such render has happened
	 * yet.
	 */
	private int lastSplashMode = -1;

	public ColorSplashEffect(EffectsContext context) {
		super(context);
	}

	@Override
	public Task<ImageData2> processImagePair(final ImageData2 input, final ImageData2 output, Map<String, Parameter<?>> params, final CancellationToken token) {
		// A token that is already cancelled yields a cancelled task before any parameter is read
		// or native work is scheduled; a null token skips this check.
		if (token != null && token.isCancellationRequested()) {
			return Task.cancelled();
		}

		// Parameters are read from the effect itself through getParameter, so the params argument
		// is not consulted on this path.
		final int mode = ((EnumParameter) getParameter("mode")).getSelectedIndex();

		final int minHue1 = ((NumericParameter) getParameter("minHue1")).getValue().intValue();
		final int maxHue1 = ((NumericParameter) getParameter("maxHue1")).getValue().intValue();
		final int minHue2 = ((NumericParameter) getParameter("minHue2")).getValue().intValue();
		final int maxHue2 = ((NumericParameter) getParameter("maxHue2")).getValue().intValue();
		final int minHue3 = ((NumericParameter) getParameter("minHue3")).getValue().intValue();
		final int maxHue3 = ((NumericParameter) getParameter("maxHue3")).getValue().intValue();

		final int selectedHue1 = ((NumericParameter) getParameter("selectedHue1")).getValue().intValue();
		final int selectedHue2 = ((NumericParameter) getParameter("selectedHue2")).getValue().intValue();
		final int selectedHue3 = ((NumericParameter) getParameter("selectedHue3")).getValue().intValue();

		// The lower bound is the selected hue minus its lower span, wrapped into 0..360, and a
		// negative selected hue disables the range by sending -1. Example: selected 10 and minHue1
		// 30 give -20, which wraps to 340.
		final int offset1Low = selectedHue1 < 0 ? -1 : (int) wrapHue(selectedHue1 - minHue1);
		final int offset2Low = selectedHue2 < 0 ? -1 : (int) wrapHue(selectedHue2 - minHue2);
		final int offset3Low = selectedHue3 < 0 ? -1 : (int) wrapHue(selectedHue3 - minHue3);

		// The upper bound is the selected hue plus its upper span; with selected 10 and maxHue1 30
		// it is 40, so the range 340..40 crosses zero, and the GL shader treats a minimum above
		// the maximum as a wrapped range.
		final int offset1High = selectedHue1 < 0 ? -1 : (int) wrapHue(selectedHue1 + maxHue1);
		final int offset2High = selectedHue2 < 0 ? -1 : (int) wrapHue(selectedHue2 + maxHue2);
		final int offset3High = selectedHue3 < 0 ? -1 : (int) wrapHue(selectedHue3 + maxHue3);

		// The returned task runs the native call on the context executor under the same token and
		// completes with the output object that was passed in.
		return Task.call(new Callable<ImageData2>() {
			@Override
			public ImageData2 call() throws Exception {
				// One provider is created for this native call and released right after it
				// returns; its task ID is the last argument of colorSplash4buf.
				NativeTaskIDProvider taskIdProvider = new NativeTaskIDProvider(token);

				// Passes both buffers with their sizes, the six wrapped bounds, the mode, 0 for
				// negative and true for wait; the int casts lose nothing because wrapHue gets
				// whole numbers.
				colorSplash4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), output.getWidth(), output.getHeight(), offset1Low,
						offset1High, offset2Low, offset2High, offset3Low, offset3High, mode, 0, true, taskIdProvider.getTaskId());

				taskIdProvider.release();

				return output;
			}
		}, getContext().getExecutor(), token);
	}

	/**
	 * Adds or subtracts one full turn of 360 at most once, so inputs from -360 to 720 land in
	 * 0..360 with 360 itself kept; values outside that span stay out of range. It returns a float
	 * so the GL path can pass the result as an f1 uniform.
	 */
	private float wrapHue(int hue) {
		if (hue < 0) {
			hue += 360;
		} else if (hue > 360) {
			hue -= 360;
		}
		return hue;
	}

	/**
	 * Native CPU implementation used by processImagePair; a bound of -1 marks a disabled range.
	 */
	public native static void colorSplash4buf(ByteBuffer src, ByteBuffer dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int offset1Low,
			int offset1High, int offset2Low, int offset2High, int offset3Low, int offset3High, int mode, int negative, boolean wait,
			int taskPointer);

	@Override
	public boolean usesRenderScript() {
		// Neither path of this effect works with RenderScript allocations.
		return false;
	}

	@Override
	public Task<Number> processImage(ImageData2 input, final CancellationToken task) {
		final RenderTarget renderTarget = getContext().getRenderer();
		final GlTexture inputTex = getRenderer().getSource();
		final long startTime = System.currentTimeMillis();
		// The shader passes every pixel through unchanged when all three minimum hues are
		// negative, and it keeps a pixel whose hue lies strictly inside any enabled range. Any
		// other pixel is averaged to gray in mode 0, or sent through the fixed matrix with alpha 1
		// in other modes. A range whose minimum exceeds its maximum matches hues above the minimum
		// or below the maximum.
		if (hueSplashProgram == null) {
			hueSplashProgram = new UniformInstruction(getRenderer().getExecutor()) {
				@Override
				protected String getFragmentSource() {
					// hue matching in LCH color space
					return "precision highp float;\n\nuniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" + "varying lowp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n"
							+ "//uniform float minHue;\n//uniform float maxHue;\n\nuniform float minHue1;\nuniform float maxHue1;\nuniform float minHue2;\nuniform float maxHue2;\n"
							+ "uniform float minHue3;\nuniform float maxHue3;\n\nuniform int splashMode;\n\nfloat changecolor(float color)\n{\n    float resturnColor;\n    if(color>0.0404500)\n    {\n"
							+ "        resturnColor =pow((color+0.055000)/1.055000,2.400000);\n    }\n    else\n    {\n        resturnColor=color/12.920000;\n    }\n    return resturnColor;\n}\n\n"
							+ "float changeXYZElement(float e)\n{\n    if(e > 0.008856)\n    {\n        e = pow( e,( 1.000000/3.000000 ));\n    }\n    else\n    {\n"
							+ "        e = ( 7.787000 * e ) + ( 16.000000 / 116.000000 );\n    }\n    return e;\n}\nvec3 XYZtoLCH(float X,float Y,float Z)\n{\n    float ref_X =  95.047000;\n"
							+ "    float ref_Y = 100.000000;\n    float ref_Z = 108.883000;\n    X/=ref_X;\n    Y/=ref_Y;\n    Z/=ref_Z;\n    X = changeXYZElement(X);\n    Y = changeXYZElement(Y);\n"
							+ "    Z = changeXYZElement(Z);\n    float CIE_L = ( 116.000000 * Y ) - 16.000000;\n    float CIE_A = 500.000000 * ( X - Y );\n    float CIE_B = 200.000000 * ( Y - Z );\n"
							+ "    float H = atan( CIE_B,CIE_A );\n    if(H > 0.000000)\n    {\n        H = degrees(H);\n    }\n    else\n    {\n        H=360.000000 - degrees(abs(H));\n    }\n"
							+ "    float C = sqrt(pow(CIE_A,2.000000)+pow(CIE_B,2.000000));\n    //CIE-C* = sqrt( CIE-a* ^ 2 + CIE-b* ^ 2 )\n    vec3 LCH = vec3(CIE_L,C,H);\n"
							+ "    //return H;\n    return LCH;\n}\nvec3 RGBtoLCH(float red,float green,float blue)\n{\n    red=changecolor(red);\n    green=changecolor(green);\n    blue=changecolor(blue);\n"
							+ "    red*=100.000000;\n    green*=100.000000;\n    blue*=100.000000;\n    float X = red * 0.412400 + green * 0.357600 + blue * 0.180500;\n    float Y = red * 0.212600 + green * 0.715200 + blue * 0.072200;\n"
							+ "    float Z = red * 0.019300 + green * 0.119200 + blue * 0.950500;\n    vec3 LCH = XYZtoLCH(X,Y,Z);\n    return LCH;\n}\n\n"
							+ "bool isColorInSplashRange(float localMinHue,float localMaxHue,float currentHue){\n    \n    bool result = false;\n    \n    if(localMinHue <= localMaxHue)\n    {\n"
							+ "        if(currentHue > localMinHue && currentHue < localMaxHue)\n        {\n            result = true;\n        }\n    }else{\n        if(currentHue > localMinHue || currentHue < localMaxHue){\n"
							+ "            result = true;\n        }\n    }\n    \n    return result;\n}\n\nvoid main(void) {\n#ifdef IOS\n    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).gbar;\n#else\n"
							+ "    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).rgba;\n#endif\n    vec3 LCH = RGBtoLCH(vColor.r,vColor.g,vColor.b);\n    float hue= LCH.z;\n    vec4 newColor;\n    \n"
							+ "    if(minHue1<0.0 && minHue2<0.0 && minHue3<0.0){\n#ifdef IOS\n        gl_FragColor=vColor.argb;\n#else\n        gl_FragColor=vColor.rgba;\n#endif\n        return;\n    }\n"
							+ "    if((minHue1>=0.0 && isColorInSplashRange(minHue1,maxHue1,hue)) || (minHue2>=0.0 && isColorInSplashRange(minHue2,maxHue2,hue))"
							+ " || (minHue3>=0.0 && isColorInSplashRange(minHue3,maxHue3,hue))){"
							+ "        newColor = vColor;\n    }\n    else{\n        if(splashMode == 0){\n            float sum = (vColor.r+vColor.g+vColor.b)/3.0;\n            newColor = vec4(sum,sum,sum,vColor.a);\n"
							+ "        }else{\n            float red = 0.393000*vColor.r+0.769000*vColor.g+0.189000*vColor.b;\n            float green = 0.349000*vColor.r+0.686000*vColor.g+0.168000*vColor.b;\n"
							+ "            float blue = 0.272000*vColor.r+0.534000*vColor.g+0.131000*vColor.b;\n            newColor=vec4(red,green,blue,1.0);\n        }\n    }\n#ifdef IOS\n    gl_FragColor=newColor.argb;\n"
							+ "#else\n    gl_FragColor=newColor.rgba;\n#endif\n}\n";
				}
			};
		}
		// Uses the same gray or matrix conversion as the fallback branch of the hue shader, but
		// keeps source alpha in both modes.
		if (splashModeProgram == null) {
			splashModeProgram = new UniformInstruction(getRenderer().getExecutor()) {
				@Override
				protected String getFragmentSource() {
					return "precision highp float;\n\nuniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\nvarying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\nuniform int splashMode;\n\nvoid main(void) {\n#ifdef IOS\n    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).gbar;\n#else\n    vec4 vColor=texture2D(uTextures[0], vTextCoords[0]).rgba;\n#endif\n    vec4 newColor;\n    if(splashMode == 0){\n        float sum = (vColor.r+vColor.g+vColor.b)/3.0;\n        newColor = vec4(sum,sum,sum,vColor.a);\n    }else{\n        float red = 0.393000*vColor.r+0.769000*vColor.g+0.189000*vColor.b;\n        float green = 0.349000*vColor.r+0.686000*vColor.g+0.168000*vColor.b;\n        float blue = 0.272000*vColor.r+0.534000*vColor.g+0.131000*vColor.b;\n        newColor=vec4(red,green,blue,vColor.a);\n    }\n#ifdef IOS\n    gl_FragColor = newColor.argb;\n#else\n    gl_FragColor = newColor.rgba;\n#endif\n}";
				}
			};
		}
		// Same parameter reads and wrapping as processImagePair, kept as floats here because they
		// feed f1 uniforms.
		final int mode = ((EnumParameter) getParameter("mode")).getSelectedIndex();
		final int minHue1 = ((NumericParameter) getParameter("minHue1")).getValue().intValue();
		final int maxHue1 = ((NumericParameter) getParameter("maxHue1")).getValue().intValue();
		final int minHue2 = ((NumericParameter) getParameter("minHue2")).getValue().intValue();
		final int maxHue2 = ((NumericParameter) getParameter("maxHue2")).getValue().intValue();
		final int minHue3 = ((NumericParameter) getParameter("minHue3")).getValue().intValue();
		final int maxHue3 = ((NumericParameter) getParameter("maxHue3")).getValue().intValue();

		final int selectedHue1 = ((NumericParameter) getParameter("selectedHue1")).getValue().intValue();
		final int selectedHue2 = ((NumericParameter) getParameter("selectedHue2")).getValue().intValue();
		final int selectedHue3 = ((NumericParameter) getParameter("selectedHue3")).getValue().intValue();

		float fixedMinHue1 = selectedHue1 < 0 ? -1f : wrapHue(selectedHue1 - minHue1);
		float fixedMinHue2 = selectedHue2 < 0 ? -1f : wrapHue(selectedHue2 - minHue2);
		float fixedMinHue3 = selectedHue3 < 0 ? -1f : wrapHue(selectedHue3 - minHue3);

		float fixedMaxHue1 = selectedHue1 < 0 ? -1f : wrapHue(selectedHue1 + maxHue1);
		float fixedMaxHue2 = selectedHue2 < 0 ? -1f : wrapHue(selectedHue2 + maxHue2);
		float fixedMaxHue3 = selectedHue3 < 0 ? -1f : wrapHue(selectedHue3 + maxHue3);
		// obtain intermediate texture
		final GlTexture intermediateGl = getRenderer().obtainTexture(inputTex.getWidth(), inputTex.getHeight());

		// The mode pass reruns only when the texture is missing or the mode differs from the last
		// render, so calls that keep the same mode reuse the cached texture; after canDispose
		// frees it, the next call rebuilds and re-renders it.
		if (intermediateImage == null || mode != lastSplashMode) {
			if (intermediateImage == null) {
				intermediateImage = new GlTexture(getRenderer().getExecutor(), inputTex.getWidth(), inputTex.getHeight());
			}

			splashModeProgram.resetTextureColors();
			splashModeProgram.getTexture(0).setInput(inputTex);
			splashModeProgram.setUniform("splashMode", mode, UniformType.i1);
			getRenderer().getInstructionRenderer().render(splashModeProgram, intermediateImage);
			// Recorded after the render is issued, so the check above compares against the mode
			// actually drawn.
			lastSplashMode = mode;
		}

		// The hue pass samples the source texture directly, and all its uniforms are set before
		// rendering so this call's ranges and mode apply.
		hueSplashProgram.getTexture(0).setInput(inputTex);
		hueSplashProgram.setUniform("splashMode", mode, UniformType.i1);
		hueSplashProgram.setUniform("minHue1", fixedMinHue1, UniformType.f1);
		hueSplashProgram.setUniform("minHue2", fixedMinHue2, UniformType.f1);
		hueSplashProgram.setUniform("minHue3", fixedMinHue3, UniformType.f1);
		hueSplashProgram.setUniform("maxHue1", fixedMaxHue1, UniformType.f1);
		hueSplashProgram.setUniform("maxHue2", fixedMaxHue2, UniformType.f1);
		hueSplashProgram.setUniform("maxHue3", fixedMaxHue3, UniformType.f1);

		hueSplashProgram.resetTextureColors();
		// The hue pass must finish writing intermediateGl before prepareEffect is requested,
		// because the continuation binds that texture.
		getRenderer().getInstructionRenderer().render(hueSplashProgram, intermediateGl);

		// After the render target prepares this effect, an active BlendModeInstruction draws
		// intermediateGl as texture 0. It uses premultiplied source and destination and copies
		// source alpha. The continuation yields 100 in that case and 0 otherwise.
		return renderTarget.prepareEffect(this).continueWith(new Continuation<Object, Number>() {
			@Override
			public Number then(Task<Object> task) throws Exception {
				int result = 0;

				if (renderTarget.getActiveRenderInstructions() instanceof BlendModeInstruction) {
					result = 100;

					BlendModeInstruction instruction = (BlendModeInstruction) renderTarget.getActiveRenderInstructions();
					instruction.resetTextureColors();
					instruction.getTexture(0).setInput(intermediateGl);

					instruction.setCopySourceAlpha(true);
					instruction.setPremultiplyDest(true);
					instruction.setPremultiplySource(true);
				}

				return result;
			}
		});
	}

	@Override
	protected synchronized boolean canDispose() {
		// Frees the cached mode texture and always allows disposal; nulling the field makes the
		// next processImage recreate the texture and re-render the mode pass.
		if (intermediateImage != null) {
			intermediateImage.release();
			intermediateImage = null;
		}
		return true;
	}

	@Override
	public void onRelease() {
		super.onRelease();
		// Programs are unloaded and then nulled so a later processImage builds fresh ones; the
		// null checks cover a release before any GL render.
		if (hueSplashProgram != null) {
			hueSplashProgram.unload();
		}
		if (splashModeProgram != null) {
			splashModeProgram.unload();
		}
		hueSplashProgram = null;
		splashModeProgram = null;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notify potential parent effects that this effect has updated
		setChanged();
		// The observable that changed, not this effect, is passed on as the notification argument.
		notifyObservers(observable);
	}
}
