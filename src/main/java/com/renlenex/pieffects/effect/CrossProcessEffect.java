/*
 * Applies a cross-process colour treatment picked by the "mode" enum, through RenderScript or a
 * native buffer routine depending on the source size. Both paths receive the enum index shifted by
 * one, so the first option is sent as 1 and the second as 2. The RenderScript path waits for
 * completion before returning; the buffer path passes the source size as both input and output
 * size, plus the native task id.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class CrossProcessEffect extends MipmapEffect {
    public CrossProcessEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 source, ImageData2 dest, Map<String, Parameter<?>> parameterMap,
                               CancellationToken cancelToken, NativeTaskIDProvider tasksHandler) {
        int mode = ((EnumParameter) parameterMap.get("mode")).getSelectedIndex();
        if (isRenderScriptPreferred(source.getWidth(), source.getHeight())) {
            applyCrossProcess(source.getAllocation(getRenderScript()), dest.getAllocation(getRenderScript()), mode + 1, cancelToken);
            // Waits for the queued RenderScript work so dest is complete when the method returns.
            getEffectsManager().getRenderScript().finish();
        } else {
            crossprocess4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight(), mode + 1, 0, true, tasksHandler.getTaskId());
        }
    }

    public void applyCrossProcess(Allocation input, Allocation output, int mode, CancellationToken cancelToken) {
        BlurRenderer renderer = getEffectsManager();
        renderer.crossProcess(input, output, mode, cancelToken);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void crossprocess4buf(Buffer inBuff, Buffer outBuff, int inW, int inH, int outW, int outH, int type, int blur, boolean useAsm, int taskId);
}
