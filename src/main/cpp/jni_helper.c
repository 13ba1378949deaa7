/* JniHelper natives: JNI IDs handed back to Kotlin as a long. */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_JniHelper_nGetFieldID(JNIEnv *env, jclass cls, jclass clazz, jstring name, jstring signature)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *s = (*env)->GetStringUTFChars(env, signature, NULL);
    jfieldID id = (*env)->GetFieldID(env, clazz, n, s);
    (*env)->ReleaseStringUTFChars(env, signature, s);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return (jlong)(intptr_t)id;
}
