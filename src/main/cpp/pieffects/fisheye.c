/* FishEyeEffect.fisheye4buf: a fisheye (bulge) lens over a tightly packed image buffer.
 * The lens is centred at (mlx, mly), given in percent of the image's width and height, and its
 * diameter mdiameter is in percent of the image's shorter side. Inside the lens each output pixel
 * samples the source nearer the centre, (1 - (1 - d) / 2)^2 of its distance d (0..1 of the lens
 * radius), so the centre is magnified four times and the rim meets the untouched outside.
 * Pixels are sampled bilinearly; channels = buffer capacity / (width * height). */
#include <jni.h>
#include <math.h>
#include <string.h>
#include "pieffects.h"

static void sample(const unsigned char *src, int w, int h, int ch, float x, float y, unsigned char *out) {
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x > w - 1) x = (float) (w - 1);
    if (y > h - 1) y = (float) (h - 1);
    int x0 = (int) x, y0 = (int) y;
    int x1 = x0 + 1 < w ? x0 + 1 : x0;
    int y1 = y0 + 1 < h ? y0 + 1 : y0;
    float fx = x - x0, fy = y - y0;
    const unsigned char *p00 = src + ((size_t) y0 * w + x0) * ch;
    const unsigned char *p01 = src + ((size_t) y0 * w + x1) * ch;
    const unsigned char *p10 = src + ((size_t) y1 * w + x0) * ch;
    const unsigned char *p11 = src + ((size_t) y1 * w + x1) * ch;
    for (int c = 0; c < ch; c++) {
        float top = p00[c] + (p01[c] - p00[c]) * fx;
        float bottom = p10[c] + (p11[c] - p10[c]) * fx;
        out[c] = (unsigned char) (top + (bottom - top) * fy + 0.5f);
    }
}

JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_FishEyeEffect_fisheye4buf(JNIEnv *env, jclass cls,
        jobject buffer, jobject output, jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight,
        jfloat mlx, jfloat mly, jfloat mdiameter, jboolean multiThread, jint taskId) {
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, buffer);
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, output);
    if (src == NULL || dst == NULL || srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) return;
    int ch = (int) ((*env)->GetDirectBufferCapacity(env, buffer) / ((jlong) srcWidth * srcHeight));
    if (ch <= 0) return;

    /* source pixels per output pixel, when the output has another size */
    float sx = (float) srcWidth / dstWidth, sy = (float) srcHeight / dstHeight;
    float cx = mlx * dstWidth / 100.0f, cy = mly * dstHeight / 100.0f;
    float radius = mdiameter * (dstWidth < dstHeight ? dstWidth : dstHeight) / 200.0f;

    for (int y = 0; y < dstHeight; y++) {
        if (pieffects_is_interrupted(taskId)) return;
        unsigned char *row = dst + (size_t) y * dstWidth * ch;
        for (int x = 0; x < dstWidth; x++) {
            float dx = x - cx, dy = y - cy;
            float dist = sqrtf(dx * dx + dy * dy);
            float fx = (float) x, fy = (float) y;
            if (radius > 0 && dist < radius) {
                float percent = 1.0f - (radius - dist) / radius * 0.5f;
                percent *= percent;
                fx = cx + dx * percent;
                fy = cy + dy * percent;
            }
            sample(src, srcWidth, srcHeight, ch, fx * sx, fy * sy, row + (size_t) x * ch);
        }
    }
}
