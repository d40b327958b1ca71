/*
 * Draws a pencil-sketch version of an image. processImagePair either runs the RenderScript version
 * on the context executor or builds a chain of memory nodes in three stages. The first stage
 * computes orientations from the source. The second computes strokes from those orientations plus
 * length and details. The third draws the strokes into dst using amount. Each parameter enters
 * only the stage that reads it. applyMipmap uses the same RenderScript path, or a single native
 * pencil4buf call for the whole effect.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Point;
import android.renderscript.Allocation;
import android.util.Log;

import bolts.CancellationToken;
import bolts.Task;

import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.CacheHash;
import com.renlenex.picore.memory.Node;
import com.renlenex.picore.memory.ResultNode;
import com.renlenex.picore.memory.Transform;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.cache.EffectMemoryNodes;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PencilEffect extends MipmapEffect
{

	public PencilEffect(EffectsContext context)
	{
		super(context);
	}

	@Override
	public Task<ImageData2> processImagePair(final ImageData2 src, final ImageData2 dst, final Map<String, Parameter<?>> params, CancellationToken cancellationToken)
	{
		// The choice depends on image size. The RenderScript path bypasses the node graph and
		// writes dst directly.
		if (isRenderScriptPreferred(src.getWidth(), src.getHeight()))
		{
			return Task.call(new Callable<ImageData2>()
			{
				@Override
				public ImageData2 call() throws Exception
				{
					applyPencilRenderScript(src.getAllocation(getRenderScript()), dst.getAllocation(getRenderScript()), params, cancellationToken);
					// finish makes the task wait for RenderScript, so the returned dst holds
					// finished pixels.
					getEffectsManager().getRenderScript().finish();
					return dst;
				}
			}, getContext().getExecutor(), cancellationToken);
		}
		else
		{
			return buildPencilGraph(src, dst, params, cancellationToken);
		}
	}

	@Override
	protected void applyMipmap(ImageData2 src, ImageData2 dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider)
	{
		if (isRenderScriptPreferred(src.getWidth(), src.getHeight()))
		{
			applyPencilRenderScript(src.getAllocation(getRenderScript()), dst.getAllocation(getRenderScript()), params, cancellationToken);
			getEffectsManager().getRenderScript().finish();
		}
		else
		{
			// Amount, length and details are percentages turned into 0..1 floats; fade stays a
			// 0..100 integer.
			float amount = ((NumericParameter) params.get("amount")).getNumber().intValue() / 100.f;
			float length = ((NumericParameter) params.get("length")).getNumber().intValue() / 100.f;
			float details = ((NumericParameter) params.get("details")).getNumber().intValue() / 100.f;
			int fade = ((NumericParameter) params.get("fade")).getNumber().intValue();
			pencil4buf(src.getBuffer(), dst.getBuffer(), src.getWidth(), src.getHeight(), src.getWidth(), src.getHeight(), amount, length, details, fade, true, taskIDProvider.getTaskId());
		}
	}

	/**
	 * Builds a node whose result is a new ImageData2 made from bufferSize, 1, 1 and DataType.BUF.
	 * The node's inputs are a hash of the size and the ImageData2 class.
	 */
	protected ResultNode<ImageData2> createStrokesBuffer(final int bufferSize)
	{
		return ResultNode.createNode(getContext().getMemoryMonitor(), new ArrayList<Node<?>>()
				{
					{ add(Node.ofHash(CacheHash.fromNumber(bufferSize)));
						add(Node.ofClass(ImageData2.class)); }
				}, null, new Node.Combiner<ImageData2>()
				{
					@Override
					public Task<ImageData2> combine(List inputs, List sideInputs, CancellationToken cancellationToken)
					{
						return Task.forResult(new ImageData2(bufferSize, 1, 1, Image.DataType.BUF));
					}
				});
	}

	protected Task<ImageData2> buildPencilGraph(final ImageData2 src, final ImageData2 dst, final Map<String, Parameter<?>> params, final CancellationToken cancellationToken)
	{
		// If the token is already cancelled, a cancelled task is returned before any node is
		// created.
		if (cancellationToken != null && cancellationToken.isCancellationRequested())
		{
			return Task.cancelled();
		}

		final Point size = src.getSize2();
		final int width = size.x;
		final int height = size.y;
		final ResultNode<ImageData2> orientationsBufferNode = ResultNode.createNode(getContext().getMemoryMonitor(),
				new ArrayList<Node<?>>()
				{
					{
						// The orientation buffer size is width*height*2*4 + 1; a 100x100 image
						// gives 80001.
						final int bufferSize = width * height * 2 * 4 + 1;
						add(createStrokesBuffer(bufferSize));
					}
				},
				null,
				new Node.Combiner<ImageData2>()
				{
					@Override
					public Task<ImageData2> combine(final List<Object> inputs, List<Object> sideInputs, CancellationToken cancellationToken)
					{
						Logger.logInfo("Orientation buffer node");
						try
						{
							final ImageData2 orientations = (ImageData2) inputs.get(0);
							// On cancellation the untouched buffer is returned as a normal result
							// rather than a cancelled task. The transform at the end is what
							// reports cancellation.
							if (cancellationToken != null && cancellationToken.isCancellationRequested())
							{
								return Task.forResult(orientations);
							}
							// Each native call gets a task ID from a provider built on this
							// stage's token, and the provider is released after the call returns.
							NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(cancellationToken);
							pencilCalculateOrientations(src.getBuffer(), width, height, orientations.getBuffer(), true, taskIDProvider.getTaskId());
							taskIDProvider.release();
							return Task.forResult(orientations);
						}
						catch (Exception e)
						{
							Log.e("Pencil", "exception caught while trying to calculate orientation");
							e.printStackTrace();
							// Failures are logged and returned as a faulted task.
							return Task.forError(e);
						}
					}
				});

		ResultNode<ImageData2> strokesBufferNode = ResultNode.createNode(getContext().getMemoryMonitor(),
				new ArrayList<Node<?>>()
				{
					{
						// The strokes buffer size is width*height*4*4; a 100x100 image gives
						// 160000.
						final int bufferSize = width * height * 4 * 4;
						add(createStrokesBuffer(bufferSize));
					}
				},
				new ArrayList<Node<?>>()
				{{
						// Side inputs are the orientations node first and the parameter node
						// second, which matches the sideInputs.get(0) and get(1) reads in the
						// combiner.
						add(orientationsBufferNode);
						// Only length and details feed this stage, taken from the effect's own
						// parameters.
						add(EffectMemoryNodes.createParameterNode(new HashMap<String, Parameter<?>>()
								{{
										put("length", getParameter("length"));
										put("details", getParameter("details"));
									}}));
					}},
				new Node.Combiner<ImageData2>()
				{
					@Override
					public Task<ImageData2> combine(final List<Object> inputs, final List<Object> sideInputs, CancellationToken cancellationToken)
					{
						Logger.logInfo("Stroke buffer node");
						try
						{
							final ImageData2 strokes = (ImageData2) inputs.get(0);
							final ImageData2 orientations = (ImageData2) sideInputs.get(0);
							// The parameter node's result is read as the parameter map, and its
							// values are used here instead of the outer params argument.
							final Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) sideInputs.get(1);
							final float length = ((NumericParameter) params.get("length")).getNumber().intValue() / 100.f;
							final float details = ((NumericParameter) params.get("details")).getNumber().intValue() / 100.f;
							if (cancellationToken != null && cancellationToken.isCancellationRequested())
							{
								return Task.forResult(strokes);
							}
							NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(cancellationToken);
							pencilCalculateStrokes(orientations.getBuffer(), width, height, strokes.getBuffer(), length, details, true, taskIDProvider.getTaskId());
							taskIDProvider.release();
							return Task.forResult(strokes);
						}
						catch (Exception e)
						{
							Log.e("Pencil", "exception caught while trying to calculate strokes");
							e.printStackTrace();
							return Task.forError(e);
						}
					}
				});
		ResultNode<ImageData2> resultNode = ResultNode.createNode(getContext().getMemoryMonitor(),
				new ArrayList<Node<?>>() {{ add(Node.ofImageData(dst)); }},
				new ArrayList<Node<?>>()
				{{
						add(strokesBufferNode);
						// Only amount feeds the drawing stage.
						add(EffectMemoryNodes.createParameterNode(new HashMap<String, Parameter<?>>()
								{{
										put("amount", getParameter("amount"));
									}}));
					}},
				new Node.Combiner<ImageData2>()
				{
					@Override
					public Task<ImageData2> combine(final List<Object> inputs, List<Object> sideInputs, CancellationToken cancellationToken)
					{
						Logger.logInfo("Dest image buffer node");
						try
						{
							final ImageData2 dstImage = (ImageData2) inputs.get(0);
							final ImageData2 strokes = (ImageData2) sideInputs.get(0);
							final Map<String, Parameter<?>> params = (Map<String, Parameter<?>>) sideInputs.get(1);
							final float amount = ((NumericParameter) params.get("amount")).getNumber().intValue() / 100.f;
							if (cancellationToken != null && cancellationToken.isCancellationRequested())
							{
								return Task.forResult(dstImage);
							}
							NativeTaskIDProvider taskIDProvider = new NativeTaskIDProvider(cancellationToken);
							pencilDrawStrokes(strokes.getBuffer(), dstImage.getBuffer(), width, height, amount, true, taskIDProvider.getTaskId());
							taskIDProvider.release();
							return Task.forResult(dstImage);
						}
						catch (Exception e)
						{
							Log.e("Pencil", "exception caught while trying to draw strokes");
							e.printStackTrace();
							return Task.forError(e);
						}
					}
				}
				);
		// The result passes through unchanged unless the token given to apply is cancelled. In
		// that case the early returns from the stages become a cancelled task.
		return resultNode.transformWith(new Transform<ImageData2, ImageData2>()
				{
					@Override
					public Task<ImageData2> apply(ImageData2 input, CancellationToken cancellationToken)
					{
						if (cancellationToken != null && cancellationToken.isCancellationRequested())
							return Task.cancelled();
						return Task.forResult(input);
					}
				}, cancellationToken);
	}

	/**
	 * Reads the same four parameters as applyMipmap and does all of its work on RenderScript
	 * allocations, apart from the orientation step, which runs on Java arrays.
	 */
	public void applyPencilRenderScript(Allocation src, Allocation dst, Map<String, Parameter<?>> params, CancellationToken cancellationToken)
	{
		final float amount = ((NumericParameter) params.get("amount")).getNumber().intValue() / 100.f;
		final float length = ((NumericParameter) params.get("length")).getNumber().intValue() / 100.f;
		final float details = ((NumericParameter) params.get("details")).getNumber().intValue() / 100.f;
		final int fade = ((NumericParameter) params.get("fade")).getNumber().intValue();
		BlurRenderer renderer = getEffectsManager();

		int width = src.getType().getX();
		int height = src.getType().getY();
		// Fade 100 means the plain source, so the source is copied and nothing else runs.
		if (fade == 100)
		{
			dst.copy2DRangeFrom(0, 0, width, height, src, 0, 0);
		}
		else
		{
			Allocation ivGrey = renderer.createGrayAllocation(width, height);
			renderer.toGray(src, ivGrey, cancellationToken);
			// Gradients of the grey image go into two float allocations. Each is smoothed by
			// smooth with argument 7, using imgTmp as scratch, and then copied into Java arrays
			// for drawOrientations4array.
			Allocation gradientXImage = renderer.createFloatAllocation(width, height);
			Allocation gradientYImage = renderer.createFloatAllocation(width, height);
			renderer.computeGradients(ivGrey, gradientXImage, gradientYImage, cancellationToken);
			Allocation imgTmp = renderer.createFloatAllocation(width, height);
			renderer.prepareSmoothing(gradientXImage, imgTmp, cancellationToken);
			renderer.smooth(gradientXImage, imgTmp, 7, cancellationToken);
			renderer.prepareSmoothing(gradientYImage, imgTmp, cancellationToken);
			renderer.smooth(gradientYImage, imgTmp, 7, cancellationToken);
			imgTmp.destroy();
			final float[] gradientX = new float[width * height];
			gradientXImage.copyTo(gradientX);
			gradientXImage.destroy();
			final float[] gradientY = new float[width * height];
			gradientYImage.copyTo(gradientY);
			gradientYImage.destroy();

			final byte[] orientations = new byte[width * height];
			drawOrientations4array(orientations, gradientX, gradientY, width, height, amount, length, details);
			// ivGrey is reused to carry the orientation bytes into RenderScript, which renders
			// them into dst.
			ivGrey.copyFrom(orientations);
			renderer.renderOrientations(dst, ivGrey, cancellationToken);
			ivGrey.destroy();
			// A partial fade blends the source back with weight 255*(100-fade)/100, so fade 40
			// gives 153; fade 0 skips the blend.
			if (fade != 0) renderer.blend(src, dst, 255 * (100 - fade) / 100, cancellationToken);
		}
	}

	@Override
	public boolean usesRenderScript()
	{
		return false;
	}

	public native static void pencil4buf(Buffer input, Buffer output, int inputWidth, int inputHeight, int outputWidth, int outputHeight,
			float amount, float length, float details, int fade, boolean sync, int taskID);

	public native static void pencilCalculateOrientations(Buffer input, int width, int height, Buffer orientations, boolean sync, int taskID);

	public native static void pencilCalculateStrokes(Buffer orientations, int width, int height, Buffer strokes,
			float length, float details, boolean sync, int taskID);

	public native static void pencilDrawStrokes(Buffer strokes, Buffer dst,
			int width, int height, float amount, boolean sync, int taskID);
}
