/*
 * ImageProcessing.convertRGBToLab: R,G,B,A bytes (sRGB, D65) to 8-bit Lab, 3 bytes a pixel:
 * L scaled from 0..100 to 0..255, a and b offset by 128, each clamped to 0..255.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>

static float srgb_to_linear[256];
static int table_ready = 0;

static void init_table(void) {
    for (int i = 0; i < 256; i++) {
        float c = i / 255.0f;
        srgb_to_linear[i] = c <= 0.04045f ? c / 12.92f : powf((c + 0.055f) / 1.055f, 2.4f);
    }
    table_ready = 1;
}

static float lab_f(float t) {
    return t > 0.008856f ? cbrtf(t) : 7.787f * t + 16.0f / 116.0f;
}

static uint8_t clamp_byte(float v) {
    if (v < 0.0f) return 0;
    if (v > 255.0f) return 255;
    return (uint8_t) (v + 0.5f);
}

JNIEXPORT void JNICALL
Java_com_renlenex_picore_nativeunits_ImageProcessing_convertRGBToLab(JNIEnv *env, jclass clazz,
        jobject rgbaBuffer, jobject labBuffer, jint width, jint height) {
    const uint8_t *src = (const uint8_t *) (*env)->GetDirectBufferAddress(env, rgbaBuffer);
    uint8_t *dst = (uint8_t *) (*env)->GetDirectBufferAddress(env, labBuffer);
    long n = (long) width * height;
    if (src == NULL || dst == NULL || n <= 0
            || (*env)->GetDirectBufferCapacity(env, rgbaBuffer) < n * 4
            || (*env)->GetDirectBufferCapacity(env, labBuffer) < n * 3) {
        return;
    }
    if (!table_ready) {
        init_table();
    }
    for (long i = 0; i < n; i++) {
        float r = srgb_to_linear[src[i * 4]];
        float g = srgb_to_linear[src[i * 4 + 1]];
        float b = srgb_to_linear[src[i * 4 + 2]];

        float x = (0.4124564f * r + 0.3575761f * g + 0.1804375f * b) / 0.950456f;
        float y = 0.2126729f * r + 0.7151522f * g + 0.0721750f * b;
        float z = (0.0193339f * r + 0.1191920f * g + 0.9503041f * b) / 1.088754f;

        float fx = lab_f(x), fy = lab_f(y), fz = lab_f(z);
        float l = y > 0.008856f ? 116.0f * fy - 16.0f : 903.3f * y;

        dst[i * 3] = clamp_byte(l * 255.0f / 100.0f);
        dst[i * 3 + 1] = clamp_byte(500.0f * (fx - fy) + 128.0f);
        dst[i * 3 + 2] = clamp_byte(200.0f * (fy - fz) + 128.0f);
    }
}
