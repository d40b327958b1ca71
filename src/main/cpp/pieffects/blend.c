/* Effect's buffer natives: blending (the CPU form of the engine's blend-mode shader, with the
 * same flags and formulas), negativeFilter and changeAlpha. Buffers hold tightly packed straight
 * R,G,B,A bytes (channels = capacity / (width * height)). */
#include <jni.h>
#include <math.h>
#include "pieffects.h"

static float fminf3(float a, float b) { return a < b ? a : b; }
static float fmaxf3(float a, float b) { return a > b ? a : b; }

/* One channel of the blend: Sca/Dca premultiplied colour, Sa/Da alpha. */
static float blend_channel(int mode, float Sca, float Sa, float Dca, float Da) {
    switch (mode) {
        case 1: return Sca * Dca + Sca * (1 - Da) + Dca * (1 - Sa);                                    /* Multiply */
        case 2: return Sca + Dca - Sca * Dca;                                                          /* Screen */
        case 3: return 2 * Dca <= Da ? 2 * Sca * Dca + Sca * (1 - Da) + Dca * (1 - Sa)                 /* Overlay */
                                     : Sca * (1 + Da) + Dca * (1 + Sa) - 2 * Dca * Sca - Da * Sa;
        case 4: return fminf3(Sca * Da, Dca * Sa) + Sca * (1 - Da) + Dca * (1 - Sa);                   /* Darken */
        case 5: return fmaxf3(Sca * Da, Dca * Sa) + Sca * (1 - Da) + Dca * (1 - Sa);                   /* Lighten */
        case 6: return Sa * Da * fminf3(Dca * Sa / fmaxf3(Da * (Sa - Sca), 0.001f), 1) + Sca * (1 - Da) + Dca * (1 - Sa); /* ColorDodge */
        case 7: return Sa * Da * (1 - fminf3(Sa * (Da - Dca) / fmaxf3(Sca * Da, 0.001f), 1)) + Sca * (1 - Da) + Dca * (1 - Sa); /* ColorBurn */
        case 8: return Dca * (Sa + (2 * Sca - Sa) * (1 - Dca / fmaxf3(Da, 0.001f))) + Sca * (1 - Da) + Dca * (1 - Sa); /* SoftLight */
        case 9: return 2 * Sca <= Sa ? 2 * Sca * Dca + Sca * (1 - Da) + Dca * (1 - Sa)                 /* HardLight */
                                     : Sca * (1 + Da) + Dca * (1 + Sa) - 2 * Dca * Sca - Da * Sa;
        case 10: return Sca + Dca - 2 * fminf3(Sca * Da, Dca * Sa);                                    /* Difference */
        case 11: return (Sca * Da + Dca * Sa - 2 * Sca * Dca) + Sca * (1 - Da) + Dca * (1 - Sa);       /* Exclusion */
        case 12: return 0;                                                                             /* Clear */
        case 13: return Sca;                                                                           /* Copy */
        case 14: return Sca * Da;                                                                      /* SourceIn */
        case 15: return Sca * (1 - Da);                                                                /* SourceOut */
        case 16: return Sca * Da + Dca * (1 - Sa);                                                     /* SourceAtop */
        case 17: return Dca + Sca * (1 - Da);                                                          /* DestinationOver */
        case 18: return Dca * Sa;                                                                      /* DestinationIn */
        case 19: return Dca * (1 - Sa);                                                                /* DestinationOut */
        case 20: return Dca * Sa + Sca * (1 - Da);                                                     /* DestinationAtop */
        case 21: return Sca * (1 - Da) + Dca * (1 - Sa);                                               /* XOR */
        case 22: return Sca + Dca - Sa * Da;                                                           /* PlusDarker */
        case 23: return Sca + Dca;                                                                     /* PlusLighter */
        case 28: return Dca * Da + Sca * (1 - Da);                                                     /* Alpha */
        default: return Dca;                                                                           /* Normal */
    }
}

static float blend_alpha(int mode, float Sa, float Da) {
    switch (mode) {
        case 12: return 0;
        case 13: case 20: case 28: return Sa;
        case 14: case 18: return Sa * Da;
        case 15: return Sa * (1 - Da);
        case 16: return Da;
        case 19: return Da * (1 - Sa);
        case 21: return Sa + Da - 2 * Sa * Da;
        case 23: return Sa + Da;
        case 0: default:
            if (mode >= 1 && mode <= 22) return Sa + Da - Sa * Da;
            return Da;
    }
}

static unsigned char to_byte(float v) {
    if (v <= 0) return 0;
    if (v >= 1) return 255;
    return (unsigned char) (v * 255.0f + 0.5f);
}

