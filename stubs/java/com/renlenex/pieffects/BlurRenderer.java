/*
 * The create methods make real allocations on the held RenderScript context: RGBA_8888 for colour,
 * work and scratch buffers, A_8 for alpha, U8 for gray and mask, F32_4 for float, and the given
 * allocation's Type for the ones built like another; Script.release() does nothing and release()
 * only drops the reference.
 */
package com.renlenex.pieffects;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import bolts.CancellationToken;

import java.util.List;

/**
 * STAND-IN for the effects engine's RenderScript script holder; its kernel sources are not part of
 * this project. Effects call it only on their RenderScript branch, which runs only when an
 * EffectsContext holds one (the app passes null). It holds the RenderScript context, creates
 * allocations, and has each kernel the effects call: a kernel does no work and leaves its output
 * as the caller prepared it.
 */
public class BlurRenderer {

    /**
     * The shared script that an effect releases after its passes.
     */
    public static class Script {
        public void release() {
        }
    }

    private RenderScript renderScript;
    private final Script script = new Script();

    public BlurRenderer(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public RenderScript getRenderScript() {
        return renderScript;
    }

    public Script getScript() {
        return script;
    }

    public void release() {
        renderScript = null;
    }

    private Allocation typed(Element element, int width, int height) {
        return Allocation.createTyped(renderScript, Type.createXY(renderScript, element, width, height));
    }

    public void adjustContrast(Allocation a1, Allocation a2, int i1, float f1, CancellationToken token) {
    }

    public void adjustMask(int i1, int i2, Allocation a1, CancellationToken token) {
    }

    public void adjustSketchMask(int i1, int i2, Allocation a1, CancellationToken token) {
    }

    public void applyBilateral(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void applyBlur(Allocation a1, Allocation a2, int i1, float f1, CancellationToken token) {
    }

    public void applyClamp(Allocation a1, CancellationToken token) {
    }

    public void applyColorMap(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyColorMatrix(Allocation a1, Allocation a2, float f1, float f2, float f3, float f4, float f5, float f6, float f7, float f8, float f9, CancellationToken token) {
    }

    public void applyColorMatrix(Allocation a1, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, CancellationToken token) {
    }

    public void applyCurve(Allocation a1, Allocation a2, float f1, float f2, float f3, float f4, int i1, int i2, CancellationToken token) {
    }

    public void applyCurves(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyDimensions(Allocation a1, int i1, int i2, CancellationToken token) {
    }

    public void applyDownsample(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void applyExposure(Allocation a1, float f1, CancellationToken token) {
    }

    public void applyFinish(Allocation a1, CancellationToken token) {
    }

    public void applyGamma(Allocation a1, CancellationToken token) {
    }

    public void applyHolgaRight(Allocation a1, Allocation a2, int i1, Allocation a3, CancellationToken token) {
    }

    public void applyHolgaTexture(Allocation a1, Allocation a2, Allocation a3, int i1, Allocation a4, CancellationToken token) {
    }

    public void applyKernel(Allocation a1, Allocation a2, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12, int i13, int i14, int i15, int i16, int i17, int i18, int i19, int i20, int i21, int i22, int i23, int i24, int i25, int i26, int i27, int i28, int i29, int i30, int i31, int i32, int i33, int i34, int i35, int i36, CancellationToken token) {
    }

    public void applyKernel(Allocation a1, int i1, int i2, int i3, int i4, Allocation a2, Allocation a3, CancellationToken token) {
    }

    public void applyMask(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyMatrix(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyMedian(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void applyMerge(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyMultiply(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyNormalize(Allocation a1, CancellationToken token) {
    }

    public void applyOverlay(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyScreen(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void applyZoomMode(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void blackAndWhite(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void bleach(Allocation a1, Allocation a2, int i1, int i2, int i3, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void blend(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void blendDetail(Allocation a1, Allocation a2, float f1, Allocation a3, CancellationToken token) {
    }

    public void blendDetail(Allocation a1, Allocation a2, int i1, Allocation a3, CancellationToken token) {
    }

    public void blendOrton(Allocation a1, int i1, int i2, Allocation a2, CancellationToken token) {
    }

    public void blendResult(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void blendWithMask(Allocation a1, Allocation a2, Allocation a3, CancellationToken token) {
    }

    public void blendWithMasks(Allocation a1, Allocation a2, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void blur(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void blur(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void blurInPlace(Allocation a1, int i1, CancellationToken token) {
    }

    public void blurInto(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void blurPass(Allocation a1, int i1, int i2, int i3, Allocation a2, CancellationToken token) {
    }

    public void blurPasses(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void boxBlurPasses(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void buildEdgeMask(int i1, int i2, Allocation a1, Allocation a2, Allocation a3, CancellationToken token) {
    }

    public void buildSketchMask(int i1, int i2, Allocation a1, Allocation a2, Allocation a3, CancellationToken token) {
    }

    public void calculateDistances(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void cinerama(Allocation a1, Allocation a2, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void colorize(Allocation a1, int i1, int i2, int i3, Allocation a2, CancellationToken token) {
    }

    public void colorizeSketch(Allocation a1, int i1, int i2, Allocation a2, CancellationToken token) {
    }

    public void colorizeSketchOverSource(Allocation a1, int i1, int i2, Allocation a2, Allocation a3, CancellationToken token) {
    }

    public void comicBoom(Allocation a1, Allocation a2, Allocation a3, int i1, int i2, Allocation a4, CancellationToken token) {
    }

    public void computeGradients(Allocation a1, Allocation a2, Allocation a3, CancellationToken token) {
    }

    public void contours(Allocation a1, int i1, int i2, int i3, Allocation a2, CancellationToken token) {
    }

    public void convertAllocation(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void convertRgbToLab(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public Allocation createAllocation(Bitmap bitmap) {
        return Allocation.createFromBitmap(renderScript, bitmap);
    }

    public Allocation createAllocation(int width, int height) {
        return typed(Element.RGBA_8888(renderScript), width, height);
    }

    public Allocation createAllocationFromBitmap(Bitmap bitmap) {
        return Allocation.createFromBitmap(renderScript, bitmap);
    }

    public Allocation createAllocationLike(Allocation like) {
        return Allocation.createTyped(renderScript, like.getType());
    }

    public Allocation createAlphaAllocation(int width, int height) {
        return typed(Element.A_8(renderScript), width, height);
    }

    public Allocation createCompatibleAllocation(Allocation like) {
        return Allocation.createTyped(renderScript, like.getType());
    }

    public Allocation createFloatAllocation(int width, int height) {
        return typed(Element.F32_4(renderScript), width, height);
    }

    public Allocation createGrayAllocation(int width, int height) {
        return typed(Element.U8(renderScript), width, height);
    }

    public Allocation createMaskAllocation(int width, int height) {
        return typed(Element.U8(renderScript), width, height);
    }

    public Allocation createScratch(int width, int height) {
        return typed(Element.RGBA_8888(renderScript), width, height);
    }

    public Allocation createScratchA(int width, int height) {
        return typed(Element.RGBA_8888(renderScript), width, height);
    }

    public Allocation createScratchB(int width, int height) {
        return typed(Element.RGBA_8888(renderScript), width, height);
    }

    public Allocation createTemp(Allocation like) {
        return Allocation.createTyped(renderScript, like.getType());
    }

    public Allocation createWorkAllocation(int width, int height) {
        return typed(Element.RGBA_8888(renderScript), width, height);
    }

    public void crossProcess(Allocation a1, Allocation a2, float f1, float f2, int i1, CancellationToken token) {
    }

    public void crossProcess(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void crossProcessing(Allocation a1, Allocation a2, float f1, float f2, int i1, CancellationToken token) {
    }

    public void drawRadialMask(int i1, int i2, Allocation a1, int i3, int i4, CancellationToken token) {
    }

    public void duskFinish(Allocation a1, CancellationToken token) {
    }

    public void duskTint(Allocation a1, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, CancellationToken token) {
    }

    public void duskVignette(Allocation a1, Allocation a2, float f1, int i1, int i2, int i3, CancellationToken token) {
    }

    public void extractMask(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void fadeWithSource(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void finishAllocation(Allocation a1, CancellationToken token) {
    }

    public void finishContrast(Allocation a1, CancellationToken token) {
    }

    public void finishToning(Allocation a1, CancellationToken token) {
    }

    public void grannysPaper(Allocation a1, int i1, int i2, int i3, Allocation a2, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void grayscale(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void holgaTwo(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void lomo(Allocation a1, Allocation a2, float f1, float f2, float f3, int i1, int i2, int i3, CancellationToken token) {
    }

    public void medianFilter(Bitmap bitmap, int i1, int i2, CancellationToken token) {
    }

    public void motionBlur(Allocation a1, int i1, int i2, int i3, Allocation a2, CancellationToken token) {
    }

    public void neonCola(Allocation a1, Allocation a2, int i1, int i2, int i3, Allocation a3, CancellationToken token) {
    }

    public void orchidFinish(Allocation a1, CancellationToken token) {
    }

    public void orchidTone(Allocation a1, CancellationToken token) {
    }

    public void orchidVignette(Allocation a1, Allocation a2, int i1, float f1, CancellationToken token) {
    }

    public void ortonBlend(Allocation a1, int i1, int i2, Allocation a2, CancellationToken token) {
    }

    public void overlayDetail(Allocation a1, Allocation a2, float f1, Allocation a3, CancellationToken token) {
    }

    public void pastel(Allocation a1, Allocation a2, int i1, int i2, int i3, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void posterize(Allocation a1, int i1, Allocation a2, CancellationToken token) {
    }

    public void prepareContrast(Allocation a1, CancellationToken token) {
    }

    public void prepareOrton(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void prepareOrtonLayer(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void prepareSmoothing(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void renderOrientations(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void runFirstPass(Allocation a1, Allocation a2, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void runSecondPass(Allocation a1, int i1, int i2, int i3, Allocation a2, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void seafoamLightCross(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void selectiveAdjust(Allocation a1, Allocation a2, int i1, int i2, List<Allocation> list1, int[] ints1, int[] ints2, int[] ints3, int[] ints4, float[] floats1, float[] floats2, float[] floats3, float[] floats4, float[] floats5, float[] floats6, float[] floats7, int i3, int i4, CancellationToken token) {
    }

    public void selectiveAdjustMask(Allocation a1, Allocation a2, int i1, int i2, int i3, int[] ints1, int[] ints2, int[] ints3, int[] ints4, List<Allocation> list1, int i4, int i5, CancellationToken token) {
    }

    public void sharpenDodger(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void sketchUp(Allocation a1, int i1, int i2, int i3, Allocation a2, Allocation a3, CancellationToken token) {
    }

    public void smartBlur(Allocation a1, Allocation a2, int i1, Allocation a3, Allocation a4, CancellationToken token) {
    }

    public void smooth(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void smooth(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void smoothBitmap(Bitmap bitmap, int i1, int i2, CancellationToken token) {
    }

    public void stencilComposite(Allocation a1, Allocation a2, int i1, Allocation a3, CancellationToken token) {
    }

    public void stencilMask(Allocation a1, float f1, int i1, float f2, int i2, int i3, Allocation a2, CancellationToken token) {
    }

    public void sunlesstan(Allocation a1, Allocation a2, int i1, CancellationToken token) {
    }

    public void tintAndTemperature(Allocation a1, Allocation a2, float f1, float f2, CancellationToken token) {
    }

    public void toGray(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void tranquil(Allocation a1, Allocation a2, int i1, int i2, CancellationToken token) {
    }

    public void transposePass(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void unitedColors(Allocation a1, Allocation a2, int i1, int i2, int i3, CancellationToken token) {
    }

    public void vignette(Allocation a1, Allocation a2, int i1, int i2, int i3, int i4, int i5, CancellationToken token) {
    }

    public void vintage(Allocation a1, Allocation a2, float f1, int i1, CancellationToken token) {
    }

    public void vintageIvory(Allocation a1, Allocation a2, CancellationToken token) {
    }

    public void zoomBlur(Allocation a1, Allocation a2, int i1, int i2, int i3, CancellationToken token) {
    }
}
