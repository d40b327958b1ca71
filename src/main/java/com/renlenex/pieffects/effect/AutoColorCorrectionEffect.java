/*
 * Runs automatic colour correction on an image through a single native call, with no RenderScript
 * path. The only setting read is the integer fade parameter, and the input's width and height are
 * passed as both the frame size and the texture size.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class AutoColorCorrectionEffect extends MipmapEffect {
    public AutoColorCorrectionEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters, CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        // A missing "fade" entry makes this line throw NullPointerException, and an entry of
        // another parameter type throws ClassCastException.
        int fade = ((NumericParameter<?>)parameters.get("fade")).getNumber().intValue();

        // Only the input's dimensions are passed, so the output buffer is expected to match the
        // input's size. isImage is fixed at true.
        autoColorCorrection4buf(input.getBuffer(), output.getBuffer(),
                input.getWidth(), input.getHeight(),
                input.getWidth(), input.getHeight(),
                fade, true, nativeTaskIDProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    static public native void autoColorCorrection4buf(Buffer ibuffer, Buffer obuffer,
                                                      int framew, int frameh,
                                                      int texw, int texh,
                                                      int fade, boolean isImage, int taskId);


}
