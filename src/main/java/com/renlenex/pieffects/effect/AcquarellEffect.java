/*
 * Applies a filter driven by three integer settings, taken from the "lines", "brightness" and
 * "contrast" parameters, to one mipmap level, writing from source into destination. The source
 * size decides the path. The RenderScript path runs two passes of the shared BlurRenderer over
 * three temporary allocations, then releases the renderer's script. The buffer path hands both
 * image buffers to a native routine.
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

/**
 * Acquarello
 *
 */
public class AcquarellEffect extends MipmapEffect {

    public AcquarellEffect(final EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(final ImageData2 source,
                               final ImageData2 destination,
                               final Map<String, Parameter<?>> parameters,
                               final CancellationToken cancelToken,
                               final NativeTaskIDProvider taskId) {

        // Each lookup is cast to NumericParameter, so a missing key fails here. intValue
        // truncates, so 2.7 becomes 2.
        int n = ((NumericParameter) parameters.get("lines")).getNumber().intValue();
        int factor = ((NumericParameter) parameters.get("brightness")).getNumber().intValue();
        int low = ((NumericParameter) parameters.get("contrast")).getNumber().intValue();

        // Both flags are fixed and are used only by the native call below.
        int direction = 0;
        boolean multithreaded = true;

        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            Allocation inAllocation = source.getAllocation(getRenderScript());
            Allocation outAllocation = destination.getAllocation(getRenderScript());

            applyAcquarelloPasses(inAllocation,
                    outAllocation,
                    n, factor, low,
                    cancelToken);
            // Runs only after both passes have finished writing outAllocation.
            getEffectsManager().getScript().release();
        } else {
            // The source width and height are passed as both the input and the output dimensions,
            // so destination is expected to match the source size.
            acquarello4buf(source.getBuffer(), destination.getBuffer(),
                    source.getWidth(), source.getHeight(),
                    source.getWidth(), source.getHeight(),
                    n, factor, low,
                    direction, multithreaded, taskId.getTaskId());
        }
    }

    /*
    * Runs the first and second acquarello passes from source into destination,
    * using three temporary allocations that are released afterwards.
    */
    private void applyAcquarelloPasses(final Allocation source, final Allocation destination,
                                       final int n, final int factor, final int low,
                                       final CancellationToken cancelToken) {
        final BlurRenderer renderer = getEffectsManager();
        Allocation temp = renderer.createAllocation(source.getType().getX(), source.getType().getY());

        Allocation blurXAllocation = renderer.createTemp(temp);
        Allocation blurTransposeAllocation = renderer.createTemp(temp);

        // The first pass fills temp and the two blur allocations, and the second pass reads them
        // to write destination, so this order must stay.
        renderer.runFirstPass(source, temp, blurXAllocation, blurTransposeAllocation, cancelToken);

        renderer.runSecondPass(destination, n, factor, low, temp, blurXAllocation,
                blurTransposeAllocation, cancelToken);

        temp.destroy();
        blurXAllocation.destroy();
        blurTransposeAllocation.destroy();
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    // The native method
    public static native void acquarello4buf(Buffer inbuffer, Buffer outbuffer, int inwidth,
                                             int inheight, int width, int height, int n, int factor, int low,
                                             int linearDirection, boolean isMultiThread, int taskId);
}
