/*
 * Wraps a native single-slot buffer stored in a caller-supplied ByteBuffer. Builder sizes and
 * initializes a new section, and parse attaches to one that is already laid out. Writer brackets
 * each write with beginWrite and endWrite. Reader brackets each read with beginRead and checkRead.
 * Each one passes its own State, whose sequence the native calls update.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ext.nativeOrder
import java.nio.ByteBuffer
import java.util.concurrent.Future

class LockFreeSingleBuffer private constructor(private val mHandle: Long, internal val backend: ByteBuffer) {

    companion object {
        // Native side caches the field ID of State.sequence
        init {
            nInit()
            // Must run before any State reaches native code, because the native calls read and
            // write sequence through this field ID.
            nInitState(JniHelper.getFieldID(State::sequence))
        }

        @JvmStatic
        private external fun nInit()

        @JvmStatic
        private external fun nInitState(fidSequence: Long)

        @JvmStatic
        private external fun nCalculateSize(payloadSize: Int): Int

        @JvmStatic
        private external fun nCreate(backend: ByteBuffer, payloadSize: Int): Long

        @JvmStatic
        private external fun nParse(backend: ByteBuffer): Long

        fun parse(backend: ByteBuffer): LockFreeSingleBuffer? {
            val handle = nParse(backend)
            return when {
                // A zero handle means nParse rejected the buffer, so no wrapper is returned.
                handle == 0L -> null
                else -> LockFreeSingleBuffer(handle, backend)
            }
        }
    }

    data class State(internal var sequence: Int = 0)

    class Builder(private val payloadSize: Int) : SharedBuffer.SectionBuilder {
        override val size: Int = nCalculateSize(payloadSize)

        override fun build(backend: ByteBuffer): LockFreeSingleBuffer {
            val handle = nCreate(backend, payloadSize)
            // A zero handle from nCreate throws IllegalStateException instead of producing an
            // unusable wrapper.
            check(handle != 0L)
            return LockFreeSingleBuffer(handle, backend)
        }
    }

    inner class Reader {
        private val mState = State()
        private val mPayload = payload(readOnly = true)

        /**
         * Makes a single attempt. It returns false if the read could not begin or if checkRead
         * rejected it, and in that case readBlock may have seen data to discard.
         */
        fun tryRead(readBlock: (ByteBuffer) -> Unit): Boolean {
            if (!beginRead(mState)) return false
            readBlock(mPayload)
            return checkRead(mState)
        }

        /**
         * Retries until a checked read succeeds. terminate is tested only after each attempt, so
         * at least one attempt always runs.
         */
        fun tryReadUntil(terminate: Future<Unit>, readBlock: (ByteBuffer) -> Unit): Boolean {
            do {
                if (beginRead(mState)) {
                    readBlock(mPayload)
                    if (checkRead(mState)) return true
                }
            } while (!terminate.isDone)
            return false
        }
    }

    inner class Writer {
        private val mState = State()
        private val mPayload = payload()

        fun write(writeBlock: (ByteBuffer) -> Unit) {
            beginWrite(mState)
            writeBlock(mPayload)
            endWrite(mState)
        }
    }

    private val mPayload = nGetPayload(mHandle).nativeOrder()

    fun payload(readOnly: Boolean = false): ByteBuffer =
        (if (readOnly) mPayload.asReadOnlyBuffer() else mPayload.duplicate()).nativeOrder().apply { clear() }

    fun beginWrite(state: State) = nBeginWrite(mHandle, state)

    fun endWrite(state: State) = nEndWrite(mHandle, state)

    fun beginRead(state: State) = nBeginRead(mHandle, state)

    fun checkRead(state: State) = nCheckRead(mHandle, state)

    fun dump() = nDump(mHandle)

    protected fun finalize() = nDestroy(mHandle)

    private external fun nBeginWrite(handle: Long, state: Any)

    private external fun nEndWrite(handle: Long, state: Any)

    private external fun nBeginRead(handle: Long, state: Any): Boolean

    private external fun nCheckRead(handle: Long, state: Any): Boolean

    private external fun nGetPayload(handle: Long): ByteBuffer

    private external fun nDump(handle: Long)

    private external fun nDestroy(handle: Long)
}
