/*
 * Owns a native shared-memory handle that can be mapped as a ByteBuffer or passed on as a Bundle
 * holding a size and a file descriptor. create uses a native path below Android 8.1, and otherwise
 * creates the region through the platform SharedMemory and adopts its descriptor. from rebuilds an
 * instance from such a Bundle. Both close and detachNative end this object's ownership, and of the
 * two only close destroys the handle.
 */
package com.htc.vr.core.jni

import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SharedMemory as AMemory

import java.nio.ByteBuffer

class SharedMemory private constructor(private val mHandle: Long) : AutoCloseable {
    val size = nGetSize(mHandle)

    /**
     * The first map call fixes the mode: after mapReadOnly, a later mapReadWrite returns that same
     * read-only mapping, and the reverse also holds.
     */
    private var mMapped = false
    private lateinit var mByteBuffer: ByteBuffer
    private var mClosed = false

    fun mapReadWrite(): ByteBuffer {
        if (!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, false)
        }
        return mByteBuffer
    }

    fun mapReadOnly(): ByteBuffer {
        if (!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, true)
        }
        return mByteBuffer
    }

    /**
     * Hands ownership of the handle to the caller; setting mClosed stops close from destroying it,
     * and a second detach throws IllegalStateException.
     */
    fun detachNative(): Long {
        check(!mClosed)
        mClosed = true
        return mHandle
    }

    override fun close() {
        // Repeated close calls, or a close after detachNative, do nothing.
        if (mClosed) return
        mClosed = true
        nDestroy(mHandle)
    }

    fun toBundle(): Bundle {
        val size = nGetSize(mHandle)
        check(size > 0)
        val fd = nGetFd(mHandle)
        // A descriptor of 0 or below fails this check.
        check(fd > 0)

        return Bundle().apply {
            putLong("size", size)
            // fromFd duplicates the descriptor, so the Bundle carries its own copy.
            putParcelable("fd", ParcelFileDescriptor.fromFd(fd))
        }
    }

    private external fun nMap(handle: Long, readOnly: Boolean): ByteBuffer
    private external fun nGetSize(handle: Long): Long
    private external fun nGetFd(handle: Long): Int
    private external fun nDestroy(handle: Long)

    companion object {
        init {
            System.loadLibrary("vrcore_component")
        }

        @JvmStatic
        private external fun nCreate(size: Long, name: String?): Long

        @JvmStatic
        private external fun nAdopt(fd: Int, size: Long): Long

        fun create(size: Long, name: String? = null): SharedMemory {
            val handle = createNative(size, name)
            if (handle == 0L) {
                throw RuntimeException("failed to create shared memory, size=$size, name=$name")
            }
            return SharedMemory(handle)
        }

        internal fun createNative(size: Long, name: String?): Long {
            require(size > 0)
            // The platform API takes an Int size, so a request such as 3_000_000_000 is rejected
            // here.
            require(size <= Int.MAX_VALUE)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                return nCreate(size, name)
            }

            // Create through the platform API, then take over its file descriptor via a parcel
            val sharedMemory = AMemory.create(name, size.toInt())
            // The size reported by the platform object, not the requested size, is what nAdopt
            // receives.
            val realSize = sharedMemory.size
            val data = Parcel.obtain()
            sharedMemory.writeToParcel(data, 0)
            sharedMemory.close()
            // The write moved the parcel's position, so reading must start again from 0.
            data.setDataPosition(0)
            // detachFd hands the raw descriptor to nAdopt, so recycling the parcel does not close
            // it.
            val fd = data.readFileDescriptor().detachFd()
            data.recycle()

            return nAdopt(fd, realSize.toLong())
        }

        fun from(bundle: Bundle): SharedMemory {
            // getLong returns 0 for a missing key, so a Bundle without "size" fails the check.
            val size = bundle.getLong("size")
            check(size > 0)
            val pfd: ParcelFileDescriptor = bundle.getParcelable("fd")!!
            // After detachFd the ParcelFileDescriptor no longer owns the descriptor, and the
            // native handle takes it over.
            val handle = nAdopt(pfd.detachFd(), size)
            if (handle == 0L) {
                throw RuntimeException("failed to create shared memory, size=$size")
            }
            return SharedMemory(handle)
        }
    }
}
