/*
 * Converts an image to black and white with a selectable mode. Depending on
 * isRenderScriptPreferred, it uses either the effects manager's RenderScript kernel or the native
 * bw4buf routine. In this effect the fade argument is always 0 on both paths.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class BlackAndWhiteEffect extends MipmapEffect {

    public BlackAndWhiteEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, final CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int mode = ((EnumParameter)parameters.get("mode")).getSelectedIndex();

        if(isRenderScriptPreferred(input.getWidth(), input.getHeight())) {
            applyBwPass(input.getAllocation(getRenderScript()), output.getAllocation(getRenderScript()), mode, 0, cancellationTokenSource);
            // finish blocks until the queued kernel has run, so the output is ready when
            // applyMipmap returns.
            getEffectsManager().getRenderScript().finish();
        }
        else {
            bw4buf(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight(), input.getWidth(), input.getHeight(), mode, 0, true, nativeTaskIDProvider.getTaskId());
        }
    }

    public void applyBwPass(Allocation in, Allocation out, int index, int fade,
                            final CancellationToken cancellationTokenSource) {
        getEffectsManager().blackAndWhite(in, out, index, fade, cancellationTokenSource);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    /**
     * BWCrossEffect, BWOrtonEffect and BWVintageEffect call this directly as their first native
     * stage, so changing its signature affects them too.
     */
    static public native void bw4buf(Buffer ibuffer, Buffer obuffer,
                                     int framew, int frameh,
                                     int texw, int texh,
                                     int mode, int fade, boolean isImage, int taskId);
}
