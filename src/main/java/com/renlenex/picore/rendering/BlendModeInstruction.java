/*
 * Blends a source texture in slot 0 with a destination texture in slot 1 in a fragment shader,
 * then mixes the blend result with the source using a mask read from slot 2. The blend mode and
 * seven boolean options are compile-time choices. getDefines turns them into preprocessor defines,
 * and each setter raises needsRebind only when its value actually changes. The fade amount is a
 * uniform written on every uploadAndBind, so it can change between draws without touching the
 * defines. The output size follows the destination texture.
 */
package com.renlenex.picore.rendering;

import android.opengl.GLES20;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.temp.BlendMode;
import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.picore.temp.IntPoint;

import java.util.Map;

public class BlendModeInstruction extends GLQuadInstruction {

    /**
     * Compiled into the shader as its ordinal, so the enum's declaration order has to line up with
     * the numbered #if branches in getFragmentSource.
     */
    private BlendMode blendMode = BlendMode.NORMAL;

    /**
     * When true, uploadAndBind writes 1.0 to uBlendFade and ignores fade.
     */
    private boolean solidFade = false;
    /**
     * Sets how much of the source goes into the colour the shader blends against, because the
     * shader computes mix(src, dst, 1.0 - fade). A fade of 1.0 gives src, 0.0 gives dst, and 0.25
     * gives 0.25*src + 0.75*dst. It is read on each uploadAndBind, so changing it needs no
     * rebuild.
     */
    public float fade;

    /**
     * The two *InArgb flags mean a texture stores its channels as A,R,G,B. The .gbar swizzle turns
     * a texel read as (A,R,G,B) into (R,G,B,A).
     */
    private boolean sourceInArgb;
    private boolean premultiplySource;
    private boolean destInArgb;
    private boolean premultiplyDest;
    /**
     * Replaces the destination alpha with the source alpha before the destination is
     * premultiplied.
     */
    private boolean copySourceAlpha;
    /**
     * Uses 1 - mask in place of the mask alpha.
     */
    private boolean invertMask;
    /**
     * Writes the blend result straight out, so the mask texture no longer changes the pixel.
     */
    private boolean disableMask;

    /**
     * By default both inputs are premultiplied, the destination alpha is copied from the source,
     * both inputs are in RGBA order and the mask is active. blendEnabled is inherited and switched
     * on here.
     */
    public BlendModeInstruction(ExecutorBase taskQueue) {
        super(taskQueue);

        premultiplyDest = true;
        premultiplySource = true;
        copySourceAlpha = true;
        blendEnabled = true;

        sourceInArgb = false;
        destInArgb = false;
        invertMask = false;
        disableMask = false;
    }

    @Override
    public Map<String, String> getDefines() {
        // Adds to whatever the superclass returns. Boolean options are put in only when true,
        // because the shader tests them with #ifdef, where any value, even 0, would count as set.
        Map<String, String> defs = super.getDefines();

        // The ordinal picks one #if BLEND_MODE == n branch. An ordinal with no branch, such as 0,
        // leaves Rca and Ra equal to the faded destination Dca and Da. The trailing newline only
        // adds a blank line after the #define.
        defs.put("BLEND_MODE", "" + blendMode.ordinal() + "\n");

        if (sourceInArgb) {
            defs.put("SOURCE_IN_ARGB", "1");
        }

        if (premultiplySource) {
            defs.put("PREMULTIPLY_SOURCE", "1");
        }

        if (destInArgb) {
            defs.put("DEST_IN_ARGB", "1");
        }

        if (premultiplyDest) {
            defs.put("PREMULTIPLY_DEST", "1");
        }

        if (copySourceAlpha) {
            defs.put("COPY_SOURCE_ALPHA", "1");
        }

        if (invertMask) {
            defs.put("INVERT_MASK", "1");
        }

        if (disableMask) {
            defs.put("DISABLE_MASK", "1");
        }

        return defs;
    }

    @Override
    public void uploadAndBind() {
        super.uploadAndBind();

        // The location is looked up on the current program on every bind rather than cached.
        int fadeLoc = GLES20.glGetUniformLocation(program, "uBlendFade");

        // A uBlendFade of 1.0 makes the faded destination equal to the source.
        if (solidFade) {
            GLES20.glUniform1f(fadeLoc, 1.0f);
        } else {
            GLES20.glUniform1f(fadeLoc, fade);
        }
    }

    @Override
    public IntPoint getFramebufferSize() {
        // Slot 1 is the destination, so the render target takes its size. Returns null when that
        // slot holds no texture.
        GlTexture dest = getTexture(1).getTexture();
        if (dest != null) {
            return new IntPoint(dest.getWidth(), dest.getHeight());
        }

        return null;
    }

    /**
     * Each setter below changes a compile-time define. A call with the current value leaves
     * needsRebind and the existing program untouched.
     */
    public void setSourceInArgb(boolean value) {
        if (value != sourceInArgb) {
            sourceInArgb = value;
            needsRebind = true;
        }
    }

