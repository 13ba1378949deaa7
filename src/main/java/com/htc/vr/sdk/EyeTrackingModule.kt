/*
 * Runs eye tracking start and stop on a dedicated handler thread, and exposes raw tracking and
 * configuration data. The tracker is acquired lazily on first use. start() posts the start call
 * and blocks on the shared future active, which holds the latest start result. scheduleStop posts
 * a remote stop only when that future completed with success, and it replaces the future once
 * completed so that a later start runs again. Activity lifecycle callbacks repeat start and stop
 * only after an explicit start() has succeeded.
 */
package com.htc.vr.sdk

import android.os.Handler
import android.os.HandlerThread
import android.os.RemoteException
import com.htc.vr.EyeTrackingResult
import com.htc.vr.client.Logger
import com.htc.vr.client.VRClient
import com.htc.vr.fbs.RawEyeConfig
import com.htc.vr.fbs.RawEyeTracking
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class EyeTrackingModule(vrclient: VRClient?) : AutoCloseable {

    /**
     * Resolved on first access, which may block while the tracker is acquired; null when there is
     * no client or no tracker.
     */
    private val mEyeTracker by lazy(EyeTrackerLazyInitializer(vrclient))
    private val mThread by lazy {
        HandlerThread("${javaClass.simpleName}Worker").apply { start() }
    }
    private val mHandler by lazy {
        Handler(mThread.looper)
    }
    /**
     * Result of the latest start. It stays pending until the handler runs the start, and
     * scheduleStart returns this same instance to every caller until scheduleStop replaces it.
     */
    private var active = CompletableFuture<Int>()
    // True once start() succeeded; activity lifecycle callbacks then restart/stop tracking
    private var callByNative = false

    /**
     * Close EyeTrackingModule. After this call, this EyeTrackingModule cannot be used.
     */
    override fun close(){
        // The stop is posted before quitting, so quitSafely still lets that queued stop run before
        // the thread exits; join then waits for it.
        scheduleStop()
        mThread.quitSafely()
        mThread.join()
    }

    fun start(): Int {
        Logger.i("[EyeTrackingModule] start")
        var result: Int
        val eyeTracker = mEyeTracker ?: run {
            Logger.e("[EyeTrackingModule] start, VREyeTracker is null")
            return EyeTrackingResult.OPERATION_FAILED.value
        }
        Logger.d("[EyeTrackingModule] start +")
        // Blocks the caller until the handler thread has run the start; if active had already
        // completed, the earlier result comes back without a new start.
        result = scheduleStart().get()
        if (EyeTrackingResult.SUCCESS.value == result) {
            callByNative = true
        }

        Logger.d("[EyeTrackingModule] start - return = ${eyeTracker.convertResult(result)}")
        return result
    }

    fun stop() {
        Logger.i("[EyeTrackingModule] stop")
        val eyeTracker = mEyeTracker ?: run {
            Logger.e("[EyeTrackingModule] stop, VREyeTracker is null")
            return
        }
        // Only a successful start() arms this, so stop() without one does nothing and the
        // lifecycle callbacks stay inactive.
        if (callByNative){
            scheduleStop()
            callByNative = false
        }
    }

    fun getRawEyeTracking(): ByteBuffer? {
        mEyeTracker?.let {
            val eyeTracking = RawEyeTracking();
            // A false return and an IllegalStateException both yield null; otherwise the
            // RawEyeTracking buffer is returned.
            if (!try {
                    it.getRawEyeTracking(eyeTracking)
                } catch (ex: IllegalStateException) {
                    Logger.e("[EyeTrackingModule] getRawEyeTracking(), exception: $ex")
                    ex.printStackTrace()
                    return null
                } ) return null
            return eyeTracking.byteBuffer;
        }
        return null
    }

    fun getRawEyeConfig(): ByteArray? {
        Logger.i("[EyeTrackingModule] getRawEyeConfig")
        mEyeTracker?.let {
            val eyeConfig = RawEyeConfig();
            if (!try {
                it.getRawEyeConfig(eyeConfig)
            } catch (ex: RemoteException) {
                Logger.e("[EyeTrackingModule] getRawEyeConfig(), exception: $ex")
                ex.printStackTrace()
                return null
            } ) return null
            with(eyeConfig.byteBuffer ?: run {
                Logger.e("[EyeTrackingModule] getRawEyeConfig(), byteBuffer is null.")
                return null
            }) {
                // Copies the bytes from the buffer's position to its limit, which advances the
                // buffer's position.
                return ByteArray(remaining()).also { get(it, 0, it.size) }
            }
        }
        return null
    }

    private fun scheduleStart(): CompletableFuture<Int> {
        Logger.d("[EyeTrackingModule] scheduleStart +")
        mHandler.post {
            // A completed future means a start already ran and its result stands, so a repeated
            // start is skipped.
            if(active.isDone) return@post
            Logger.d("[EyeTrackingModule] scheduleStart complete + ")
            mEyeTracker?.let { eyeTracker ->
                try {
                    active.complete(eyeTracker.start().value)
                } catch (ex: RemoteException) {
                    Logger.e("[EyeTrackingModule] RemoteException:", ex)
                    active.complete(EyeTrackingResult.FAILED.value)
                    ex.printStackTrace()
                }
            } ?: run {
                Logger.e("[EyeTrackingModule] Cannot get the binder of VREyeTracker")
                active.complete(EyeTrackingResult.FAILED.value)
            }
            Logger.d("[EyeTrackingModule] scheduleStart complete - ")
        }
        Logger.d("[EyeTrackingModule] scheduleStart -")
        return active
    }

    private fun scheduleStop()  {
        synchronized(this){
            Logger.d("[EyeTrackingModule] scheduleStop +")
            if(!active.isDone) return
            // A failed start leaves nothing to stop, so only a fresh future is needed for the next
            // attempt.
            if(EyeTrackingResult.SUCCESS.value != active.get()) {
                active = CompletableFuture<Int>()
                return
            }
            active = CompletableFuture<Int>()
            mHandler.post {
                Logger.d("[EyeTrackingModule] scheduleStop Handler + ")
                val eyeTracker = mEyeTracker
                if(eyeTracker != null) {
                    try {
                        eyeTracker.stop()
                    } catch (ex: RemoteException) {
                        Logger.e("[EyeTrackingModule] RemoteException:", ex)
                        ex.printStackTrace()
                    }
                } else {
                    Logger.e("[EyeTrackingModule] Cannot get the binder of VREyeTracker")
                }
                Logger.d("[EyeTrackingModule] scheduleStop Handler - ")
            }
            Logger.d("[EyeTrackingModule] scheduleStop -")
        }
    }

    fun onActivityStart() {
        if (callByNative) {
            val future: CompletableFuture<Int> = scheduleStart()
            // The result is only logged, and this callback does not block the activity.
            future.thenApply(StartResultHandler)
        }
    }

    fun onActivityStop() {
        if (callByNative) {
            scheduleStop()
        }
    }
}
