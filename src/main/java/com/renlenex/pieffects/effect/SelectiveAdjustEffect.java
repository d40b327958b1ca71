/*
 * Adjusts brightness, contrast, saturation, hue, shadows, highlights and temperature around a set
 * of control points, with each point's change limited by a mask computed from the LAB image at
 * that point. processImagePair reads the per-point parameters, named by base name plus index, into
 * parallel arrays. It then builds a graph of cached result nodes. One node smart-blurs the input
 * into inputOut and converts it to LAB. Each point with a nonzero radius gets a node that derives
 * its mask from that LAB image. A final transform passes all masks to either the full adjustment
 * or a mask preview. Every stage runs either on RenderScript or on native calls, chosen once from
 * the image size.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Point;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Type;

import bolts.CancellationToken;
import bolts.Task;

import com.renlenex.picore.imaging.Image;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.CacheHash;
import com.renlenex.picore.memory.MultiTransform;
import com.renlenex.picore.memory.Node;
import com.renlenex.picore.memory.ResultNode;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.EnumParameter;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectiveAdjustEffect extends MipmapEffect {
    public SelectiveAdjustEffect(EffectsContext context) {
        super(context);
    }

    @Override
    protected void applyMipmap(ImageData2 input, ImageData2 inputOut, Map<String, Parameter<?>> params, CancellationToken ct, NativeTaskIDProvider provider) {
        // Work happens only through processImagePair; calling this mipmap entry throws.
        throw new UnsupportedOperationException();
    }


    /**
     * Every per-point array passed here is indexed by point and has length size; compareBuffers
     * holds each point's mask buffer or null.
     */
    public static native void selectiveAdjustment(ByteBuffer fromBuffer, ByteBuffer intoBuffer,
                                                  int w, int h, ByteBuffer[] compareBuffers, int[] centerXs, int[] centerYs,
                                                  int[] radiuses, float[] brightness, float[] contrast,
                                                  float[] saturation, float[] hue, float[] shadows, float[] highlights,
                                                  float[] temp, int size, int tollerance, int taskId);

    /**
     * Receives activePoint, the selected index, together with the point geometry and masks, but
     * none of the adjustment values.
     */
    public static native void calculateSelectiveAdjustmentMask(ByteBuffer fromBuffer, ByteBuffer intoBuffer,
                                                               int w, int h, int activePoint,
                                                               int[] centerXs, int[] centerYs, int[] radiuses,
                                                               ByteBuffer[] compareBuffers, int size,
                                                               int tollerance, int taskId);

    public static native void convertRGBtoLAB(ByteBuffer src, ByteBuffer dst,
                                               int rect_w, int rect_h,
                                               boolean flags, int taskId);

    /**
     * Fills l, a and b with one triple per center, read from labBuffer; this class always passes q
     * as 1.
     */
    public static native void calculateSelectedLab(ByteBuffer labBuffer, int[] centerXs, int[] centerYs,
                                                         int centerSize, int w, int h, float q, float[] l,
                                                         float[] a, float[] b);

    /**
     * Produces the one-byte-per-pixel mask buffer from the LAB image and the three values of one
     * point.
     */
    public static native void calculateDistancesData(ByteBuffer fromBuffer, ByteBuffer intoBuffer,
                                                            float[] selectedLab, int w, int h);

    @Override
    public Task<ImageData2> processImagePair(final ImageData2 input, final ImageData2 inputOut, Map<String, Parameter<?>> params, CancellationToken ct) {
        // The RenderScript-or-native choice is made once here and captured by every combiner
        // below, so all stages of a call use the same kind of storage.
        final boolean renderScriptEnabled = isRenderScriptPreferred(input.getWidth(), input.getHeight());
        // The number of control points is the number of activePoint choices. Every per-point array
        // below has that length, and each parameter name carries the point index as a suffix, for
        // example "hue2".
        final int size = ((EnumParameter) params.get("activePoint")).getEnumValues().size();
        int activePoint = ((EnumParameter) params.get("activePoint")).getSelectedIndex();
        // The parameter's current value is used as the tolerance.
        final int tollerance = ((NumericParameter) params.get("tollerance")).getNumber().intValue();
        // When radiusPreview is set, the final stage draws masks for activePoint instead of
        // applying the adjustments.
        final boolean radiusPreview = ((NumericParameter) params.get("radiusPreview")).getBooleanValue();

        final int[] centerXs = new int[size];
        final int[] centerYs = new int[size];
        final int[] radii = new int[size];
        final int[] hRadiuses = new int[size];
        final float[] brightness = new float[size];
        final float[] contrast = new float[size];
        final float[] saturation = new float[size];
        final float[] hue = new float[size];
        final float[] shadows = new float[size];
        final float[] highlights = new float[size];
        final float[] temp = new float[size];
        final float[] selectedL = new float[size];
        final float[] selectedA = new float[size];
        final float[] selectedB = new float[size];

        for (int i = 0; i < size; i++) {
            // Values are read from this effect's own parameters, not from params, and mapped
            // through interpolate with middle 0 and the target range and default given here;
            // brightness targets 0.6..2.6 with default 1, and hue targets -180..180 with default
            // 0.
            brightness[i] = getNormalizedParameter("brightnes" + i, 0.6f, 2.6f, 1, 0);
            contrast[i] = getNormalizedParameter("contrast" + i, 0.5f, 1.5f, 1, 0);

            saturation[i] = getNormalizedParameter("saturation" + i, 0, 2f, 1, 0);
            hue[i] = getNormalizedParameter("hue" + i, -180, 180, 0, 0);
            shadows[i] = getNormalizedParameter("shadows" + i, -100, 62.5f, 0, 0);
            highlights[i] = getNormalizedParameter("highlights" + i, -75, 125, 0, 0);
            temp[i] = getNormalizedParameter("temp" + i, -25, 25, 0, 0);

            // Centers are percentages, truncated to an integer before scaling: centerX 25 on an
            // 800-wide image gives 200.
            centerXs[i] = (int) (((NumericParameter) getParameter("centerX" + i)).getNumber().intValue() * input.getWidth() / 100f);
            centerYs[i] = (int) (((NumericParameter) getParameter("centerY" + i)).getNumber().intValue() * input.getHeight() / 100f);
            radii[i] = (int) (((NumericParameter) getParameter("radius" + i)).getNumber().floatValue());
            // The radius is multiplied by the diagonal in hundredths, rounded to an integer first:
            // a 1920×1080 image has a diagonal of about 2202.9, so the factor is 22, a radius of 5
            // becomes 110, and its half-radius is 55.
            radii[i] *= (int) (Math.hypot(input.getWidth(), input.getHeight()) / 100.0 + 0.5);
            hRadiuses[i] = radii[i] / 2;
        }

        // The LAB image takes three bytes per pixel; that byte count and the ImageData2 class key
        // the allocating node.
        final int labDataSize = input.getWidth() * input.getHeight() * 3;
        final ResultNode labDataNode = ResultNode.createNode(getContext().getMemoryMonitor(),
                new ArrayList<Node<?>>() {{
                    add(ResultNode.createNode(getContext().getMemoryMonitor(),
                            new ArrayList<Node<?>>() {{
                                add(Node.ofHash(CacheHash.fromNumber(labDataSize)));
                                add(Node.ofClass(ImageData2.class));
                            }}, null,
                            new Node.Combiner<ImageData2>() {
                                public Task<ImageData2> combine(List<Object> args,
                                                             List<Object> hashes, CancellationToken callbackToken) {
                                    // Allocates the LAB destination as a U8_3 RenderScript
                                    // allocation or a three-channel native buffer, matching the
                                    // path chosen above.
                                    return Task.forResult(renderScriptEnabled ? new ImageData2(new Type.Builder(getRenderScript(),
                                            Element.U8_3(getRenderScript()))
                                            .setX(input.getWidth())
                                            .setY(input.getHeight())
                                            .create()) : new ImageData2(input.getWidth(), input.getHeight(), 3, Image.DataType.BUF));
                                }
                            }));
                }}, new ArrayList<Node<?>>() {
            {
                // Apart from the allocated buffer, the only dependency is the input image; no
                // adjustment value enters the LAB result.
                add(Node.ofImageData(input));
            }
        }, new Node.Combiner<ImageData2>() {
            public Task<ImageData2> combine(List<Object> args,
                                         List<Object> hashes, CancellationToken callbackToken) {
                final ImageData2 labData = (ImageData2) args.get(0);

                // A fresh SmartBlur effect is set to maxBlur 2, hardness 0 and fade 0. Its
                // observers are removed first, so these writes notify nobody. The blur writes into
                // inputOut, which serves as scratch here and is overwritten later by the final
                // stage.
                SmartBlurEffect smartBlurEffect = (SmartBlurEffect) getContext().createEffect("SmartBlur");
                NativeTaskIDProvider provider = new NativeTaskIDProvider(callbackToken);
                Map<String, Parameter<?>> parameterMap = smartBlurEffect.getParameters();
                for (Map.Entry<String, Parameter<?>> param : parameterMap.entrySet()) {
                    String key = param.getKey();
                    Parameter value = param.getValue();
                    value.deleteObservers();
                    if ("maxBlur".equals(key)) {
                        value.setValue(2);
                        continue;
                    } else if ("hardness".equals(key)) {
                        value.setValue(0);
                    } else if ("fade".equals(key)) {
                        value.setValue(0);
                    }
                }
                smartBlurEffect.applyMipmap(input, inputOut, parameterMap, callbackToken, provider);
                provider.release();

                // The blurred image in inputOut is converted into labData by the renderer or by
                // the native call.
                if (renderScriptEnabled) {
                    getEffectsManager().convertRgbToLab(inputOut.getAllocation(getRenderScript()),
                            labData.getAllocation(getRenderScript()), callbackToken);
                } else {
                    SelectiveAdjustEffect.convertRGBtoLAB(inputOut.getBuffer(), labData.getBuffer(),
                            inputOut.getWidth(), inputOut.getHeight(), true, provider.getTaskId());
                    provider.release();
                }
                return Task.forResult(labData);
            }
        });

        List<Node<?>> mask = new ArrayList<Node<?>>(size);
        for (int i = 0; i < size; i++) {
            final int finalI = i;
            // A point with zero radius gets an empty node holding null, so the mask list stays
            // aligned with point indices and later stages see null at that index.
            if (radii[i] != 0) {
                mask.add(ResultNode.createNode(getContext().getMemoryMonitor(),
                        new ArrayList<Node<?>>() {{
                            add(ResultNode.createNode(getContext().getMemoryMonitor(),
                                    new ArrayList<Node<?>>() {{
                                        // Each mask takes one byte per pixel, allocated as a U8
                                        // RenderScript allocation or a one-channel buffer.
                                        add(Node.ofHash(CacheHash.fromNumber(input.getWidth() * input.getHeight())));
                                        add(Node.ofClass(ImageData2.class));
                                    }}, null,
                                    new Node.Combiner<ImageData2>() {
                                        public Task<ImageData2> combine(List<Object> args,
                                                                     List<Object> hashes, CancellationToken callbackToken) {
                                            return Task.forResult(renderScriptEnabled ? new ImageData2(new Type.Builder(getRenderScript(),
                                                    Element.U8(getRenderScript()))
                                                    .setX(input.getWidth())
                                                    .setY(input.getHeight())
                                                    .create()) : new ImageData2(input.getWidth(), input.getHeight(), 1, Image.DataType.BUF));
                                        }
                                    }));
                        }}, new ArrayList<Node<?>>() {
                    {
                        // Each mask depends on the shared LAB node and on its own point's center.
                        add(labDataNode);
                        add(Node.ofPoint(new Point(centerXs[finalI], centerYs[finalI])));
                    }
                }, new Node.Combiner<ImageData2>() {
                    public Task<ImageData2> combine(List<Object> args,
                                                 List<Object> hashes, CancellationToken callbackToken) {
                        // The LAB image arrives through the second dependency list and is read
                        // from hashes, while the allocated mask comes from args.
                        ImageData2 labData = (ImageData2) hashes.get(0);
                        ImageData2 maskImage = (ImageData2) args.get(0);

                        if (renderScriptEnabled) {
                            int centerX = centerXs[finalI];
                            int centerY = centerYs[finalI];
                            // The RenderScript path derives the mask from the LAB image and this
                            // point's pixel center.
                            getEffectsManager().calculateDistances(labData.getAllocation(getRenderScript()), maskImage.getAllocation(getRenderScript()),
                                    centerX, centerY, callbackToken);
                        } else {
                            // The native path first fills selectedL, selectedA and selectedB for
                            // every point, then takes this point's triple; these arrays are shared
                            // by all mask combiners of this call.
                            calculateSelectedLab(labData.getBuffer(), centerXs, centerYs, size, input.getWidth(), input.getHeight(),
                                    1, selectedL, selectedA, selectedB);
                            float[] selectedLab = new float[]{selectedL[finalI], selectedA[finalI], selectedB[finalI]};
                            calculateDistancesData(labData.getBuffer(), maskImage.getBuffer(), selectedLab, input.getWidth(), input.getHeight());
                        }
                        return Task.forResult(maskImage);
                    }
                }));
            } else {
                mask.add(Node.of(null, new ArrayList<CacheHash>()));
            }
        }
        // The final transform receives the masks in point order, including nulls for zero-radius
        // points.
        return ResultNode.createFromTransform(new ArrayList<>(mask), new MultiTransform<ImageData2, ImageData2>() {
            @Override
            public Task<ImageData2> applyAll(List<ImageData2> maskImages, CancellationToken callbackToken) {
                if (renderScriptEnabled) {
                    // Null masks are kept as null entries so that list positions match the
                    // per-point arrays.
                    List<Allocation> mask = new ArrayList<Allocation>(size);
                    for (ImageData2 data : maskImages) {
                        if (data != null) {
                            mask.add(data.getAllocation(getRenderScript()));
                        } else
                            mask.add(null);
                    }

                    // The full adjustment passes every per-point array plus the half radii; the
                    // preview passes activePoint instead of the adjustment values.
                    if (!radiusPreview)
                        getEffectsManager().selectiveAdjust(input.getAllocation(getRenderScript()),
                                inputOut.getAllocation(getRenderScript()), input.getWidth(), input.getHeight(),
                                mask, centerXs, centerYs, radii, hRadiuses,
                                brightness, contrast, saturation, hue, shadows, highlights, temp, size, tollerance,
                                callbackToken);
                    else {
                        getEffectsManager().selectiveAdjustMask(input.getAllocation(getRenderScript()), inputOut.getAllocation(getRenderScript()),
                                input.getWidth(), input.getHeight(), activePoint, centerXs, centerYs, radii, hRadiuses,
                                mask, size, tollerance, callbackToken);
                        getRenderScript().finish();
                    }
                } else {
                    NativeTaskIDProvider provider = new NativeTaskIDProvider(callbackToken);

                    ByteBuffer[] compareBuffers = new ByteBuffer[size];
                    int index = 0;
                    // index advances on null entries too, which keeps compareBuffers aligned with
                    // the points.
                    for (ImageData2 data : maskImages)
                        if (data != null)
                            compareBuffers[index++] = data.getBuffer();
                        else
                            compareBuffers[index++] = null;

                    // The native calls take the full radii but no half radii.
                    if (!radiusPreview)
                        SelectiveAdjustEffect.selectiveAdjustment(input.getBuffer(), inputOut.getBuffer(),
                                input.getWidth(), input.getHeight(), compareBuffers, centerXs, centerYs, radii,
                                brightness, contrast, saturation, hue, shadows, highlights, temp, size, tollerance, provider.getTaskId());
                    else
                        SelectiveAdjustEffect.calculateSelectiveAdjustmentMask(input.getBuffer(), inputOut.getBuffer(),
                                input.getWidth(), input.getHeight(), activePoint, centerXs, centerYs,
                                radii, compareBuffers, size, tollerance, provider.getTaskId());
                    provider.release();
                }

                // The result is inputOut on both paths and in both modes.
                return Task.<ImageData2>forResult(inputOut);
            }
        }, ct);
    }

    @Override
    public boolean usesRenderScript() {
        return true;
    }

    /**
     * Reads from this effect's own parameters, so the params map passed to processImagePair plays
     * no part here.
     */
    private float getNormalizedParameter(String parameter, float min, float max, float defaultValue, float middle) {
        NumericParameter floatParameter = (NumericParameter) getParameter(parameter);
        return interpolate(floatParameter.getNumber().floatValue(), floatParameter.getMinValue().floatValue(),
                floatParameter.getMaxValue().floatValue(), middle, min, max, defaultValue);
    }

}
