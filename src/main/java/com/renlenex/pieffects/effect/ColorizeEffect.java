/*
 * On the GL path, every pixel gets one chosen hue and saturation, with the pixel's luma as its
 * value. The CPU path, processImagePair, runs a native routine into output on the context executor
 * and then blends that result with the input using the selected blend mode and fade. The GL path,
 * processImage, renders a hue and saturation shader into a pooled texture. It then sets
 * premultiplication, alpha copy and fade on the render target's blend instruction.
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

import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Callable;

public class ColorizeEffect extends Effect {

	/**
	 * Built on the first processImage call and loaded on demand; onRelease unloads it and drops
	 * the reference.
	 */
	private UniformInstruction hueSaturationProgram;

	public ColorizeEffect(EffectsContext context) {
		super(context);
	}

	@Override
	public Task<ImageData2> processImagePair(final ImageData2 input, final ImageData2 output, final Map<String, Parameter<?>> params, final CancellationToken task) {
		// A cancelled token short-circuits before any work is scheduled; a null token skips the
		// check.
		if (task != null && task.isCancellationRequested()) {
			return Task.cancelled();
		}

		final Task<ImageData2> resultTask = Task.call(new Callable<ImageData2>() {
			@Override
			public ImageData2 call() throws Exception {
				/* Extract arguments */
				int fade = ((NumericParameter) params.get("fade")).getValue().intValue();
				// blendmode is optional: without it the blend uses index 0.
				int blendMode = 0;
				Parameter param = params.get("blendmode");
				if (param != null) {
					blendMode = ((EnumParameter) param).getSelectedIndex();
				}

				int deltaSaturation = ((NumericParameter) params.get("deltaSaturation")).getValue().intValue();
				int amount = ((NumericParameter) params.get("amount")).getValue().intValue();

				/* Run filter */
				NativeTaskIDProvider taskIdProvider = new NativeTaskIDProvider(task);
				// amount is halved before the call, so 120 reaches it as 60, while deltaSaturation
				// is passed as is among fixed arguments; the result lands in output.
				MotionBlurEffect.motionblur4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), output.getWidth(), output.getHeight(),
						0, 0, true, amount / 2, deltaSaturation, 50, 0, 0, true, taskIdProvider.getTaskId());
				taskIdProvider.release();

				/* Blend result and Input image */
				NativeTaskIDProvider blendTaskIdProvider = new NativeTaskIDProvider(task);
				// Blends input with the filtered output back into output, scaled by fade; a new
				// task ID provider is made because the first one was already released.
				Effect.blend(input.getBuffer(), output.getBuffer(), null, output.getBuffer(), input.getWidth(), input.getHeight(), true, true, true, blendMode,
						fade, true, blendTaskIdProvider.getTaskId());
				blendTaskIdProvider.release();
				return output;
			};
		}, getContext().getExecutor(), task);

		return resultTask;
	}

	@Override
	public boolean usesRenderScript() {
		return false;
	}

	@Override
	public Task<Number> processImage(ImageData2 input, final CancellationToken task) {
		// Read as floats here, whereas the CPU path truncates both to int.
		float amount = ((NumericParameter) getParameters().get("amount")).getValue().floatValue();
		float deltaSaturation = ((NumericParameter) getParameters().get("deltaSaturation")).getValue().floatValue();

		final RenderTarget renderTarget = getContext().getRenderer();

		// amount - hue
		// deltaSaturation - saturation

		// with RGB to HSV conversion
		if (hueSaturationProgram == null) {
			hueSaturationProgram = new UniformInstruction(getRenderer().getExecutor()) {
				@Override
				protected String getFragmentSource() {

					// v is the pixel's luma from weights 0.299, 0.587 and 0.114, and the hue is
					// split into a 60-degree sector and a remainder to rebuild RGB from v and s.
					// Example: hue 90 gives sector 1 and remainder 30, so with s 0.5 and v 0.8 the
					// color is (0.6, 0.8, 0.4). Alpha is always 1.
					return "precision highp float;\n" + "precision highp int;\n" + "\n" + "varying highp vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n"
							+ "uniform sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" + "\n" + "uniform float hue;\n" + "uniform float saturation;\n" + "\n"
							+ "void main() {\n" + "#ifdef IOS\n" + "    highp vec4 color = texture2D(uTextures[0], vTextCoords[0]).gbar;\n" + "#else\n"
							+ "    highp vec4 color = texture2D(uTextures[0], vTextCoords[0]).rgba;\n" + "#endif\n" + "\t\n" + "\tint h = int(hue);\n"
							+ "\tfloat s = saturation;\n" + "\t\n" + "\tfloat v = dot(color.rgb, vec3(0.299, 0.587, 0.114) );\n" + "\t\n" + "\tvec3 RGB;\n"
							+ "\t\n" + "\tint sector = h / 60;\n" + "\th = h - (h/60)*60;;\n" + "\t\n" + "\tfloat tab_0 = v;\n" + "\tfloat tab_1 = v*(1.0 - s);\n"
							+ "\tfloat tab_2 = v*(1.0 - s* float(h)/60.0 );\n" + "\tfloat tab_3 = v*(1.0 - s* (60.0 - float(h))/60.0 );\n" + "\t\n" + "\t\n"
							+ "\tif      ( sector == 0 ) { RGB = vec3(tab_0, tab_3, tab_1); }\n" + "\telse if ( sector == 1 ) { RGB = vec3(tab_2, tab_0, tab_1); }\n"
							+ "\telse if ( sector == 2 ) { RGB = vec3(tab_1, tab_0, tab_3); }\n" + "\telse if ( sector == 3 ) { RGB = vec3(tab_1, tab_2, tab_0); }\n"
							+ "\telse if ( sector == 4 ) { RGB = vec3(tab_3, tab_1, tab_0); }\n" + "\telse                    { RGB = vec3(tab_0, tab_1, tab_2); }\n" + "\n"
							+ "\t\n" + "    vec4 destColor = vec4(RGB, 1.0);\n" + "#ifdef IOS\n" + "    gl_FragColor = destColor.argb;\n" + "#else\n"
							+ "    gl_FragColor = destColor.rgba;\n" + "#endif\n" + "}\n";
				}
			};
		}

		// isInitialized keeps later calls from loading the program again.
		if (!hueSaturationProgram.isInitialized()) {
			hueSaturationProgram.load();
		}

		GlTexture inputTex = getRenderer().getSource();
		GlTexture intermediateGl = getRenderer().obtainTexture(inputTex.getWidth(), inputTex.getHeight());

		hueSaturationProgram.resetTextureColors();
		hueSaturationProgram.getTexture(0).setInput(inputTex);

		// One turn is subtracted at most once, so 360 becomes 0 and 400 becomes 40, which keeps
		// the shader's sector at 5 or below for amounts under 720.
		if (amount >= 360)
			amount = amount - 360;
		hueSaturationProgram.setUniform("hue", Float.valueOf(amount), UniformType.f1);

		// Saturation is scaled so that 50 maps to 1.0 and 25 to 0.5.
		hueSaturationProgram.setUniform("saturation", Float.valueOf(deltaSaturation / 50f), UniformType.f1);
		getRenderer().getInstructionRenderer().render(hueSaturationProgram, intermediateGl);

		return renderTarget.prepareEffect(this).continueWith(new Continuation<Object, Number>() {
			@Override
			public Number then(Task<Object> task) throws Exception {
				int result = 0;

				// Only an active BlendModeInstruction is configured, and the effect then reports
				// 100; any other instruction type leaves the result at 0.
				if (renderTarget.getActiveRenderInstructions() instanceof BlendModeInstruction) {
					result = 100;
					BlendModeInstruction instruction = (BlendModeInstruction) renderTarget.getActiveRenderInstructions();
					instruction.resetTextureColors();

					// fade is a percentage, so 100 becomes 1.0; without the parameter the
					// instruction keeps its current fade.
					NumericParameter param = (NumericParameter) getParameter("fade");
					if (param != null) {
						instruction.fade = param.getValue().floatValue() / 100f;
					}

					instruction.setPremultiplySource(true);
					instruction.setPremultiplyDest(true);
					instruction.setCopySourceAlpha(true);
				}

				return result;
			}
		});
	}

	@Override
	public void onRelease() {
		super.onRelease();
		if (hueSaturationProgram != null) {
			hueSaturationProgram.unload();
		}
		hueSaturationProgram = null;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notify potential parent effects that this effect has updated
		setChanged();
		notifyObservers(observable);
	}

	@Override
	protected synchronized boolean canDispose() {
		// The effect caches no texture of its own, and onRelease handles the program, so disposal
		// is always allowed.
		return true;
	}
}
