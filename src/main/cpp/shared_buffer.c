/*
 * SharedBuffer natives. Layout at the start of the backend (native byte order):
 *   uint32 magic, uint32 sectionCount, then per section { uint64 offset, uint64 size },
 *   then the sections, each starting on a 64-byte boundary. Offsets count from the backend start,
 *   so a reader with another mapping of the same memory finds the same sections.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define SHARED_BUFFER_MAGIC 0x53484246u /* "SHBF" */
#define ALIGN(x) (((x) + 63) & ~(uint64_t)63)

typedef struct {
    uint32_t magic;
    uint32_t sectionCount;
    uint64_t sections[][2];
} Header;

typedef struct {
    uint8_t *base;
    Header *header;
} SharedBuffer;

static uint64_t header_size(uint32_t count)
{
    return ALIGN(sizeof(Header) + (uint64_t)count * 2 * sizeof(uint64_t));
}

static uint64_t calculate_size(const jint *sizes, jsize count)
{
    uint64_t total = header_size(count);
    for (jsize i = 0; i < count; i++) total += ALIGN((uint64_t)sizes[i]);
    return total;
}

static jlong new_handle(uint8_t *base)
{
    SharedBuffer *b = malloc(sizeof(SharedBuffer));
    b->base = base;
    b->header = (Header *)base;
    return (jlong)(intptr_t)b;
}

JNIEXPORT void JNICALL
Java_com_htc_vr_core_jni_SharedBuffer_nInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_SharedBuffer_nCalculateSize(JNIEnv *env, jclass cls, jintArray sections)
{
    jsize count = (*env)->GetArrayLength(env, sections);
    jint *sizes = (*env)->GetIntArrayElements(env, sections, NULL);
    uint64_t total = calculate_size(sizes, count);
    (*env)->ReleaseIntArrayElements(env, sections, sizes, JNI_ABORT);
    return (jlong)total;
}

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_SharedBuffer_nCreate(JNIEnv *env, jclass cls, jobject backend, jintArray sections)
{
    uint8_t *base = (*env)->GetDirectBufferAddress(env, backend);
    jsize count = (*env)->GetArrayLength(env, sections);
    jint *sizes = (*env)->GetIntArrayElements(env, sections, NULL);
    Header *h = (Header *)base;
    uint64_t offset = header_size(count);
    for (jsize i = 0; i < count; i++) {
        h->sections[i][0] = offset;
        h->sections[i][1] = (uint64_t)sizes[i];
        offset += ALIGN((uint64_t)sizes[i]);
    }
    h->sectionCount = (uint32_t)count;
    /* the magic goes last, so a reader never parses a half-written table */
    __atomic_store_n(&h->magic, SHARED_BUFFER_MAGIC, __ATOMIC_RELEASE);
    (*env)->ReleaseIntArrayElements(env, sections, sizes, JNI_ABORT);
    return new_handle(base);
}

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_SharedBuffer_nParse(JNIEnv *env, jclass cls, jobject backend)
{
    uint8_t *base = (*env)->GetDirectBufferAddress(env, backend);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, backend);
    if (base == NULL || (uint64_t)capacity < sizeof(Header)) return 0;
    Header *h = (Header *)base;
    if (__atomic_load_n(&h->magic, __ATOMIC_ACQUIRE) != SHARED_BUFFER_MAGIC) return 0;
    if (header_size(h->sectionCount) > (uint64_t)capacity) return 0;
    for (uint32_t i = 0; i < h->sectionCount; i++) {
        if (h->sections[i][0] + h->sections[i][1] > (uint64_t)capacity) return 0;
    }
    return new_handle(base);
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_SharedBuffer_nGetSectionCount(JNIEnv *env, jobject obj, jlong handle)
{
    return (jint)((SharedBuffer *)(intptr_t)handle)->header->sectionCount;
}

JNIEXPORT jobject JNICALL
Java_com_htc_vr_core_jni_SharedBuffer_nGetSection(JNIEnv *env, jobject obj, jlong handle, jint index)
{
    SharedBuffer *b = (SharedBuffer *)(intptr_t)handle;
    return (*env)->NewDirectByteBuffer(env, b->base + b->header->sections[index][0],
                                       (jlong)b->header->sections[index][1]);
}

JNIEXPORT void JNICALL
Java_com_htc_vr_core_jni_SharedBuffer_nDestroy(JNIEnv *env, jobject obj, jlong handle)
{
    free((void *)(intptr_t)handle);
}
