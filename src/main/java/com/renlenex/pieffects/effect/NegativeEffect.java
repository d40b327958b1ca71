/*
 * Inverts an image on the CPU: the source is copied into the destination, the copy's pixels are
 * negated in place, and the alpha of every pixel is then forced to 255 so the result is opaque.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.Map;

public class NegativeEffect extends MipmapEffect {

    public NegativeEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 src, ImageData2 dest, Map<String, Parameter<?>> params, CancellationToken token, NativeTaskIDProvider taskIDProvider) {
        src.copyTo(dest);
        Effect.negativeFilter(dest.getBuffer(), src.getWidth(), src.getHeight());
        // Rewinds the destination buffer so changeAlpha starts at the first pixel; it then walks
        // width*height pixels, e.g. 640*480 = 307200.
        dest.getBuffer().position(0);
        Effect.changeAlpha(dest.getBuffer(), src.getWidth() * src.getHeight(), 255);
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

}
