/*
 * Solarizes one mipmap level with the native solarizationFilter. It then rewinds the output buffer
 * and calls changeAlpha over width times height pixels with 0xFF. Both steps run in native code,
 * so usesRenderScript returns false.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

public class SolarizationEffect extends MipmapEffect {

    public SolarizationEffect(EffectsContext renderer) {
        super(renderer);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, CancellationToken cancellationToken, NativeTaskIDProvider taskIDProvider) {
        solarizationFilter(input.getBuffer(), output.getBuffer(), input.getWidth(), input.getHeight());
        ((Buffer) output.getBuffer()).position(0);
        // This runs after the output buffer is rewound to position 0, over width times height
        // pixels with the value 0xFF.
        changeAlpha(output.getBuffer(), input.getWidth() * input.getHeight(), 0xFF);
    }


    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void solarizationFilter(ByteBuffer src, ByteBuffer dest, int width,  int height);
}
