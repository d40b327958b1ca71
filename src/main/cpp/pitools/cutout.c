/*
 * libpitools: the cut-out engine's native tools (com.renlenex.pitools.cutout.CutOutEngine).
 *
 * fillMask turns the drawn strokes into a seed mask: the drawn region (strokes and whatever they
 * enclose) gets maxMask, the background minMask, and a band innerRadius pixels wide inside the
 * region's edge, where a wide marker overshoots the object, midMask.
 *
 * doShrinkMaskInBuffer reads such a seed as the prior chance (0..255) of each pixel belonging to
 * the object. It learns the colours of the object (highest seed value) and of the background near
 * it (lowest seed value) from the Lab image, then lets the background grow into the region through
 * the pixels whose colour says background, at most `strength` pixels deep. What stays connected
 * to the object's seed is the result: 255 inside, 0 outside, with a one-pixel soft edge.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define INF_DIST 0x3fffffff
#define BINS 16
#define BIN_SHIFT 4

/* Chamfer 3-4 distance (3 per pixel step) from every pixel to the nearest pixel where src is set. */
static void chamfer_distance(const uint8_t *src, int *dist, int w, int h) {
    for (int i = 0; i < w * h; i++) {
        dist[i] = src[i] ? 0 : INF_DIST;
    }
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int i = y * w + x, d = dist[i];
            if (x > 0 && dist[i - 1] + 3 < d) d = dist[i - 1] + 3;
            if (y > 0) {
                if (dist[i - w] + 3 < d) d = dist[i - w] + 3;
                if (x > 0 && dist[i - w - 1] + 4 < d) d = dist[i - w - 1] + 4;
                if (x < w - 1 && dist[i - w + 1] + 4 < d) d = dist[i - w + 1] + 4;
            }
            dist[i] = d;
        }
    }
    for (int y = h - 1; y >= 0; y--) {
        for (int x = w - 1; x >= 0; x--) {
            int i = y * w + x, d = dist[i];
            if (x < w - 1 && dist[i + 1] + 3 < d) d = dist[i + 1] + 3;
            if (y < h - 1) {
                if (dist[i + w] + 3 < d) d = dist[i + w] + 3;
                if (x < w - 1 && dist[i + w + 1] + 4 < d) d = dist[i + w + 1] + 4;
                if (x > 0 && dist[i + w - 1] + 4 < d) d = dist[i + w - 1] + 4;
            }
            dist[i] = d;
        }
    }
}

