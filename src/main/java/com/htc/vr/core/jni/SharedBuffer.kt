/*
 * Wraps a native handle that lays out a direct ByteBuffer as a numbered list of sections. Builder
 * collects section sizes in order and asks native code for the total size. It then creates the
 * handle over a backing buffer and lets each registered SectionBuilder fill its own section. parse
 * instead attaches to a buffer that is already laid out, and the companion's init loads the
 * library and runs nInit before any native call.
 */
package com.htc.vr.core.jni

import com.htc.vr.core.ext.nativeOrder

import java.nio.ByteBuffer

class SharedBuffer private constructor(
    private val mHandle: Long,
    internal val backend: ByteBuffer
) {
    /**
     * Read once from the handle at construction, and section() checks indices against it.
     */
    val sectionCount = nGetSectionCount(mHandle)

    fun section(index: Int): ByteBuffer {
        // With sectionCount 3, indices 0 to 2 pass and 3 throws IllegalArgumentException.
        require(index in 0 until sectionCount)
        return nGetSection(mHandle, index).nativeOrder()
    }

    fun dump() = nDump(mHandle)

    /**
     * The handle is released only when the wrapper is garbage-collected; backend stays referenced
     * as a field until then.
     */
    protected fun finalize() = nDestroy(mHandle)

    private external fun nGetSectionCount(handle: Long): Int
    private external fun nGetSection(handle: Long, index: Int): ByteBuffer
    private external fun nDump(handle: Long)
    private external fun nDestroy(handle: Long)

    companion object {
        @JvmStatic
        private external fun nInit()
        @JvmStatic
        private external fun nCreate(backend: ByteBuffer, sections: IntArray): Long
        @JvmStatic
        private external fun nParse(backend: ByteBuffer): Long
        @JvmStatic
        private external fun nCalculateSize(sections: IntArray): Long

        init {
            System.loadLibrary("vrcore_component")
            nInit()
        }

        fun parse(backend: ByteBuffer): SharedBuffer? {
            val handle = nParse(backend)
            // A zero handle from nParse counts as a failed parse and yields null rather than an
            // exception.
            if (handle == 0L) return null
            return SharedBuffer(handle, backend)
        }
    }

    class Builder {
        private val mSectionList = mutableListOf<Int>()
        private val mSectionBuilderMap = mutableMapOf<Int, SectionBuilder>()

        /**
         * Computed natively from the current size list, so the result changes after every
         * addSection.
         */
        fun getTotalSize(): Long = nCalculateSize(mSectionList.toIntArray())

        fun addSection(size: Int): Int {
            require(size >= 0)
            // Ids are list positions shared by both overloads: the first section added gets 0, the
            // next 1, and so on.
            val id = mSectionList.size
            mSectionList += size
            return id
        }

        fun addSection(builder: SectionBuilder): Int {
            val size = builder.size
            require(size >= 0)
            val id = mSectionList.size
            mSectionList += size
            // Only sections added with a builder are recorded here, so build fills just those and
            // leaves the rest untouched.
            mSectionBuilderMap[id] = builder
            return id
        }

        fun build(backend: ByteBuffer): SharedBuffer {
            require(backend.isDirect)
            // The buffer must hold at least the natively computed total, not just the sum of the
            // sizes passed in.
            require(backend.capacity().toLong() >= getTotalSize())
            val handle = nCreate(backend, mSectionList.toIntArray())
            check(handle != 0L)
            val sharedBuffer = SharedBuffer(handle, backend)
            // Builders run only once the handle exists, each on the view of its own section, and
            // their return values are discarded.
            mSectionBuilderMap.forEach { (sectionId, builder) ->
                builder.build(sharedBuffer.section(sectionId))
            }
            return sharedBuffer
        }

        fun build(): SharedBuffer {
            val buffer = ByteBuffer.allocateDirect(getTotalSize().toInt())
            return build(buffer)
        }
    }

    interface SectionBuilder {
        val size: Int
        fun build(backend: ByteBuffer): Any?
    }
}
