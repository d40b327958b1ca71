/*
 * Applies a lomo-style adjustment to each mipmap from contrast, brightness, vignette and a mode.
 * Percent parameters are scaled to fractions, the vignette is remapped into a capped value, and
 * the mode index is mapped through a fixed table. The result is then processed by RenderScript
 * through the effects manager or by the native lomo4buf, depending on isRenderScriptPreferred.
 */
package com.renlenex.pieffects.effect;

import android.renderscript.Allocation;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class LomoEffect extends MipmapEffect {

    /**
     * Implemented natively.
     *
     * @param input       the source image buffer
     * @param output      the destination image buffer
     * @param inputW      width of the input buffer
     * @param inputH      height of the input buffer
     * @param vignette    vignette amount
     * @param contrast    contrast amount
     * @param amount      brightness amount
     * @param modeValue   value from the mode table
     * @param taskID      the id of the native task
     */
    public native static void lomo4buf(Buffer input, Buffer output, int inputW, int inputH, int outputW, int outputH, double vignette, double contrast, double amount, int modeValue, int options, boolean writeAlpha, int taskID);

    public LomoEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputMipmap, ImageData2 outputMipmap, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken, NativeTaskIDProvider taskIdProvider) {
        // "contrast", "amount" and "vignette" are percents scaled by 1/100, so 40 becomes 0.4.
        final float contrast = ((NumericParameter) parameters.get("contrast")).getNumber().floatValue() / 100f;
        final float brightness = ((NumericParameter) parameters.get("amount")).getNumber().floatValue() / 100f;
        final float vignette = ((NumericParameter) parameters.get("vignette")).getNumber().floatValue() / 100f;
        final int modeId = ((EnumParameter) parameters.get("mode")).getSelectedIndex();
        // The selected index must be 0..4, the length of modeTable, or an
        // ArrayIndexOutOfBoundsException is thrown.
        final int modeValue = modeTable[modeId];

        // Example: vignette 0.4 gives 0.25 * 0.6 + 0.06 = 0.21, and vignette 0 gives 0.31. Only a
        // negative vignette below -2.76 goes over 1 and is capped.
        float val = 0.25f * (1f - vignette) + 0.06f;
        if (val > 1f) {
            val = 1f;
        }

        final float vignetteVal = val;

        if (isRenderScriptPreferred(inputMipmap.getWidth(), inputMipmap.getHeight())) {
            applyLomo(inputMipmap.getAllocation(getRenderScript()), outputMipmap.getAllocation(getRenderScript()), vignetteVal, contrast, brightness, modeValue, cancellationToken);
            // finish waits for the queued RenderScript work, so the output allocation is complete
            // before returning.
            getEffectsManager().getRenderScript().finish();
        } else {
            // The native path takes the mipmap size as both input and output size, options 0, and
            // writes alpha.
            lomo4buf(inputMipmap.getBuffer(), outputMipmap.getBuffer(), inputMipmap.getWidth(), inputMipmap.getHeight(), inputMipmap.getWidth(), inputMipmap.getHeight(), vignetteVal, contrast, brightness, modeValue, 0, true, taskIdProvider.getTaskId());
        }
    }

    public void applyLomo(Allocation inputMipmap, Allocation outputMipmap, double vignetteVal, double contrast, double brightness, int modeValue, CancellationToken cancellationToken) {
        // Narrows the doubles to float and takes the width and height from the input allocation's
        // type.
        getEffectsManager().lomo(inputMipmap, outputMipmap, (float) vignetteVal, (float) contrast, (float) brightness, modeValue, inputMipmap.getType().getX(), inputMipmap.getType().getY(), cancellationToken);
    }

    /**
     * One entry per mode index; the selected value goes unchanged to both the RenderScript and
     * native paths.
     */
    private static final int[] modeTable = {552, 255, 252, 11, 101};

    @Override
    public boolean usesRenderScript() {
        return true;
    }
}
