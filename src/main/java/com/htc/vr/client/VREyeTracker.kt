/*
 * Wraps an eye-tracking service: start() asks the service to start and, on success, maps its
 * shared memory read-only and builds a ring-buffer reader over section 0, from which
 * getRawEyeTracking and getEyeTracking read samples. The stopped future is complete whenever
 * tracking is not running and is replaced on each successful start. stop() and close() complete it
 * and drop the reader and mapping. Config reads go straight to the service and do not need
 * start(); check() enforces start-then-stop order.
 */
package com.htc.vr.client

import android.os.RemoteException
import com.htc.vr.EyeConfig
import com.htc.vr.EyeTracking
import com.htc.vr.EyeTrackingResult
import com.htc.vr.component.IVREyeTracker
import com.htc.vr.core.Logger
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.fbs.RawEyeConfig
import com.htc.vr.fbs.RawEyeTracking
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class VREyeTracker
internal constructor(private val mService: IVREyeTracker?,
                     private val mReleaseService: () -> Unit) : AutoCloseable {
    companion object {
        private val TAG = "VREyeTracker"
    }

    private var mSharedMemory: SharedMemory? = null
    private var mReader: LockFreeRingBuffer.Reader? = null
    // This is the bound passed to tryReadLastUntil. It is completed in init, stop() and close(),
    // and replaced by an incomplete future only after a successful start().
    private var stopped = CompletableFuture<Unit>()
    private var mStarted = false

    // These are reused by getEyeTracking and getEyeConfig, so each call overwrites the previous
    // contents.
    private val mRawEyeTracking = RawEyeTracking()
    private val mRawEyeConfig = RawEyeConfig()

    init {
        stopped.complete(Unit)
    }

    fun start(): EyeTrackingResult {
        Logger.i("[$TAG] start")
        if (mService == null) {
            Logger.e("[$TAG] start, IVREyeTracker is null");
            return EyeTrackingResult.OPERATION_FAILED;
        }

        // A second start() without stop() throws IllegalStateException before the service is
        // called.
        check(!mStarted)
        var result = EyeTrackingResult.OPERATION_FAILED.value
        try {
            result = mService.start()
            if (result == EyeTrackingResult.SUCCESS.value) {
                mSharedMemory = SharedMemory.from(mService.sharedMemory)
                // Any null in this chain reaches !! and throws NullPointerException, which the
                // catch turns into a failed start.
                mReader = mSharedMemory?.let { SharedBuffer.parse(it.mapReadOnly()) }
                        ?.let { LockFreeRingBuffer.parse(it.section(0)) }!!.Reader()
                // Both the flag and the fresh future are set only after the reader exists, so a
                // failed mapping leaves the object not started.
                mStarted = true
                stopped = CompletableFuture()
            }
        } catch (ex: Exception) {
            Logger.w("[$TAG] $ex")
            ex.printStackTrace()
            cleanup()
            // Started but not mapped: the service is stopped again and the start fails.
            if (result == EyeTrackingResult.SUCCESS.value) {
                try { mService.stop() } catch (re: RemoteException) { re.printStackTrace() }
                result = EyeTrackingResult.OPERATION_FAILED.value
            }
        }
        return convertResult(result)
    }

    // The reader is dropped before the memory it reads from is closed. Each step tolerates null,
    // so this can run with nothing mapped.
    private fun cleanup() {
        mReader = null
        mSharedMemory?.close()
        mSharedMemory = null
    }

    fun stop() {
        Logger.i("[$TAG] stop")
        if (mService == null) {
            Logger.e("[$TAG] stop, IVREyeTracker is null");
            return;
        }
        // A RemoteException from the service is only logged; the local teardown below still runs.
        check(mStarted)
        try {
            mService.stop()
        } catch (ex: RemoteException) {
            Logger.w("[$TAG] stop: $ex")
            ex.printStackTrace()
        }
        stopped.complete(Unit)
        cleanup()
        mStarted = false
    }

    @Throws(Throwable::class)
    fun getRawEyeTracking(rawEyeTracking: RawEyeTracking): Boolean {
        if (mService == null) {
            Logger.e("[$TAG] getRawEyeTracking, IVREyeTracker is null")
            return false
        }
        check(mStarted)

        // Returns false when no sample is read, when reading throws, or when there is no reader.
        // It returns true only after rawEyeTracking points at the read buffer.
        mReader?.let {
            try {
                if (!it.tryReadLastUntil(stopped, { byteBuffer ->
                            RawEyeTracking.getRootAsRawEyeTracking(byteBuffer, rawEyeTracking)
                        }))
                    return false
            } catch (ex: Exception) {
                Logger.w("[$TAG] $ex")
                ex.printStackTrace()
                return false
            }

        } ?: return false
        return true
    }

    @Throws(Throwable::class)
    fun getEyeTracking(eyeTracking: EyeTracking): Boolean {
        if (!getRawEyeTracking(mRawEyeTracking))
            return false
        try {
            mRawEyeTracking.convertTo(eyeTracking)
            Logger.i("[$TAG] $eyeTracking")
        } catch (ex: Exception) {
            Logger.w("[$TAG] $ex")
            ex.printStackTrace()
            return false
        }
        return true
    }

    fun getRawEyeConfig(rawEyeConfig: RawEyeConfig): Boolean {
        if (mService == null) {
            Logger.e("[$TAG] getRawEyeConfig, IVREyeTracker is null");
            return false;
        }

        try {
            // Fetched on every call; an empty array counts as failure, and ByteBuffer.wrap shares
            // the array instead of copying it.
            val buffer = mService.rawEyeConfig
            if (buffer.isEmpty()) {
                Logger.e("[$TAG] getRawEyeConfig, cannot get RawEyeConfig.")
                return false
            }
            RawEyeConfig.getRootAsRawEyeConfig(ByteBuffer.wrap(buffer), rawEyeConfig)
            return true
        } catch (ex: Exception) {
            Logger.w("[$TAG] $ex")
            ex.printStackTrace()
            return false
        }
    }

    fun getEyeConfig(eyeConfig: EyeConfig): Boolean {
        Logger.i("[$TAG] getEyeConfig")
        if (!getRawEyeConfig(mRawEyeConfig))
            return false
        try {
            mRawEyeConfig.convertTo(eyeConfig)
            return true
        } catch (ex: Exception) {
            Logger.w("[$TAG] $ex")
            ex.printStackTrace()
            return false
        }
    }

    // Codes 0 to 4 map one-to-one, -2 gives NOT_INITIAL, and -1 or any unlisted code, e.g. 7,
    // gives FAILED.
    fun convertResult(result: Int): EyeTrackingResult {
        return when (result) {
            0 -> EyeTrackingResult.SUCCESS
            1 -> EyeTrackingResult.BUSY
            2 -> EyeTrackingResult.INTERNAL
            3 -> EyeTrackingResult.OPERATION_FAILED
            4 -> EyeTrackingResult.NOT_AUTHORIZED
            -1 -> EyeTrackingResult.FAILED
            -2 -> EyeTrackingResult.NOT_INITIAL
            else -> EyeTrackingResult.FAILED
        }
    }

    // This does not call the service's stop() or clear mStarted; it releases the service through
    // the callback unless there is none.
    override fun close() {
        stopped.complete(Unit)
        cleanup()

        if (mService == null) {
            Logger.w("IVREyeTracker is null")
            return
        }
        mReleaseService()
    }
}
