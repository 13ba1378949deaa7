/*
 * LockFreeRingBuffer natives: one writer, any number of readers, each on its own mapping.
 * Layout at the start of the backend (native byte order):
 *   uint32 magic, uint32 elementCount, uint32 elementSize, uint32 written (writes finished),
 *   uint32 slotSequence[elementCount], then the payload on a 64-byte boundary.
 * Write number k goes to slot k % elementCount. Its slot sequence is 2k+1 while the write runs
 * and 2k+2 once it is finished, so a read of write k is valid only if the slot still holds 2k+2
 * after the data was read: a later write into the same slot changes it.
 * State.sequence holds the write number for a writer and the count of finished writes seen by
 * beginRead for a reader.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define RING_MAGIC 0x4c465242u /* "LFRB" */
#define ALIGN(x) (((x) + 63) & ~(uint64_t)63)

typedef struct {
    uint32_t magic;
    uint32_t elementCount;
    uint32_t elementSize;
    uint32_t written;
    uint32_t slotSequence[];
} Header;

typedef struct {
    Header *header;
    uint8_t *payload;
} Ring;

static jfieldID gSequence;

static uint64_t payload_offset(uint32_t count)
{
    return ALIGN(sizeof(Header) + (uint64_t)count * sizeof(uint32_t));
}

static jlong new_handle(uint8_t *base)
{
    Ring *r = malloc(sizeof(Ring));
    r->header = (Header *)base;
    r->payload = base + payload_offset(r->header->elementCount);
    return (jlong)(intptr_t)r;
}

static Ring *ring(jlong handle)
{
    return (Ring *)(intptr_t)handle;
}

static jint circular_index(Ring *r, jint index)
{
    jint count = (jint)r->header->elementCount;
    return ((index % count) + count) % count;
}

JNIEXPORT void JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nInitState(JNIEnv *env, jclass cls, jlong fidSequence)
{
    gSequence = (jfieldID)(intptr_t)fidSequence;
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nCalculateSize(JNIEnv *env, jclass cls, jint elementCount, jint elementSize)
{
    return (jint)(payload_offset(elementCount) + (uint64_t)elementCount * elementSize);
}

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nCreate(JNIEnv *env, jclass cls, jobject backend, jint elementCount, jint elementSize)
{
    uint8_t *base = (*env)->GetDirectBufferAddress(env, backend);
    Header *h = (Header *)base;
    h->elementCount = (uint32_t)elementCount;
    h->elementSize = (uint32_t)elementSize;
    h->written = 0;
    for (jint i = 0; i < elementCount; i++) h->slotSequence[i] = 0;
    /* the magic goes last, so a reader never parses a half-written header */
    __atomic_store_n(&h->magic, RING_MAGIC, __ATOMIC_RELEASE);
    return new_handle(base);
}

JNIEXPORT jlong JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nParse(JNIEnv *env, jclass cls, jobject backend)
{
    uint8_t *base = (*env)->GetDirectBufferAddress(env, backend);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, backend);
    if (base == NULL || (uint64_t)capacity < sizeof(Header)) return 0;
    Header *h = (Header *)base;
    if (__atomic_load_n(&h->magic, __ATOMIC_ACQUIRE) != RING_MAGIC || h->elementCount == 0) return 0;
    if (payload_offset(h->elementCount) + (uint64_t)h->elementCount * h->elementSize > (uint64_t)capacity) return 0;
    return new_handle(base);
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nGetElementCount(JNIEnv *env, jobject obj, jlong handle)
{
    return (jint)ring(handle)->header->elementCount;
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nGetElementSize(JNIEnv *env, jobject obj, jlong handle)
{
    return (jint)ring(handle)->header->elementSize;
}

JNIEXPORT jobject JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nGetPayload(JNIEnv *env, jobject obj, jlong handle)
{
    Ring *r = ring(handle);
    return (*env)->NewDirectByteBuffer(env, r->payload,
                                       (jlong)r->header->elementCount * r->header->elementSize);
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nGetCircularIndex(JNIEnv *env, jobject obj, jlong handle, jint index)
{
    return circular_index(ring(handle), index);
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nBeginWrite(JNIEnv *env, jobject obj, jlong handle, jobject state)
{
    Ring *r = ring(handle);
    uint32_t k = __atomic_load_n(&r->header->written, __ATOMIC_RELAXED);
    (*env)->SetIntField(env, state, gSequence, (jint)k);
    __atomic_store_n(&r->header->slotSequence[circular_index(r, (jint)k)], 2 * k + 1, __ATOMIC_RELAXED);
    /* the odd sequence is visible before any byte of the new data */
    __atomic_thread_fence(__ATOMIC_RELEASE);
    return (jint)k;
}

JNIEXPORT void JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nEndWrite(JNIEnv *env, jobject obj, jlong handle, jobject state)
{
    Ring *r = ring(handle);
    uint32_t k = (uint32_t)(*env)->GetIntField(env, state, gSequence);
    __atomic_store_n(&r->header->slotSequence[circular_index(r, (jint)k)], 2 * k + 2, __ATOMIC_RELEASE);
    __atomic_store_n(&r->header->written, k + 1, __ATOMIC_RELEASE);
}

JNIEXPORT jint JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nBeginRead(JNIEnv *env, jobject obj, jlong handle, jobject state)
{
    uint32_t written = __atomic_load_n(&ring(handle)->header->written, __ATOMIC_ACQUIRE);
    (*env)->SetIntField(env, state, gSequence, (jint)written);
    /* the newest finished write; -1 when nothing was written yet, which no check accepts */
    return (jint)written - 1;
}

JNIEXPORT jboolean JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nCheckReadRange(JNIEnv *env, jobject obj, jlong handle, jobject state, jint beginIndex, jint endIndex)
{
    Ring *r = ring(handle);
    /* the data reads above happen before the sequences are read again */
    __atomic_thread_fence(__ATOMIC_ACQUIRE);
    /* a negative index is a write that never happened */
    if (beginIndex < 0) return JNI_FALSE;
    for (jint i = beginIndex; i <= endIndex; i++) {
        uint32_t seq = __atomic_load_n(&r->header->slotSequence[circular_index(r, i)], __ATOMIC_RELAXED);
        if (seq != 2 * (uint32_t)i + 2) return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nCheckRead(JNIEnv *env, jobject obj, jlong handle, jobject state)
{
    jint last = (*env)->GetIntField(env, state, gSequence) - 1;
    return Java_com_htc_vr_core_jni_LockFreeRingBuffer_nCheckReadRange(env, obj, handle, state, last, last);
}

JNIEXPORT void JNICALL
Java_com_htc_vr_core_jni_LockFreeRingBuffer_nDestroy(JNIEnv *env, jobject obj, jlong handle)
{
    free(ring(handle));
}
