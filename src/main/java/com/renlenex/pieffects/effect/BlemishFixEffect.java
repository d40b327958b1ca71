/*
 * Removes blemishes at a list of spots. Each spot's percentage coordinates and radius are
 * converted into pixel values and passed, with its amount, to the native blemishfix4buf in a
 * single call. The output is filled from the input first and then processed in place. There is no
 * RenderScript branch.
 */
package com.renlenex.pieffects.effect;

import bolts.CancellationToken;

import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.ArrayParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.Buffer;
import java.util.Map;

public class BlemishFixEffect extends MipmapEffect {
    public BlemishFixEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 output, Map<String, Parameter<?>> parameters,
                               final CancellationToken cancellationTokenSource, NativeTaskIDProvider nativeTaskIDProvider) {
        int fade = ((NumericParameter<?>)parameters.get("fade")).getNumber().intValue();

        ArrayParameter arrayX = (ArrayParameter)parameters.get("x");
        ArrayParameter arrayY = (ArrayParameter)parameters.get("y");
        ArrayParameter arrayR = (ArrayParameter)parameters.get("radius");
        ArrayParameter arrayA = (ArrayParameter)parameters.get("amount");

        // All four arrays are sized from the x list, so the y, radius and amount lists need at
        // least as many entries. An empty x list gives n = 0.
        int[] a = new int[arrayX.size()], b = new int[arrayX.size()];
        int[] c = new int[arrayX.size()], d = new int[arrayX.size()];

        // The native fix works in place on the output, so it starts from a copy of the input
        input.copyTo(output);
        for(int i = 0; i < arrayX.size(); ++i) {
            // Positions are percentages of the image size. For example, x = 25 on a
            // 2000-pixel-wide image gives 500, with the cast truncating toward zero.
            a[i] = (int)(((Number)arrayX.get(i)).floatValue() * (float)output.getWidth() / 100.0f) ;
            b[i] = (int)(((Number)arrayY.get(i)).floatValue() * (float)output.getHeight() / 100.0f);
            // Radius is a percentage of the image diagonal. For 3000x4000 the diagonal is 5000, so
            // a radius of 2 becomes 100 pixels.
            c[i] = (int)(Math.hypot(output.getWidth(), output.getHeight()) * ((Number)arrayR.get(i)).floatValue() / 100.0);
            // Amount is passed as its integer value, without scaling.
            d[i] = ((Number)arrayA.get(i)).intValue();
        }

        blemishfix4buf(output.getBuffer(), output.getBuffer(),
                output.getWidth(), output.getHeight(),
                output.getWidth(), output.getHeight(),
                a, b, c, d, a.length, fade, true, nativeTaskIDProvider.getTaskId());
    }

    @Override
    public boolean usesRenderScript() {
        return false;
    }

    static public native void blemishfix4buf(Buffer ibuffer, Buffer obuffer,
                                             int framew, int frameh,
                                             int texw, int texh,
                                             int[] x, int[] y, int[] radius, int[] strength, int n, int fade,
                                             boolean isImage, int taskId);
}