static void fill_mask(const uint8_t *in, uint8_t *out, int w, int h, int maxRegion, int minRegion,
                      int maxMask, int midMask, int minMask, int innerRadius) {
    int n = w * h;
    uint8_t *outside = calloc(n, 1);
    int *queue = malloc(sizeof(int) * n);
    int *dist = malloc(sizeof(int) * n);
    if (outside == NULL || queue == NULL || dist == NULL) {
        free(outside); free(queue); free(dist);
        return;
    }

    /* A pixel is drawn when its value is nearer maxRegion than minRegion. The background is what
     * can be reached from the image border without crossing a drawn pixel; the rest is enclosed
     * by strokes and belongs to the region. */
    int head = 0, tail = 0;
    for (int i = 0; i < n; i++) {
        int x = i % w, y = i / w;
        int drawn = abs(in[i] - maxRegion) <= abs(in[i] - minRegion);
        if (!drawn && (x == 0 || y == 0 || x == w - 1 || y == h - 1)) {
            outside[i] = 1;
            queue[tail++] = i;
        }
    }
    while (head < tail) {
        int i = queue[head++], x = i % w, y = i / w;
        int nb[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
        for (int k = 0; k < 4; k++) {
            int j = nb[k];
            if (j >= 0 && !outside[j] && abs(in[j] - maxRegion) > abs(in[j] - minRegion)) {
                outside[j] = 1;
                queue[tail++] = j;
            }
        }
    }

    chamfer_distance(outside, dist, w, h);
    for (int i = 0; i < n; i++) {
        if (outside[i]) {
            out[i] = (uint8_t) minMask;
        } else {
            out[i] = (uint8_t) (dist[i] <= innerRadius * 3 ? midMask : maxMask);
        }
    }
    free(outside); free(queue); free(dist);
}

static int color_bin(const uint8_t *lab) {
    return ((lab[0] >> BIN_SHIFT) * BINS + (lab[1] >> BIN_SHIFT)) * BINS + (lab[2] >> BIN_SHIFT);
}

/* Smooths a BINS^3 histogram with a [1 2 1] kernel along each axis, so near colours count too. */
static void smooth_histogram(double *hist) {
    double line[BINS];
    int strides[3] = {BINS * BINS, BINS, 1};
    for (int axis = 0; axis < 3; axis++) {
        int s = strides[axis];
        for (int base = 0; base < BINS * BINS * BINS; base++) {
            if ((base / s) % BINS != 0) continue;
            for (int k = 0; k < BINS; k++) {
                double v = 2 * hist[base + k * s];
                v += k > 0 ? hist[base + (k - 1) * s] : hist[base + k * s];
                v += k < BINS - 1 ? hist[base + (k + 1) * s] : hist[base + k * s];
                line[k] = v / 4;
            }
            for (int k = 0; k < BINS; k++) hist[base + k * s] = line[k];
        }
    }
}

static int shrink_mask(const uint8_t *lab, const uint8_t *in, uint8_t *out, int w, int h, int strength) {
    size_t n = (size_t) w * h;
    int minLevel = 255, maxLevel = 0;
    for (size_t i = 0; i < n; i++) {
        if (in[i] < minLevel) minLevel = in[i];
        if (in[i] > maxLevel) maxLevel = in[i];
    }
    if (minLevel == maxLevel) {
        /* nothing separates object and background: keep the seed as it is */
        memset(out, minLevel >= 128 ? 255 : 0, n);
        return minLevel >= 128;
    }

    uint8_t *flag = calloc(n, 1);
    int *queue = malloc(sizeof(int) * n);
    int *dist = malloc(sizeof(int) * n);
    double *fgHist = calloc(BINS * BINS * BINS, sizeof(double));
    double *bgHist = calloc(BINS * BINS * BINS, sizeof(double));
    if (flag == NULL || queue == NULL || dist == NULL || fgHist == NULL || bgHist == NULL) {
        free(flag); free(queue); free(dist); free(fgHist); free(bgHist);
        return 0;
    }

    /* colour models: the object from its sure seed, the background from its seed within
     * `strength` pixels of the region (the background the object stands against) */
    for (int i = 0; i < n; i++) flag[i] = in[i] != minLevel;
    chamfer_distance(flag, dist, w, h);
    double fgCount = 0, bgCount = 0;
    for (int i = 0; i < n; i++) {
        if (in[i] == maxLevel) {
            fgHist[color_bin(lab + i * 3)] += 1;
            fgCount += 1;
        } else if (in[i] == minLevel && dist[i] <= strength * 3) {
            bgHist[color_bin(lab + i * 3)] += 1;
            bgCount += 1;
        }
    }
    smooth_histogram(fgHist);
    smooth_histogram(bgHist);

    /* flag: 0 = background seed, 1 = region pixel whose colour says background, 2 = object */
    for (int i = 0; i < n; i++) {
        if (in[i] == minLevel) {
            flag[i] = 0;
        } else if (bgCount == 0) {
            flag[i] = 2;
        } else {
            int bin = color_bin(lab + i * 3);
            double prior = in[i] / 255.0;
            double lfg = (fgHist[bin] + 0.01) / (fgCount + 1);
            double lbg = (bgHist[bin] + 0.01) / (bgCount + 1);
            flag[i] = (1 - prior) * lbg > prior * lfg ? 1 : 2;
        }
    }

    /* the background grows from its seed through background-coloured region pixels */
    int head = 0, tail = 0;
    for (int i = 0; i < n; i++) {
        dist[i] = 0;
        if (flag[i] == 0) queue[tail++] = i;
    }
    while (head < tail) {
        int i = queue[head++], x = i % w, y = i / w;
        if (dist[i] >= strength) continue;
        int nb[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
        for (int k = 0; k < 4; k++) {
            int j = nb[k];
            if (j >= 0 && flag[j] == 1) {
                flag[j] = 0;
                dist[j] = dist[i] + 1;
                queue[tail++] = j;
            }
        }
    }

    /* keep what is connected to the object's seed; without a seed left, keep the whole rest */
    memset(out, 0, n);
    head = tail = 0;
    for (int i = 0; i < n; i++) {
        if (flag[i] != 0 && in[i] == maxLevel) {
            out[i] = 255;
            queue[tail++] = i;
        }
    }
    if (tail == 0) {
        for (int i = 0; i < n; i++) out[i] = flag[i] != 0 ? 255 : 0;
    }
    while (head < tail) {
        int i = queue[head++], x = i % w, y = i / w;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int xx = x + dx, yy = y + dy;
                if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                int j = yy * w + xx;
                if (flag[j] != 0 && out[j] == 0) {
                    out[j] = 255;
                    queue[tail++] = j;
                }
            }
        }
    }

    /* soft edge: 3x3 average, written back through the flag buffer */
    int kept = 0;
    for (int i = 0; i < n; i++) {
        int x = i % w, y = i / w, sum = 0, cnt = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int xx = x + dx, yy = y + dy;
                if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                sum += out[yy * w + xx];
                cnt++;
            }
        }
        flag[i] = (uint8_t) (sum / cnt);
        kept |= out[i];
    }
    memcpy(out, flag, n);

    free(flag); free(queue); free(dist); free(fgHist); free(bgHist);
    return kept != 0;
}

