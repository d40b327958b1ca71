/*
 * Renders a contour effect on one mipmap level from integer lines, brightness and contrast
 * parameters, choosing a RenderScript path or a native buffer path according to the source width
 * and height. The RenderScript path blurs the source into a scratch allocation, runs the contour
 * kernel on that blurred copy, and waits for RenderScript so dest is ready on return. The buffer
 * path gives the source dimensions for both input and output, so dest is expected to match the
 * source size.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class ContoursEffect extends MipmapEffect {
    public ContoursEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 source, ImageData2 dest, Map<String, Parameter<?>> parameterMap,
                               CancellationToken cancelToken, NativeTaskIDProvider tasksHandler) {
        // intValue truncates, so a parameter value of 4.9 arrives as 4.
        int lines = ((NumericParameter) parameterMap.get("lines")).getNumber().intValue();
        int brightness = ((NumericParameter) parameterMap.get("brightness")).getNumber().intValue();
        int contrast = ((NumericParameter) parameterMap.get("contrast")).getNumber().intValue();
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            applyContours(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), lines, brightness, contrast, cancelToken);
            // finish blocks until the queued RenderScript work completes, so dest holds the result
            // when applyMipmap returns.
            getEffectsManager().getRenderScript().finish();
        } else {
            contours4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), lines, brightness, contrast, 0, true, tasksHandler.getTaskId());
        }
    }

    public void applyContours(Allocation input, Allocation output, int lines, int brightness, int contrast, CancellationToken cancelToken) {
        BlurRenderer renderer = getEffectsManager();
        // The scratch allocation takes the input's X and Y, so blur and contour work at one size;
        // it is destroyed after the contour step.
        Allocation temp = renderer.createScratch(input.getType().getX(), input.getType().getY());
        renderer.blurInto(input, temp, cancelToken);
        // The contour kernel reads the blurred scratch copy, not the original input, so the blur
        // must run first.
        renderer.contours(output, lines, brightness, contrast, temp, cancelToken);
        temp.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void contours4buf(Buffer inBuff, Buffer outBuff, int inW, int inH, int outW, int outH, int level, int mode, int pixSize, int blur, boolean useAsm, int taskId);
}
