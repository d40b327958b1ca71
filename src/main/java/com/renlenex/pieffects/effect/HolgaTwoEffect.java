/*
 * Applies a second toy-camera variant driven by "left" and "right", which are passed on as
 * numHoles and holeRadius. applyMipmap picks between renderHolgaTwo, which hands everything to a
 * single BlurRenderer.holgaTwo pass and then waits on finish(), and the native holgaart14buf on
 * buffers. The native call runs with multithreading on and the task id from idProvider. Neither
 * path uses a texture or a temporary allocation.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class HolgaTwoEffect extends MipmapEffect {
    public HolgaTwoEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source, ImageData2 dest,
                               final Map<String, Parameter<?>> parameters, CancellationToken t,
                               final NativeTaskIDProvider idProvider) {
        int numHoles = ((NumericParameter) parameters.get("left")).getNumber().intValue();
        int holeRadius = ((NumericParameter) parameters.get("right")).getNumber().intValue();
        // The choice depends only on the width and height passed to isRenderScriptPreferred.
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            renderHolgaTwo(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), numHoles, holeRadius, t);
            getEffectsManager().getRenderScript().finish();
        } else {
            holgaart14buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), numHoles, holeRadius, 0, true, idProvider.getTaskId());
        }
    }

    /**
     * A thin public wrapper. Unlike applyMipmap, it does not call finish() itself.
     */
    public void renderHolgaTwo(Allocation input, Allocation output, int numHoles, int holeRadius, CancellationToken t) {
        getEffectsManager().holgaTwo(input, output, numHoles, holeRadius, t);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void holgaart14buf(Buffer buffer, Buffer output, int width, int height, int gamma, int numThreads, int st_curve, int centerx, int centery, boolean multiThread, int taskId);
}
