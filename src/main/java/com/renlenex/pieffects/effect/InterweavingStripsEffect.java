/*
 * Runs one native pass per mipmap pair, set by strip width, gap width, background lightness and
 * angle read from the parameters. The MipmapEffect base supplies the input and output mipmaps and
 * the task id provider; there is no RenderScript path.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class InterweavingStripsEffect extends MipmapEffect {

    /**
     * Implemented natively.
     *
     * @param input  the source image buffer
     * @param output the destination image buffer
     * @param inputW width of the input buffer
     * @param inputH height of the input buffer
     */
    public native static void interweavingstrips4buf(Buffer input, Buffer output, int inputW, int inputH, int outputW, int outputH, int stripWidth, int gapWidth, int bgLightness, int angle, boolean writeAlpha, int taskID);

    public InterweavingStripsEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 inputMipmap, ImageData2 outputMipmap, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken, NativeTaskIDProvider taskIdProvider) {
        // All four entries must be NumericParameter values, or a NullPointerException is thrown.
        // Each is cut to an int, so 12.7 becomes 12. The mipmap's own size is passed as both input
        // and output size.
        final int stripWidth = ((NumericParameter) parameters.get("stripWidth")).getNumber().intValue();
        final int gapWidth = ((NumericParameter) parameters.get("gapWidth")).getNumber().intValue();
        final int bgLightness = ((NumericParameter) parameters.get("bgLightness")).getNumber().intValue();
        final int angle = ((NumericParameter) parameters.get("angle")).getNumber().intValue();

        // do the processing
        interweavingstrips4buf(inputMipmap.getBuffer(), outputMipmap.getBuffer(), inputMipmap.getWidth(), inputMipmap.getHeight(), inputMipmap.getWidth(), inputMipmap.getHeight(), stripWidth, gapWidth, bgLightness, angle, true, taskIdProvider.getTaskId());
    }

    /**
     * Only the native buffer path exists here, so RenderScript is reported as unused.
     */
    @Override
    public boolean usesRenderScript() {
        return false;
    }
}