/* image1 is the source (the effect's input), image2 the destination (the effect's output), written
 * into out with image2's size. amount is the fade 0..100: 0 keeps the destination, 100 gives the
 * source, then the blend mode (the shader's numbering) combines source and faded destination.
 * premultiplySource/copySourceAlpha/premultiplyDest are the shader's flags; a mask (one byte or
 * the alpha of each pixel) mixes the source back in where it is low. */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect_blending(JNIEnv *env, jclass cls,
        jobject image1, jobject image2, jobject mat, jobject out, jint width1, jint height1, jint width2, jint height2,
        jboolean premultiplySource, jboolean copySourceAlpha, jboolean premultiplyDest, jint mode, jint amount,
        jboolean multiThread, jint taskId) {
    const unsigned char *s = (*env)->GetDirectBufferAddress(env, image1);
    const unsigned char *d = (*env)->GetDirectBufferAddress(env, image2);
    unsigned char *o = (*env)->GetDirectBufferAddress(env, out);
    const unsigned char *m = mat != NULL ? (*env)->GetDirectBufferAddress(env, mat) : NULL;
    if (s == NULL || d == NULL || o == NULL || width1 <= 0 || height1 <= 0 || width2 <= 0 || height2 <= 0) return;
    int sch = (int) ((*env)->GetDirectBufferCapacity(env, image1) / ((jlong) width1 * height1));
    int dch = (int) ((*env)->GetDirectBufferCapacity(env, image2) / ((jlong) width2 * height2));
    int mch = m != NULL ? (int) ((*env)->GetDirectBufferCapacity(env, mat) / ((jlong) width2 * height2)) : 0;
    if (sch <= 0 || dch <= 0) return;
    float fade = amount / 100.0f;

    for (int y = 0; y < height2; y++) {
        if (pieffects_is_interrupted(taskId)) return;
        int sy = (int) ((long) y * height1 / height2);
        for (int x = 0; x < width2; x++) {
            int sx = (int) ((long) x * width1 / width2);
            const unsigned char *sp = s + ((size_t) sy * width1 + sx) * sch;
            const unsigned char *dp = d + ((size_t) y * width2 + x) * dch;
            float src[4], dst[4];
            for (int c = 0; c < 3; c++) {
                src[c] = sp[c < sch ? c : 0] / 255.0f;
                dst[c] = dp[c < dch ? c : 0] / 255.0f;
            }
            src[3] = sch >= 4 ? sp[3] / 255.0f : 1.0f;
            dst[3] = dch >= 4 ? dp[3] / 255.0f : 1.0f;
            if (premultiplySource) for (int c = 0; c < 3; c++) src[c] *= src[3];
            if (copySourceAlpha) dst[3] = src[3];
            if (premultiplyDest) for (int c = 0; c < 3; c++) dst[c] *= dst[3];

            float D[4], r[4];
            for (int c = 0; c < 4; c++) D[c] = src[c] * fade + dst[c] * (1 - fade);
            for (int c = 0; c < 3; c++) r[c] = blend_channel(mode, src[c], src[3], D[c], D[3]);
            r[3] = blend_alpha(mode, src[3], D[3]);
            if (m != NULL && mch > 0) {
                float k = m[((size_t) y * width2 + x) * mch + (mch >= 4 ? 3 : 0)] / 255.0f;
                for (int c = 0; c < 4; c++) r[c] = src[c] + (r[c] - src[c]) * k;
            }
            /* the buffer keeps straight colour */
            if ((premultiplySource || premultiplyDest) && r[3] > 0)
                for (int c = 0; c < 3; c++) r[c] /= r[3] > 1 ? 1 : r[3];

            unsigned char *op = o + ((size_t) y * width2 + x) * dch;
            for (int c = 0; c < dch && c < 3; c++) op[c] = to_byte(r[c]);
            if (dch >= 4) op[3] = to_byte(r[3]);
        }
    }
}

/* Inverts the colour of each pixel and keeps its alpha. */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect_negativeFilter(JNIEnv *env, jclass cls, jobject inb, jint w, jint h) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, inb);
    if (p == NULL || w <= 0 || h <= 0) return;
    int ch = (int) ((*env)->GetDirectBufferCapacity(env, inb) / ((jlong) w * h));
    for (size_t i = 0; i < (size_t) w * h; i++)
        for (int c = 0; c < ch && c < 3; c++) p[i * ch + c] = (unsigned char) (255 - p[i * ch + c]);
}

/* Sets the alpha byte of the first pixelCount R,G,B,A pixels to alpha (its callers pass the
 * pixel count and the alpha value). */
JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_Effect_changeAlpha(JNIEnv *env, jclass cls, jobject buffer, jint pixelCount, jint alpha) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    if (p == NULL) return;
    jlong n = (*env)->GetDirectBufferCapacity(env, buffer) / 4;
    if (pixelCount < n) n = pixelCount;
    for (jlong i = 0; i < n; i++) p[i * 4 + 3] = (unsigned char) alpha;
}
