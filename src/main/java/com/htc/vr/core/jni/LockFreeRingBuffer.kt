/*
 * Wraps a native ring buffer of fixed-size elements stored inside a caller-supplied ByteBuffer.
 * The buffer is either laid out fresh by Builder as a SharedBuffer section or attached to existing
 * data through parse. A writer claims a slot with beginWrite, fills it and publishes it with
 * endWrite. A reader takes the newest index with beginRead, reads it, then asks checkRead whether
 * the data stayed intact, retrying on failure. Each Writer or Reader keeps its own State, whose
 * sequence field native code accesses through a field ID registered when the class loads.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ext.nativeOrder
import java.nio.ByteBuffer
import java.util.concurrent.Future

class LockFreeRingBuffer private constructor(
    private val mHandle: Long,
    internal val backend: ByteBuffer
)
{
    /**
     * Master view of the element storage. Callers get duplicates from payload(), so each caller
     * has its own position and limit.
     */
    private val mPayload = nGetPayload(mHandle).nativeOrder()

    val elementCount = nGetElementCount(mHandle)
    val elementSize = nGetElementSize(mHandle)

    /**
     * duplicate and asReadOnlyBuffer reset the byte order to big-endian, so native order is
     * applied again. clear exposes the whole payload.
     */
    fun payload(readOnly: Boolean = false) = (
        if (readOnly) mPayload.asReadOnlyBuffer()
        else mPayload.duplicate())
        .nativeOrder()
        .apply { clear() }

    fun element(index: Int) =
        element(index, payload())

    /**
     * Mutates and returns the given buffer so it covers one slot. For example, with elementSize 16
     * and circular index 3, position becomes 48 and limit becomes 64.
     */
    fun element(index: Int, payload: ByteBuffer) = payload.apply {
        clear()
        position(circularIndex(index) * elementSize)
        limit(position() + elementSize)
    }

    fun circularIndex(index: Int) =
        nGetCircularIndex(mHandle, index)

    class Builder(private val elementCount: Int, private val elementSize: Int) : SharedBuffer.SectionBuilder
    {
        // The native code computes how many bytes the section needs for this element count and
        // size.
        override val size = nCalculateSize(elementCount, elementSize)

        override fun build(backend: ByteBuffer): LockFreeRingBuffer
        {
            val handle = nCreate(backend, elementCount, elementSize)
            // A zero handle means the native code could not lay out the buffer in backend.
            check(handle != 0L)
            return LockFreeRingBuffer(handle, backend)
        }
    }

    /**
     * Native code reads and updates sequence through the field ID registered in the companion
     * init.
     */
    data class State(internal var sequence: Int = 0)

    fun beginWrite(state: State) =
        nBeginWrite(mHandle, state)

    fun endWrite(state: State) =
        nEndWrite(mHandle, state)

    fun beginRead(state: State) =
        nBeginRead(mHandle, state)

    fun checkRead(state: State) =
        nCheckRead(mHandle, state)

    fun checkRead(state: State, beginIndex: Int, endIndex: Int) =
        nCheckReadRange(mHandle, state, beginIndex, endIndex)

    inner class Writer
    {
        private val mState = State()
        // One payload view is reused for every write, so the buffer handed to writeBlock is only
        // meaningful during that call.
        private val mPayload = payload()

        fun write(writeBlock: (ByteBuffer) -> Unit)
        {
            val index = beginWrite(mState)
            writeBlock(element(index, mPayload))
            endWrite(mState)
        }
    }

    inner class Reader
    {
        private val mState = State()
        private val mPayload = payload(true)

        fun tryReadLast(readBlock: (ByteBuffer) -> Unit): Boolean
        {
            // The result is false when checkRead reports that the slot may have been overwritten
            // while readBlock ran; the data read in that case should be discarded.
            val index = beginRead(mState)
            readBlock(element(index, mPayload))
            return checkRead(mState)
        }

        fun tryReadLast(count: Int, readBlock: (Sequence<ByteBuffer>) -> Unit): Boolean
        {
            // For example, with 8 slots at most 7 of the newest elements can be requested.
            require(count < elementCount)

            val endIndex = beginRead(mState)
            // For endIndex 10 and count 3 the checked range is 8..10, and the sequence below walks
            // it newest first.
            val beginIndex = endIndex - count + 1

            // The sequence is lazy and every element points at the same mPayload. Each yielded
            // buffer is therefore repositioned by the next one, and it is only read if readBlock
            // iterates it.
            val seq = generateSequence(endIndex) { it - 1 }
                .take(count)
                .map { element(it, mPayload) }
            readBlock(seq)

            return checkRead(mState, beginIndex, endIndex)
        }

        fun tryReadLastUntil(terminate: Future<Unit>, readBlock: (ByteBuffer) -> Unit): Boolean
        {
            // The do-while makes at least one attempt even if terminate is already done, then
            // spins without pause until a read succeeds or terminate completes.
            do
            {
                if (tryReadLast(readBlock))
                    return true
            }
            while (!terminate.isDone)
            return false
        }

        fun tryReadLastUntil(terminate: Future<Unit>, count: Int, readBlock: (Sequence<ByteBuffer>) -> Unit): Boolean
        {
            do
            {
                if (tryReadLast(count, readBlock))
                    return true
            }
            while (!terminate.isDone)
            return false
        }
    }

    // no need to free explicitly
    protected fun finalize() =
        nDestroy(mHandle)

    fun dump() =
        nDump(mHandle)

    private external fun nGetElementCount(hLockFreeRingBuffer: Long): Int

    private external fun nGetElementSize(hLockFreeRingBuffer: Long): Int

    private external fun nGetPayload(hLockFreeRingBuffer: Long): ByteBuffer

    private external fun nGetCircularIndex(hLockFreeRingBuffer: Long, index: Int): Int

    private external fun nBeginWrite(hLockFreeRingBuffer: Long, state: Any): Int

    private external fun nEndWrite(hLockFreeRingBuffer: Long, state: Any)

    private external fun nBeginRead(hLockFreeRingBuffer: Long, state: Any): Int

    private external fun nCheckRead(hLockFreeRingBuffer: Long, state: Any): Boolean

    private external fun nCheckReadRange(hLockFreeRingBuffer: Long, state: Any, beginIndex: Int, endIndex: Int): Boolean

    private external fun nDump(hLockFreeRingBuffer: Long)

    private external fun nDestroy(hLockFreeRingBuffer: Long)

    companion object
    {
        // Attaches to a ring buffer already laid out in backend, or returns null when native
        // parsing yields a zero handle.
        fun parse(backend: ByteBuffer) =
            nParse(backend).takeIf { it != 0L }?.let { LockFreeRingBuffer(it, backend) }

        init
        {
            // The library must be loaded first. The State.sequence field ID is registered before
            // any State reaches native code.
            System.loadLibrary("vrcore_component")
            nInit()
            nInitState(JniHelper.getFieldID(State::sequence))
        }

        @JvmStatic
        private external fun nInit()
        @JvmStatic
        private external fun nInitState(fidSequence: Long)

        @JvmStatic
        private external fun nCalculateSize(elementCount: Int, elementSize: Int): Int
        @JvmStatic
        private external fun nCreate(backend: ByteBuffer, elementCount: Int, elementSize: Int): Long
        @JvmStatic
        private external fun nParse(backend: ByteBuffer): Long
    }
}
