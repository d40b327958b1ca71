/*
 * Applies a fixed effect with no parameters to a mipmap level. It uses the renderer's
 * seafoamLightCross when RenderScript is preferred for the image size and the native
 * seafoamlightcross4buf otherwise. Both paths read input and write inputOut, and the RenderScript
 * path waits on finish so the output is complete before the method returns.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class SeafoamLightCrossEffect extends MipmapEffect {

    public SeafoamLightCrossEffect(EffectsContext effectsContext) {
        super(effectsContext);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 inputOut, Map<String, Parameter<?>> params, CancellationToken ct, NativeTaskIDProvider provider) {

        if (isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyToAllocations(input.getAllocation(getRenderScript()),
                    inputOut.getAllocation(getRenderScript()), ct);
            getRenderScript().finish();
        } else {
            // The full image is passed as both rectangle and source size, with flags 0, in
            // blocking mode, under the provider's task id.
            SeafoamLightCrossEffect.seafoamlightcross4buf(input.getBuffer(), inputOut.getBuffer(), input.getWidth(),
                    input.getHeight(), input.getWidth(), input.getHeight(), 0, true, provider.getTaskId());
        }
    }


    /**
     * Only queues the work on the renderer; applyMipmap calls finish afterwards, before the output
     * is used.
     */
    public void applyToAllocations(final Allocation fromAllocation, final Allocation intoAllocation, CancellationToken ct) {
        final BlurRenderer renderer = getEffectsManager();
        renderer.seafoamLightCross(fromAllocation, intoAllocation, ct);

    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void seafoamlightcross4buf(Buffer src, Buffer dst, int rect_w, int rect_h,
                                                    int src_w, int src_h, int flags, boolean blocking, int TaskID);

}
