/*
 * Applies a two-colour effect on one mipmap level, taking one colour from each fixed palette.
 * applyMipmap reads two palette indices and a mode. When RenderScript is preferred for this size,
 * it passes the chosen colours to the BlurRenderer unitedColors kernel through renderWithColors.
 * Otherwise it calls unitedcolors4buf on the raw buffers.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class UnitedColors extends MipmapEffect {
    public UnitedColors(EffectsContext context) {
        super(context);
    }

    // RGB palettes indexed by the "color1" and "color2" parameters
    private static final int[] colors1 = {0xFFF700, 0xF3FF00, 0xBCFF6F, 0xFFA1DB};
    private static final int[] colors2 = {0xFF0000, 0x0084FF, 0xAD3232, 0x1B6826};


    @Override
    protected void applyMipmap(ImageData2 inDrawable, final ImageData2 outDrawable, Map<String, Parameter<?>> params,
                               final CancellationToken token, NativeTaskIDProvider tidProvider) {
        Logger.logError("sadsadsa");
        final int fade = ((NumericParameter) params.get("fade")).getNumber().intValue();
        Logger.logError("Got fade");
        // Each index must be 0 to 3, the length of its palette; any other value throws
        // ArrayIndexOutOfBoundsException at the lookup below.
        final int index1 = ((NumericParameter) params.get("color1")).getNumber().intValue();
        final int index2 = ((NumericParameter) params.get("color2")).getNumber().intValue();
        // The mode is passed 0-based, without a +1 offset, so the first option is sent as 0.
        final int m = ((EnumParameter) params.get("mode")).getSelectedIndex();

        if (isRenderScriptPreferred(inDrawable.getWidth(), inDrawable.getHeight())) {
            final Allocation iMalloc = inDrawable.getAllocation(getRenderScript());
            final Allocation outMalloc = outDrawable.getAllocation(getRenderScript());

            // Passes the palette colour values rather than the indices; for example, an index1 of
            // 2 sends colors1[2].
            renderWithColors(iMalloc, outMalloc, m, colors1[index1], colors2[index2], token);

            // Waits for the kernel before returning, so the output allocation is complete.
            getEffectsManager().getRenderScript().finish();
            return;
        }

        // Uses the same palette lookups as the RenderScript path; the output size equals the input
        // size, memoryLimit is 0 and the task id goes last.
        unitedcolors4buf(inDrawable.getBuffer(), outDrawable.getBuffer(), inDrawable.getWidth(), inDrawable.getHeight(), inDrawable.getWidth(), inDrawable.getHeight(), m, colors1[index1], colors2[index2], 0, true, tidProvider.getTaskId());
    }

    public void renderWithColors(Allocation iMalloc, Allocation outMalloc, int mode, int color1, int color2, CancellationToken token) {
        BlurRenderer r = getEffectsManager();
        r.unitedColors(iMalloc, outMalloc, mode, color1, color2, token);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    public static native void unitedcolors4buf(Buffer in, Buffer out, int iW, int iH, int oW, int oH, int mode, int color1, int color2, int memoryLimit, boolean sameThreadUse, int priority);
}