    public void setDestInArgb(boolean value) {
        if (value != destInArgb) {
            destInArgb = value;
            needsRebind = true;
        }
    }

    public void setPremultiplySource(boolean value) {
        if (value != premultiplySource) {
            premultiplySource = value;
            needsRebind = true;
        }
    }

    public void setPremultiplyDest(boolean value) {
        if (value != premultiplyDest) {
            premultiplyDest = value;
            needsRebind = true;
        }
    }

    public void setCopySourceAlpha(boolean value) {
        if (value != copySourceAlpha) {
            copySourceAlpha = value;
            needsRebind = true;
        }
    }

    public void setInvertMask(boolean value) {
        if (invertMask != value) {
            invertMask = value;
            needsRebind = true;
        }
    }

    public void setDisableMask(boolean value) {
        if (disableMask != value) {
            disableMask = value;
            needsRebind = true;
        }
    }

    /**
     * The shader reads the source and destination, reorders them from ARGB and premultiplies them
     * if asked, and fades the destination toward the source. It then applies one formula on
     * premultiplied colour: S is the source, D the faded destination, ca is colour times alpha and
     * a is alpha. Finally it outputs mix(src, result, mask), so a mask of 0 keeps the possibly
     * premultiplied source and 1 gives the full blend. The preprocessor compiles only one formula
     * into each program.
     */
    @Override
    protected String getFragmentSource() {
        // Most separable modes add Sca*(1-Da) + Dca*(1-Sa), the parts where only one layer covers
        // the pixel. Overlay's cf is 1 per channel when 2*Dca <= Da: Dca.r = 0.3 with Da = 1 gives
        // 0.6 <= 1 and picks c0, while Dca.r = 0.7 picks c1. HardLight makes the same test on the
        // source. The max(..., 0.001) terms stop division by zero: ColorDodge with Sca = Sa = 1
        // and Dca > 0 divides by 0.001, and min clamps the ratio to 1.0.
        return "uniform mediump sampler2D uTextures[QUAD_TEXTURE_COUNT];\n" +
                "varying mediump vec2 vTextCoords[QUAD_TEXTURE_COUNT];\n" +
                "uniform mediump float uBlendFade;\n" +
                "void main(void) {\n" +

                "#ifdef SOURCE_IN_ARGB\n" +
                "    mediump vec4 src = texture2D(uTextures[0],vTextCoords[0]).gbar;\n" +
                "#else\n" +
                "    mediump vec4 src = texture2D(uTextures[0],vTextCoords[0]);\n" +
                "#endif\n" +
                "#ifdef PREMULTIPLY_SOURCE\n" +
                "    src.rgb *= src.a;\n" +
                "#endif\n" +

                "#ifdef DEST_IN_ARGB\n" +
                "    mediump vec4 dst = texture2D(uTextures[1],vTextCoords[1]).gbar;\n" +
                "#else\n" +
                "    mediump vec4 dst = texture2D(uTextures[1],vTextCoords[1]);\n" +
                "#endif\n" +
                "#ifdef COPY_SOURCE_ALPHA\n" +
                "    dst.a = src.a;\n" +
                "#endif\n" +
                "#ifdef PREMULTIPLY_DEST\n" +
                "    dst.rgb *= dst.a;\n" +
                "#endif\n" +

                "    mediump vec4 fadeColor = mix(src,dst,1.0 - uBlendFade);\n" +
                "    mediump vec3 Sca = src.rgb;\n" +
                "    mediump float Sa  = src.a;\n" +
                "    mediump vec3  Dca = fadeColor.rgb;\n" +
                "    mediump float Da  = fadeColor.a;\n" +
                "    mediump vec3 Rca = Dca;\n" +
                "    mediump float Ra = Da;\n" +
                "#if BLEND_MODE == 1\n" +
                "    // Multiply\n" +
                "    Rca = Sca * Dca + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 2\n" +
                "    // Screen\n" +
                "    Rca = Sca + Dca - Sca * Dca;\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 3\n" +
                "    // Overlay\n" +
                "    mediump vec3 cf = vec3(float(2.0 * Dca.r <= Da), float(2.0 * Dca.g <= Da), float(2.0 * Dca.b <= Da));\n" +
                "    mediump vec3 c0 = 2.0 * Sca * Dca + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    mediump vec3 c1 = Sca * (1.0 + Da) + Dca * (1.0 + Sa) - 2.0 * Dca * Sca - Da * Sa;\n" +
                "    Rca = c0 * cf + c1 * (1.0 - cf);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 4\n" +
                "    // Darken\n" +
                "    Rca = min(Sca * Da, Dca * Sa) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 5\n" +
                "    // Lighten\n" +
                "    Rca = max(Sca * Da, Dca * Sa) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 6\n" +
                "    // ColorDodge\n" +
                "    Rca = Sa * Da * min(Dca * Sa / max(Da * (Sa - Sca), 0.001), 1.0) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 7\n" +
                "    // ColorBurn\n" +
                "    Rca = Sa * Da * (1.0 - min(Sa * (Da - Dca) / max(Sca * Da, 0.001), 1.0)) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 8\n" +
                "    // SoftLight\n" +
                "    Rca = Dca * (Sa + (2.0 * Sca - Sa) * (1.0 - Dca / max(Da, 0.001))) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 9\n" +
                "    // HardLight\n" +
                "    mediump vec3 cf = vec3(float(2.0 * Sca.r <= Sa), float(2.0 * Sca.g <= Sa), float(2.0 * Sca.b <= Sa));\n" +
                "    mediump vec3 c0 = 2.0 * Sca * Dca + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    mediump vec3 c1 = Sca * (1.0 + Da) + Dca * (1.0 + Sa) - 2.0 * Dca * Sca - Da * Sa;\n" +
                "    Rca = c0 * cf + c1 * (1.0 - cf);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 10\n" +
                "    // Difference\n" +
                "    Rca = Sca + Dca - 2.0 * min(Sca * Da, Dca * Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 11\n" +
                "    // Exclusion\n" +
                "    Rca = (Sca * Da + Dca * Sa - 2.0 * Sca * Dca) + Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 12\n" +
                "    // Clear\n" +
                "    Rca = vec3(0.0);\n" +
                "    Ra  = 0.0;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 13\n" +
                "    // Copy\n" +
                "    Rca = Sca;\n" +
                "    Ra  = Sa;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 14\n" +
                "    // SourceIn\n" +
                "    Rca = Sca * Da;\n" +
                "    Ra  = Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 15\n" +
                "    // SourceOut\n" +
                "    Rca = Sca * (1.0 - Da);\n" +
                "    Ra  = Sa * (1.0 - Da);\n" +
                "#endif\n" +
                "#if BLEND_MODE == 16\n" +
                "    // SourceAtop\n" +
                "    Rca = Sca * Da + Dca * (1.0 - Sa);\n" +
                "    Ra  = Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 17\n" +
                "    // DestinationOver\n" +
                "    Rca = Dca + Sca * (1.0 - Da);\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 18\n" +
                "    // DestinationIn\n" +
                "    Rca = Dca * Sa;\n" +
                "    Ra  = Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 19\n" +
                "    // DestinationOut\n" +
                "    Rca = Dca * (1.0 - Sa);\n" +
                "    Ra  = Da * (1.0 - Sa);\n" +
                "#endif\n" +
                "#if BLEND_MODE == 20\n" +
                "    // DestinationAtop\n" +
                "    Rca = Dca * Sa + Sca * (1.0 - Da);\n" +
                "    Ra  = Sa;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 21\n" +
                "    // XOR\n" +
                "    Rca = Sca * (1.0 - Da) + Dca * (1.0 - Sa);\n" +
                "    Ra  = Sa + Da - 2.0 * Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 22\n" +
                "    // PlusDarker\n" +
                "    Rca = Sca + Dca - Sa * Da;\n" +
                "    Ra  = Sa + Da - Sa * Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 23\n" +
                "    // PlusLighter\n" +
                "    Rca = Sca + Dca;\n" +
                "    Ra  = Sa + Da;\n" +
                "#endif\n" +
                "#if BLEND_MODE == 28\n" +
                "  // Alpha\n" +
                "  Rca = Dca * Da + Sca * (1.0 - Da);\n" +
                "  Ra = Sa;\n" +
                "#endif\n" +
                "    lowp float mask = texture2D(uTextures[2],vTextCoords[2]).a;\n" +
                "#ifdef INVERT_MASK\n" +
                "        mask = 1.0 - mask;\n" +
                "#endif\n" +
                "#ifdef DISABLE_MASK\n" +
                "    gl_FragColor = vec4(Rca, Ra);\n" +
                "    return;\n" +
                "#endif\n" +
                "    gl_FragColor = mix(src, vec4(Rca, Ra), mask);\n" +
                "}\n";

    }

    /**
     * There are three slots, 0 source, 1 destination and 2 mask, matching the uTextures indices
     * the shader reads.
     */
    @Override
    protected int getTextureCount() {
        return 3;
    }

    /**
     * The argument must be non-null, since equals is called on it. A new mode sets needsRebind
     * because BLEND_MODE is a compile-time define.
     */
    public void setBlendMode(BlendMode blendMode) {
        if (!blendMode.equals(this.blendMode)) {
            this.blendMode = blendMode;
            needsRebind = true;
        }
    }

    /**
     * The single input goes to slot 2, whose alpha channel is the mask. Slots 0 and 1 are left as
     * they are.
     */
    @Override
    public void setInput(GlTexture input) {
        // The input is used as the blend mask (texture slot 2)
        getTexture(2).setInput(input);
    }
}
