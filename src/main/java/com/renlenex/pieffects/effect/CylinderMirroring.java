/*
 * Mirrors one mipmap level through a native cylinder-mirror routine on CPU buffers. It reads no
 * parameters, so the map, cancel token and task handler go unused, and the source size is passed
 * as both input and output size.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class CylinderMirroring extends MipmapEffect {
    public CylinderMirroring(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 source, ImageData2 dest, Map<String, Parameter<?>> parameterMap,
                               CancellationToken cancelToken, NativeTaskIDProvider tasksHandler) {
        cylindermirror4buf(source.getBuffer(), dest.getBuffer(), source.getWidth(), source.getHeight(), source.getWidth(), source.getHeight());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    public static native void cylindermirror4buf(Buffer inBuff, Buffer outBuff, int inW, int inH, int outW, int outH);

}