JNIEXPORT void JNICALL
Java_com_renlenex_pitools_cutout_CutOutEngine_fillMask(JNIEnv *env, jobject thiz,
        jobject maskIn, jobject maskOut, jint width, jint height, jint maxRegionValue,
        jint minRegionValue, jint maxMaskValue, jint midMaskValue, jint minMaskValue,
        jint innerRadius) {
    const uint8_t *in = (const uint8_t *) (*env)->GetDirectBufferAddress(env, maskIn);
    uint8_t *out = (uint8_t *) (*env)->GetDirectBufferAddress(env, maskOut);
    long n = (long) width * height;
    if (in == NULL || out == NULL || n <= 0
            || (*env)->GetDirectBufferCapacity(env, maskIn) < n
            || (*env)->GetDirectBufferCapacity(env, maskOut) < n) {
        return;
    }
    fill_mask(in, out, width, height, maxRegionValue, minRegionValue, maxMaskValue, midMaskValue,
              minMaskValue, innerRadius);
}

JNIEXPORT jboolean JNICALL
Java_com_renlenex_pitools_cutout_CutOutEngine_doShrinkMaskInBuffer(JNIEnv *env, jobject thiz,
        jobject image, jobject maskIn, jobject maskOut, jint rows, jint cols, jint strength) {
    const uint8_t *lab = (const uint8_t *) (*env)->GetDirectBufferAddress(env, image);
    const uint8_t *in = (const uint8_t *) (*env)->GetDirectBufferAddress(env, maskIn);
    uint8_t *out = (uint8_t *) (*env)->GetDirectBufferAddress(env, maskOut);
    long n = (long) rows * cols;
    if (lab == NULL || in == NULL || out == NULL || n <= 0
            || (*env)->GetDirectBufferCapacity(env, image) < n * 3
            || (*env)->GetDirectBufferCapacity(env, maskIn) < n
            || (*env)->GetDirectBufferCapacity(env, maskOut) < n) {
        return JNI_FALSE;
    }
    return shrink_mask(lab, in, out, cols, rows, strength) ? JNI_TRUE : JNI_FALSE;
}
