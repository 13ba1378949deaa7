/*
 * Runs a component's start, stop and release steps in order on one dedicated handler thread, and
 * uses the `active` future to record whether the last start succeeded. scheduleStart posts fnStart
 * and returns a future for its result, which startByNative waits on. scheduleStop posts fnStop
 * only if that future holds true, and always leaves a fresh, pending future behind. The activity
 * lifecycle hooks repeat the start or stop only after a native start has succeeded. close stops
 * the component, posts fnRelease, then quits and joins the thread.
 */
package com.htc.vr.sdk.bridge

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import com.htc.vr.client.Logger
import java.util.concurrent.CompletableFuture

open class HandComponent(
    private val fnStart: (Bundle) -> Boolean,
    private val fnStop: () -> Unit,
    private val fnRelease: () -> Unit,
    private val fnRestartFail: () -> Unit,
) : AutoCloseable {

    private val TAG = "[${javaClass.simpleName}]"

    /**
     * Set only from a native start's result; it gates the activity lifecycle hooks, so a failed or
     * absent native start makes them do nothing.
     */
    private var callByNative = false
    private var bundle: Bundle? = null
    /**
     * Created and started lazily on the first use of mHandler.
     */
    private val mThread: HandlerThread by lazy {
        HandlerThread("${javaClass.simpleName}Thread").also { it.start() }
    }
    private val mHandler: Handler by lazy { Handler(mThread.looper) }

    var active: CompletableFuture<Boolean> = CompletableFuture()

    fun startByNative(b: Bundle): Boolean {
        bundle = b
        // get() blocks the native caller until the future returned by scheduleStart completes.
        callByNative = scheduleStart(bundle!!).get()
        return callByNative
    }
    fun stopByNative() {
        if (callByNative) {
            scheduleStop()
            callByNative = false
        }
    }

    override fun close() {
        Logger.d("$TAG close")
        scheduleStop()

        mHandler.post {
            try {
                fnRelease()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // quitSafely still runs the stop and release already posted, and join waits for them, so
        // fnRelease has run before close returns.
        mThread.quitSafely()
        mThread.join()

        Logger.d("$TAG close -")
    }

    private fun scheduleStart(b: Bundle): CompletableFuture<Boolean> {
        Logger.d("$TAG scheduleStart +")

        mHandler.post {
            // If the last start failed, the start is skipped and the caller sees false. If it
            // succeeded, a new future receives this start's result.
            if (active.isDone) {
                if (!active.get()) {
                    return@post
                }
                active = CompletableFuture()
            }

            Logger.d("$TAG scheduleStart complete +")

            try {
                active.complete(fnStart(b))
            }
            catch (ex: Exception) {
                // A throwing fnStart counts as a failed start, so waiters get false instead of
                // blocking forever.
                active.complete(false)
                ex.printStackTrace()
            }

            Logger.d("$TAG scheduleStart complete - ")
        }

        Logger.d("$TAG scheduleStart -")
        return active
    }

    /**
     * A pending future means no start has finished, so there is nothing to stop. A false result
     * only resets the future. A true result resets it and queues fnStop behind any queued start.
     */
    @Synchronized
    private fun scheduleStop() {
        Logger.d("$TAG active isDone=${active.isDone}")

        if (!active.isDone) {
            return
        }

        Logger.d("$TAG scheduleStop")

        if (!active.get()) {
            active = CompletableFuture()
            return
        }

        Logger.d("$TAG scheduleStop")

        active = CompletableFuture()
        mHandler.post {
            try {
                fnStop()
            }
            catch (ex: Exception) {
                Logger.e(TAG, ex)
                ex.printStackTrace()
            }
        }

        Logger.d("$TAG scheduleStop -")
    }

    fun onActivityStart() {
        if (callByNative) {
            // The restart reuses the bundle saved by startByNative. The callback runs when the
            // posted start completes the future.
            scheduleStart(bundle!!).thenApply { ok ->
                Logger.d("$TAG scheduleStart theApply")
                if (!ok) {
                    Logger.e("$TAG restart fail when activity onStart.")
                    fnRestartFail()
                }
                Logger.d("$TAG scheduleStart thenApply -")
            }
        }
    }

    fun onActivityStop() {
        if (callByNative) {
            scheduleStop()
        }
    }
}
