/* libpicore: GifEncoder natives. A GIF89a writer: one local palette per frame (median cut over a
 * 15-bit colour histogram, with a transparent index when the encoder has transparency), LZW-coded
 * image data, a graphic control extension with the frame delay, and the NETSCAPE2.0 loop block. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HIST_SIZE 32768
#define MAX_CODES 4096
#define HASH_SIZE 5003

typedef struct {
    FILE *file;
    int width;
    int height;
    int hasTransparency;
} GifHandler;

typedef struct {
    FILE *file;
    uint8_t block[255];
    int blockLength;
    uint32_t bits;
    int bitCount;
    int failed;
} BitWriter;

static void writeByte(GifHandler *gif, int value) {
    fputc(value & 0xFF, gif->file);
}

static void writeShort(GifHandler *gif, int value) {
    writeByte(gif, value);
    writeByte(gif, value >> 8);
}

static void flushBlock(BitWriter *writer) {
    if (writer->blockLength > 0) {
        fputc(writer->blockLength, writer->file);
        if (fwrite(writer->block, 1, (size_t) writer->blockLength, writer->file) != (size_t) writer->blockLength) {
            writer->failed = 1;
        }
        writer->blockLength = 0;
    }
}

static void writeCode(BitWriter *writer, int code, int codeSize) {
    writer->bits |= (uint32_t) code << writer->bitCount;
    writer->bitCount += codeSize;
    while (writer->bitCount >= 8) {
        writer->block[writer->blockLength++] = (uint8_t) writer->bits;
        writer->bits >>= 8;
        writer->bitCount -= 8;
        if (writer->blockLength == 255) {
            flushBlock(writer);
        }
    }
}

/* LZW as GIF decoders read it: a clear code first, the code size grows when the next free code
 * reaches 1 << codeSize, and a clear code restarts the table when all 4096 codes are used. */
