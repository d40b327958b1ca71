/* NativeTaskIDProvider's natives: a table of effect-instance ids, each with an interrupt flag
 * that the kernels poll so that a cancelled effect stops early. */
#include <jni.h>
#include <pthread.h>
#include "pieffects.h"

#define MAX_INSTANCES 256

static volatile int in_use[MAX_INSTANCES];
static volatile int interrupted[MAX_INSTANCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int pieffects_is_interrupted(int taskId) {
    if (taskId < 0 || taskId >= MAX_INSTANCES) return 0;
    return interrupted[taskId];
}

JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_NativeTaskIDProvider_initInterruptFlags(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_INSTANCES; i++) {
        in_use[i] = 0;
        interrupted[i] = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_NativeTaskIDProvider_interruptEffectInstance(JNIEnv *env, jclass cls, jint id) {
    if (id >= 0 && id < MAX_INSTANCES) interrupted[id] = 1;
}

/* Hands out a free id with its flag cleared; -1 when every id is taken (work under -1 runs to its
 * end, it cannot be interrupted). */
JNIEXPORT jint JNICALL Java_com_renlenex_pieffects_effect_NativeTaskIDProvider_obtainEffectInstanceIdentifier(JNIEnv *env, jclass cls) {
    int id = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_INSTANCES; i++) {
        if (!in_use[i]) {
            in_use[i] = 1;
            interrupted[i] = 0;
            id = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL Java_com_renlenex_pieffects_effect_NativeTaskIDProvider_releaseEffectInstanceIdentifier(JNIEnv *env, jclass cls, jint id) {
    if (id < 0 || id >= MAX_INSTANCES) return;
    pthread_mutex_lock(&lock);
    in_use[id] = 0;
    pthread_mutex_unlock(&lock);
}
