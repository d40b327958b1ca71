/* libpicore: NativeWrapper natives (native buffers, resize, buffer <-> Bitmap). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

JNIEXPORT jobject JNICALL
Java_com_renlenex_picore_nativeunits_NativeWrapper_allocNativeBuffer(JNIEnv *env, jclass clazz, jlong size) {
    void *memory = calloc(size > 0 ? (size_t) size : 1, 1);
    if (memory == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "allocNativeBuffer");
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, memory, size);
}

JNIEXPORT void JNICALL
Java_com_renlenex_picore_nativeunits_NativeWrapper_freeNativeBuffer(JNIEnv *env, jclass clazz, jobject buffer) {
    if (buffer != NULL) {
        free((*env)->GetDirectBufferAddress(env, buffer));
    }
}

/* Where output index d of dn falls among sn source indices: the two neighbours i0, i1 and the
 * weight of i1. */
static void sample_axis(int d, int sn, int dn, int *i0, int *i1, float *w) {
    float f = (d + 0.5f) * sn / dn - 0.5f;
    if (f < 0) f = 0;
    *i0 = (int) f;
    if (*i0 > sn - 1) *i0 = sn - 1;
    *i1 = *i0 + 1 < sn ? *i0 + 1 : *i0;
    *w = f - *i0;
}

/* Tightly packed pixels; channels = capacity / (width * height). Mode 0 takes the nearest pixel,
 * any other mode interpolates bilinearly. */
JNIEXPORT void JNICALL
Java_com_renlenex_picore_nativeunits_NativeWrapper_resize(JNIEnv *env, jclass clazz, jobject srcBuffer, jint sw, jint sh,
                                                          jobject dstBuffer, jint dw, jint dh, jint mode) {
    const uint8_t *src = (*env)->GetDirectBufferAddress(env, srcBuffer);
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, dstBuffer);
    if (src == NULL || dst == NULL || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
        return;
    }
    int sc = (int) ((*env)->GetDirectBufferCapacity(env, srcBuffer) / ((jlong) sw * sh));
    int dc = (int) ((*env)->GetDirectBufferCapacity(env, dstBuffer) / ((jlong) dw * dh));
    int channels = sc < dc ? sc : dc;
    if (channels <= 0) {
        return;
    }
    for (int y = 0; y < dh; y++) {
        int y0, y1;
        float wy;
        sample_axis(y, sh, dh, &y0, &y1, &wy);
        for (int x = 0; x < dw; x++) {
            uint8_t *out = dst + ((size_t) y * dw + x) * dc;
            if (mode == 0) {
                const uint8_t *in = src + ((size_t) (y * sh / dh) * sw + x * sw / dw) * sc;
                for (int c = 0; c < channels; c++) out[c] = in[c];
                continue;
            }
            int x0, x1;
            float wx;
            sample_axis(x, sw, dw, &x0, &x1, &wx);
            const uint8_t *p00 = src + ((size_t) y0 * sw + x0) * sc, *p01 = src + ((size_t) y0 * sw + x1) * sc;
            const uint8_t *p10 = src + ((size_t) y1 * sw + x0) * sc, *p11 = src + ((size_t) y1 * sw + x1) * sc;
            for (int c = 0; c < channels; c++) {
                float top = p00[c] + (p01[c] - p00[c]) * wx;
                float bottom = p10[c] + (p11[c] - p10[c]) * wx;
                out[c] = (uint8_t) (top + (bottom - top) * wy + 0.5f);
            }
        }
    }
}

static int bitmapSize(JNIEnv *env, jobject bitmap, jint *width, jint *height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    return !(*env)->ExceptionCheck(env);
}

/* Straight R,G,B,A bytes -> Bitmap.setPixels (colour ints are straight; the Bitmap stores them
 * premultiplied). */
JNIEXPORT void JNICALL
Java_com_renlenex_picore_nativeunits_NativeWrapper_premultiplyBufferToBitmap(JNIEnv *env, jclass clazz, jobject buffer, jobject bitmap) {
    jint w, h;
    const uint8_t *rgba = (*env)->GetDirectBufferAddress(env, buffer);
    if (rgba == NULL || !bitmapSize(env, bitmap, &w, &h)) return;
    jlong count = (jlong) w * h;
    if ((*env)->GetDirectBufferCapacity(env, buffer) < count * 4) count = (*env)->GetDirectBufferCapacity(env, buffer) / 4;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) return;
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jlong i = 0; i < count; i++) {
        const uint8_t *p = rgba + i * 4;
        argb[i] = (jint) (((uint32_t) p[3] << 24) | ((uint32_t) p[0] << 16) | ((uint32_t) p[1] << 8) | p[2]);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixels);
}

/* Bitmap.getPixels (straight colour ints) -> R,G,B,A bytes. */
JNIEXPORT void JNICALL
Java_com_renlenex_picore_nativeunits_NativeWrapper_unpremultiplyBitmapToBuffer(JNIEnv *env, jclass clazz, jobject bitmap, jobject buffer) {
    jint w, h;
    uint8_t *rgba = (*env)->GetDirectBufferAddress(env, buffer);
    if (rgba == NULL || !bitmapSize(env, bitmap, &w, &h)) return;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) return;
    jmethodID getPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return;
    jlong count = (jlong) w * h;
    if ((*env)->GetDirectBufferCapacity(env, buffer) < count * 4) count = (*env)->GetDirectBufferCapacity(env, buffer) / 4;
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jlong i = 0; i < count; i++) {
        uint32_t c = (uint32_t) argb[i];
        uint8_t *p = rgba + i * 4;
        p[0] = (uint8_t) (c >> 16);
        p[1] = (uint8_t) (c >> 8);
        p[2] = (uint8_t) c;
        p[3] = (uint8_t) (c >> 24);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
}