static int writeLzw(FILE *file, const uint8_t *indices, size_t count, int minCodeSize) {
    int hashKeys[HASH_SIZE];
    short hashCodes[HASH_SIZE];
    BitWriter writer;
    memset(&writer, 0, sizeof(writer));
    writer.file = file;

    const int clearCode = 1 << minCodeSize;
    const int endCode = clearCode + 1;
    int codeSize = minCodeSize + 1;
    int nextCode = endCode + 1;

    fputc(minCodeSize, file);
    memset(hashKeys, -1, sizeof(hashKeys));
    writeCode(&writer, clearCode, codeSize);

    int prefix = indices[0];
    for (size_t i = 1; i < count; i++) {
        int c = indices[i];
        int key = (c << 12) | prefix;
        int h = ((c << 4) ^ prefix) % HASH_SIZE;
        int found = -1;
        while (hashKeys[h] != -1) {
            if (hashKeys[h] == key) {
                found = hashCodes[h];
                break;
            }
            h = (h + 1) % HASH_SIZE;
        }
        if (found >= 0) {
            prefix = found;
            continue;
        }
        writeCode(&writer, prefix, codeSize);
        if (nextCode >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        if (nextCode < MAX_CODES) {
            hashKeys[h] = key;
            hashCodes[h] = (short) nextCode++;
        } else {
            writeCode(&writer, clearCode, codeSize);
            memset(hashKeys, -1, sizeof(hashKeys));
            codeSize = minCodeSize + 1;
            nextCode = endCode + 1;
        }
        prefix = c;
    }
    writeCode(&writer, prefix, codeSize);
    if (nextCode >= (1 << codeSize) && codeSize < 12) {
        codeSize++;
    }
    writeCode(&writer, endCode, codeSize);
    if (writer.bitCount > 0) {
        writer.block[writer.blockLength++] = (uint8_t) writer.bits;
    }
    flushBlock(&writer);
    fputc(0, file);
    return !writer.failed;
}

typedef struct {
    uint16_t key;
    uint32_t count;
} HistEntry;

typedef struct {
    int begin;
    int end;
    long long score;
    int axis;
} Box;

static int channelOf(uint16_t key, int axis) {
    return (key >> (10 - axis * 5)) & 31;
}

static void measureBox(Box *box, const HistEntry *entries) {
    int lo[3] = {31, 31, 31}, hi[3] = {0, 0, 0};
    long long population = 0;
    for (int i = box->begin; i < box->end; i++) {
        for (int a = 0; a < 3; a++) {
            int v = channelOf(entries[i].key, a);
            if (v < lo[a]) lo[a] = v;
            if (v > hi[a]) hi[a] = v;
        }
        population += entries[i].count;
    }
    int span = -1;
    for (int a = 0; a < 3; a++) {
        if (hi[a] - lo[a] > span) {
            span = hi[a] - lo[a];
            box->axis = a;
        }
    }
    /* roughly the squared error the box holds; a box of one colour can't be split */
    box->score = box->end - box->begin > 1 ? (long long) (span + 1) * (span + 1) * population : -1;
}

/* Sorts the box's entries by its axis (counting sort over 32 values) and splits it at the
 * weighted median. */
static void splitBox(Box *box, Box *other, HistEntry *entries, HistEntry *scratch) {
    int counts[33] = {0};
    long long total = 0;
    for (int i = box->begin; i < box->end; i++) {
        counts[channelOf(entries[i].key, box->axis) + 1]++;
        total += entries[i].count;
    }
    for (int v = 1; v < 33; v++) counts[v] += counts[v - 1];
    for (int i = box->begin; i < box->end; i++) {
        scratch[counts[channelOf(entries[i].key, box->axis)]++] = entries[i];
    }
    memcpy(entries + box->begin, scratch, sizeof(HistEntry) * (size_t) (box->end - box->begin));

    long long sum = 0;
    int split = box->begin + 1;
    for (int i = box->begin; i < box->end - 1; i++) {
        sum += entries[i].count;
        split = i + 1;
        if (sum * 2 >= total) break;
    }
    other->begin = split;
    other->end = box->end;
    box->end = split;
}

/* Builds the palette for the opaque pixels (at most maxColors) and the index of every pixel;
 * pixels with alpha below 128 take transparentIndex when it is not negative. Returns the number
 * of palette colours. */
static int quantize(const uint8_t *rgba, size_t count, int maxColors, int transparentIndex,
                    uint8_t *palette, uint8_t *indices) {
    uint32_t *hist = calloc(HIST_SIZE, sizeof(uint32_t));
    uint64_t *sums = calloc(HIST_SIZE * 3, sizeof(uint64_t));
    HistEntry *entries = malloc(sizeof(HistEntry) * HIST_SIZE);
    HistEntry *scratch = malloc(sizeof(HistEntry) * HIST_SIZE);
    uint16_t *lut = malloc(sizeof(uint16_t) * HIST_SIZE);
    Box *boxes = malloc(sizeof(Box) * 256);
    int colors = -1;
    if (!hist || !sums || !entries || !scratch || !lut || !boxes) goto done;

    for (size_t i = 0; i < count; i++) {
        const uint8_t *p = rgba + i * 4;
        if (transparentIndex >= 0 && p[3] < 128) continue;
        int key = ((p[0] >> 3) << 10) | ((p[1] >> 3) << 5) | (p[2] >> 3);
        hist[key]++;
        sums[key * 3] += p[0];
        sums[key * 3 + 1] += p[1];
        sums[key * 3 + 2] += p[2];
    }
    int entryCount = 0;
    for (int key = 0; key < HIST_SIZE; key++) {
        if (hist[key]) {
            entries[entryCount].key = (uint16_t) key;
            entries[entryCount].count = hist[key];
            entryCount++;
        }
    }

    int boxCount = 0;
    if (entryCount > 0) {
        boxes[0].begin = 0;
        boxes[0].end = entryCount;
        measureBox(&boxes[0], entries);
        boxCount = 1;
        while (boxCount < maxColors) {
            int best = -1;
            for (int b = 0; b < boxCount; b++) {
                if (boxes[b].score >= 0 && (best < 0 || boxes[b].score > boxes[best].score)) best = b;
            }
            if (best < 0) break;
            splitBox(&boxes[best], &boxes[boxCount], entries, scratch);
            measureBox(&boxes[best], entries);
            measureBox(&boxes[boxCount], entries);
            boxCount++;
        }
    }
    for (int b = 0; b < boxCount; b++) {
        uint64_t r = 0, g = 0, bl = 0, n = 0;
        for (int i = boxes[b].begin; i < boxes[b].end; i++) {
            int key = entries[i].key;
            r += sums[key * 3];
            g += sums[key * 3 + 1];
            bl += sums[key * 3 + 2];
            n += entries[i].count;
        }
        palette[b * 3] = (uint8_t) ((r + n / 2) / n);
        palette[b * 3 + 1] = (uint8_t) ((g + n / 2) / n);
        palette[b * 3 + 2] = (uint8_t) ((bl + n / 2) / n);
    }
    /* each colour bin maps to the palette colour nearest its mean */
    for (int i = 0; i < entryCount; i++) {
        int key = entries[i].key;
        uint32_t n = hist[key];
        int r = (int) ((sums[key * 3] + n / 2) / n), g = (int) ((sums[key * 3 + 1] + n / 2) / n),
            b = (int) ((sums[key * 3 + 2] + n / 2) / n);
        int best = 0, bestDistance = 1 << 30;
        for (int c = 0; c < boxCount; c++) {
            int dr = r - palette[c * 3], dg = g - palette[c * 3 + 1], db = b - palette[c * 3 + 2];
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        lut[key] = (uint16_t) best;
    }
    for (size_t i = 0; i < count; i++) {
        const uint8_t *p = rgba + i * 4;
        if (transparentIndex >= 0 && p[3] < 128) {
            indices[i] = (uint8_t) transparentIndex;
        } else {
            indices[i] = (uint8_t) lut[((p[0] >> 3) << 10) | ((p[1] >> 3) << 5) | (p[2] >> 3)];
        }
    }
    colors = boxCount;

done:
    free(hist);
    free(sums);
    free(entries);
    free(scratch);
    free(lut);
    free(boxes);
    return colors;
}

static void releaseHandler(GifHandler *gif) {
    if (gif != NULL) {
        if (gif->file != NULL) fclose(gif->file);
        free(gif);
    }
}

JNIEXPORT jlong JNICALL
Java_com_renlenex_picore_gifencoding_GifEncoder_jniGifCreateHandler(JNIEnv *env, jclass clazz, jint width, jint height,
                                                                    jint loopCount, jboolean hasTransparency, jstring path) {
    if (width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF || path == NULL) return 0;
    const char *filePath = (*env)->GetStringUTFChars(env, path, NULL);
    if (filePath == NULL) return 0;
    FILE *file = fopen(filePath, "wb");
    (*env)->ReleaseStringUTFChars(env, path, filePath);
    if (file == NULL) return 0;

    GifHandler *gif = calloc(1, sizeof(GifHandler));
    if (gif == NULL) {
        fclose(file);
        return 0;
    }
    gif->file = file;
    gif->width = width;
    gif->height = height;
    gif->hasTransparency = hasTransparency ? 1 : 0;

    fwrite("GIF89a", 1, 6, file);
    writeShort(gif, width);
    writeShort(gif, height);
    writeByte(gif, 0x70); /* no global colour table, 8-bit colour resolution */
    writeByte(gif, 0);    /* background colour index */
    writeByte(gif, 0);    /* pixel aspect ratio */

    /* NETSCAPE2.0 application extension: loop count, 0 = forever */
    writeByte(gif, 0x21);
    writeByte(gif, 0xFF);
    writeByte(gif, 11);
    fwrite("NETSCAPE2.0", 1, 11, file);
    writeByte(gif, 3);
    writeByte(gif, 1);
    writeShort(gif, loopCount);
    writeByte(gif, 0);

    if (ferror(file)) {
        releaseHandler(gif);
        return 0;
    }
    return (jlong) (intptr_t) gif;
}

JNIEXPORT jlong JNICALL
Java_com_renlenex_picore_gifencoding_GifEncoder_jniGifAddARGBFrame(JNIEnv *env, jclass clazz, jint x, jint y, jint width, jint height,
                                                                   jobject frame, jint delay, jlong handle) {
    GifHandler *gif = (GifHandler *) (intptr_t) handle;
    if (gif == NULL) return 0;
    const uint8_t *rgba = frame != NULL ? (*env)->GetDirectBufferAddress(env, frame) : NULL;
    size_t count = (size_t) width * (size_t) height;
    if (rgba == NULL || width <= 0 || height <= 0 || x < 0 || y < 0 || x + width > gif->width || y + height > gif->height
        || (*env)->GetDirectBufferCapacity(env, frame) < (jlong) count * 4) {
        releaseHandler(gif);
        return 0;
    }

    uint8_t palette[256 * 3];
    memset(palette, 0, sizeof(palette));
    uint8_t *indices = malloc(count);
    int transparentIndex = -1;
    int colors = -1;
    if (indices != NULL) {
        /* the transparent index follows the colours, so it is decided after quantising */
        colors = quantize(rgba, count, gif->hasTransparency ? 255 : 256, gif->hasTransparency ? 255 : -1, palette, indices);
    }
    if (colors < 0) {
        free(indices);
        releaseHandler(gif);
        return 0;
    }
    if (gif->hasTransparency) {
        transparentIndex = colors;
        for (size_t i = 0; i < count; i++) {
            if (indices[i] == 255) indices[i] = (uint8_t) transparentIndex;
        }
        colors++;
    }
    int tableBits = 1;
    while ((1 << tableBits) < colors) tableBits++;

    /* graphic control extension: disposal, transparency, delay in 1/100 s */
    writeByte(gif, 0x21);
    writeByte(gif, 0xF9);
    writeByte(gif, 4);
    writeByte(gif, transparentIndex >= 0 ? (2 << 2) | 1 : (1 << 2));
    writeShort(gif, delay);
    writeByte(gif, transparentIndex >= 0 ? transparentIndex : 0);
    writeByte(gif, 0);

    /* image descriptor with a local colour table */
    writeByte(gif, 0x2C);
    writeShort(gif, x);
    writeShort(gif, y);
    writeShort(gif, width);
    writeShort(gif, height);
    writeByte(gif, 0x80 | (tableBits - 1));
    fwrite(palette, 1, (size_t) 3 << tableBits, gif->file);

    int ok = writeLzw(gif->file, indices, count, tableBits < 2 ? 2 : tableBits);
    free(indices);
    if (!ok || ferror(gif->file)) {
        releaseHandler(gif);
        return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_renlenex_picore_gifencoding_GifEncoder_jniGifHandlerRelease(JNIEnv *env, jclass clazz, jlong handle) {
    releaseHandler((GifHandler *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL
Java_com_renlenex_picore_gifencoding_GifEncoder_jniGifHandlerFinalize(JNIEnv *env, jclass clazz, jlong handle) {
    GifHandler *gif = (GifHandler *) (intptr_t) handle;
    if (gif == NULL) return 1;
    writeByte(gif, 0x3B);
    int failed = ferror(gif->file) != 0;
    failed |= fclose(gif->file) != 0;
    gif->file = NULL;
    releaseHandler(gif);
    return failed;
}
