/*
 * SharedMemory natives: a handle owns one file descriptor of a shared memory file and at most
 * one MAP_SHARED mapping of it, so every process or object that maps the same file sees the
 * same bytes.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <unistd.h>

typedef struct {
    int fd;
    jlong size;
    void *addr;
} SharedMemory;

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_SharedMemory_nCreate(JNIEnv *env, jclass cls, jlong size, jstring name)
{
    const char *n = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int fd = memfd_create(n ? n : "shared_memory", MFD_CLOEXEC);
    if (n) (*env)->ReleaseStringUTFChars(env, name, n);
    if (fd < 0) return 0;
    if (ftruncate(fd, size) != 0) {
        close(fd);
        return 0;
    }
    SharedMemory *m = calloc(1, sizeof(SharedMemory));
    m->fd = fd;
    m->size = size;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_SharedMemory_nAdopt(JNIEnv *env, jclass cls, jint fd, jlong size)
{
    if (fd < 0) return 0;
    SharedMemory *m = calloc(1, sizeof(SharedMemory));
    m->fd = fd;
    m->size = size;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jobject JNICALL
Java_com_htc_vr_core_jni_SharedMemory_nMap(JNIEnv *env, jobject obj, jlong handle, jboolean readOnly)
{
    SharedMemory *m = (SharedMemory *)(intptr_t)handle;
    int prot = readOnly ? PROT_READ : PROT_READ | PROT_WRITE;
    void *addr = mmap(NULL, m->size, prot, MAP_SHARED, m->fd, 0);
    if (addr == MAP_FAILED) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "mmap failed");
        return NULL;
    }
    m->addr = addr;
    return (*env)->NewDirectByteBuffer(env, addr, m->size);
}

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_SharedMemory_nGetSize(JNIEnv *env, jobject obj, jlong handle)
{
    return ((SharedMemory *)(intptr_t)handle)->size;
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_SharedMemory_nGetFd(JNIEnv *env, jobject obj, jlong handle)
{
    return ((SharedMemory *)(intptr_t)handle)->fd;
}

JNIEXPORT void JNICALL
Java_com_htc_vr_core_jni_SharedMemory_nDestroy(JNIEnv *env, jobject obj, jlong handle)
{
    SharedMemory *m = (SharedMemory *)(intptr_t)handle;
    if (m->addr) munmap(m->addr, m->size);
    close(m->fd);
    free(m);
}
