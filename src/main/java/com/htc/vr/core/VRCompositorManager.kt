/*
 * Client-side wrapper over the IVRCompositorManager binder: compositors are registered with their
 * info converted to a Bundle, and listeners are subscribed by their inner binder stub. Each call
 * logs a dead remote instead of throwing. Listener turns remote callbacks into VRCompositor
 * handles and delivers them on the main thread.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.util.Log

class VRCompositorManager internal constructor(private val mBinder: IVRCompositorManager) {

    fun registerCompositor(compositor: IVRCompositor, info: VRCompositorInfo) {

        try {
            mBinder.registerCompositor(compositor, info.toBundle())
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    fun unregisterCompositor(compositor: IVRCompositor) {

        try {
            mBinder.unregisterCompositor(compositor)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    fun subscribeListener(listener: Listener) {

        try {
            mBinder.subscribeListener(listener.binder)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    fun unsubscribeListener(listener: Listener) {

        try {
            mBinder.unsubscribeListener(listener.binder)
        } catch (ex: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", ex)
        }
    }

    abstract class Listener {

        /**
         * Callbacks arrive on a binder thread; non-privileged ones are dropped, and the rest are
         * posted to the main looper so mCompositor is only touched there and subclass callbacks
         * run on the main thread.
         */
        internal val binder: IVRCompositorListener.Stub = object : IVRCompositorListener.Stub() {
            override fun onCompositorAvailable(binder: IVRCompositor, info: Bundle, isPrivileged: Boolean) {
                if (isPrivileged) {
                    mHandler.post {
                        mCompositor = VRCompositor(binder, VRCompositorInfo.from(info))
                        this@Listener.onCompositorAvailable(mCompositor!!)
                    }
                }
            }

            override fun onCompositorUnavailable(binder: IVRCompositor, isPrivileged: Boolean) {
                if (isPrivileged) {
                    mHandler.post {
                        // Hands back the handle built in onCompositorAvailable, so an unavailable
                        // callback expects an earlier available one; a second available replaces
                        // the stored handle.
                        this@Listener.onCompositorUnavailable(mCompositor!!)
                        mCompositor = null
                    }
                }
            }
        }

        private val mHandler = Handler(Looper.getMainLooper())
        private var mCompositor: VRCompositor? = null

        abstract fun onCompositorAvailable(compositor: VRCompositor)

        abstract fun onCompositorUnavailable(compositor: VRCompositor)
    }
}
