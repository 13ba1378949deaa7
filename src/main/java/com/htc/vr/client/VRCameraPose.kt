/*
 * Reads camera motion-tracking poses that a remote service writes into shared memory. start() maps
 * the service's memory read-only, takes its first section as a lock-free ring, and sizes a
 * snapshot buffer to one ring element. It then asks the service to start for this client's token.
 * Reads take the latest ring element and parse it into a caller's object. stop() and close() end
 * the session and unmap the memory.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.RemoteException
import com.htc.vr.MotionTracking
import com.htc.vr.component.IVRCameraPose
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.fbs.RawMotionTracking
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class VRCameraPose(private val mService: IVRCameraPose, private val mReleaseService: () -> Unit) : 
    AutoCloseable {
    /**
     * Set once the service's start call returns, whether that call returned true or false; start()
     * and stop() check it to refuse calls made out of order.
     */
    private var mStarted = false

    /**
     * Identifies this client to the service, and the same object is passed to both start and stop.
     */
    private val mToken = Binder()

    private var mSharedMemory: SharedMemory? = null
    private var mReader: LockFreeRingBuffer.Reader? = null

    private val mRawMotionTracking = RawMotionTracking()
    private var mSnapshot: ByteBuffer? = null

    // Completed on close so that pending reads give up waiting
    private var stopped = CompletableFuture<Unit>().apply { complete(Unit) }

    fun start(): Boolean {
        com.htc.vr.core.Logger.i("[${VRCameraPose::class.simpleName}] start")
        check(!mStarted)

        try {
            val sharedMemory = mService.sharedMemory

            mSharedMemory = SharedMemory.from(sharedMemory)
            val sharedBuffer = mSharedMemory?.let {
                SharedBuffer.parse(it.mapReadOnly())
            }

            // If the shared buffer or the ring can't be parsed, the !! throws, and the catch below
            // turns that into a cleanup and a false return.
            mReader = sharedBuffer?.let {
                LockFreeRingBuffer.parse(it.section(0))?.also {
                    // The snapshot holds one ring element.
                    mSnapshot = it.elementSize.let {
                        ByteBuffer.allocateDirect(it)
                    }
                }
            }!!.Reader()

            // A fresh, incomplete future for this session, so that close() can later end the waits
            // of this session's reads by completing it.
            stopped = CompletableFuture()
            val ret = mService.start(mToken)
            mStarted = true

            return ret
        }
        catch (ex: Exception) {
            com.htc.vr.core.Logger.w("[${VRCameraPose::class.simpleName}] " + ex)
            ex.printStackTrace()
            // Unmaps whatever was mapped before the failure; mStarted stays false, so start() may
            // be called again.
            cleanup()

            return false
        }
    }

    private fun cleanup() {
        mSnapshot = null
        mSharedMemory?.close()
        mSharedMemory = null
    }

    fun stop() {
        com.htc.vr.core.Logger.i("[${VRCameraPose::class.simpleName}] stop")
        check(mStarted)

        // A failed remote stop is only logged, so the local mapping is still released and the
        // started state is reset.
        try {
            mService.stop(mToken)
        }
        catch (ex: RemoteException) {
            com.htc.vr.core.Logger.w("[${VRCameraPose::class.simpleName}] " + ex)
            ex.printStackTrace()
        }

        cleanup()
        mStarted = false
    }

    // Synchronized with close(), so the mapping is never closed in the middle of a read.
    @Synchronized
    fun getRawMotionTracking(rawMotionTracking: RawMotionTracking): Boolean {
        check(mStarted)

        mSnapshot?.let {buffer ->
            mReader?.run {
                try {
                    // The lambda parses the read bytes into the caller's object as a flatbuffer
                    // root; a false result from the ring read is passed on as false.
                    if(!tryReadLastUntil(stopped) {
                        RawMotionTracking.getRootAsRawMotionTracking(it, rawMotionTracking)
                    }) {
                        return false
                    }
                }
                catch (ex: Exception) {
                    com.htc.vr.core.Logger.w("[${VRCameraPose::class.simpleName}] " + ex)
                    ex.printStackTrace()
                    return false
                }
            } ?: return false
        } ?: return false

        return true
    }

    fun getMotionTracking(motionTracking: MotionTracking): Boolean {
        // Fills the shared mRawMotionTracking field first, then copies it into the caller's object
        // via convertTo; a failure in either step gives false.
        if(!getRawMotionTracking(mRawMotionTracking)) {
            return false
        }

        try {
            convertTo(mRawMotionTracking, motionTracking)
        }
        catch (ex: Exception) {
            com.htc.vr.core.Logger.w("[${VRCameraPose::class.simpleName}] " + ex)
            ex.printStackTrace()
            return false
        }

        return true
    }

    override fun close() {
        // Completing first lets a read blocked in tryReadLastUntil return; the read's lock is then
        // taken, so a pose still started is stopped, and its mapping closed, only after it returns.
        stopped.complete(Unit)
        synchronized(this) { if (mStarted) stop() }

        // Runs even if the pose was never started, so the acquired service is handed back to its
        // owner.
        mReleaseService()
    }
}
