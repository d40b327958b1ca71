/* libpicore: Glnative asks the renderer for its limits through android.opengl.GLES20. */
#include <jni.h>

#define GL_MAX_TEXTURE_SIZE 0x0D33
#define GL_MAX_RENDERBUFFER_SIZE 0x84E8

static jint glGetInteger(JNIEnv *env, jint name) {
    jclass gles = (*env)->FindClass(env, "android/opengl/GLES20");
    if (gles == NULL) return 0;
    jmethodID getIntegerv = (*env)->GetStaticMethodID(env, gles, "glGetIntegerv", "(I[II)V");
    jintArray out = (*env)->NewIntArray(env, 1);
    if (getIntegerv == NULL || out == NULL) return 0;
    (*env)->CallStaticVoidMethod(env, gles, getIntegerv, name, out, 0);
    jint value = 0;
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->GetIntArrayRegion(env, out, 0, 1, &value);
    }
    (*env)->DeleteLocalRef(env, out);
    return value;
}

JNIEXPORT jint JNICALL
Java_com_renlenex_picore_gles_Glnative_getMaximumTextureSize(JNIEnv *env, jclass clazz) {
    return glGetInteger(env, GL_MAX_TEXTURE_SIZE);
}

JNIEXPORT jint JNICALL
Java_com_renlenex_picore_gles_Glnative_getMaximumRenderbufferSize(JNIEnv *env, jclass clazz) {
    return glGetInteger(env, GL_MAX_RENDERBUFFER_SIZE);
}
