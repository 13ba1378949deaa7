/*
 * Wraps the client's electronic hand service. Construction acquires the ElectronicHand
 * asynchronously into a future, and every query either waits on that future or first checks that
 * it is done. Service start and stop calls run in order on one lazily created worker
 * HandlerThread. The active future records the outcome of the latest start, so repeated starts
 * reuse it and stops act only after a successful one. Activity lifecycle hooks stop and restart
 * the service once start() has succeeded, compare hand connection state across background periods,
 * and gate the listener's connection events.
 */
package com.htc.vr.sdk

import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.client.ElectronicHand
import com.htc.vr.client.Logger
import com.htc.vr.client.VRClient
import com.htc.vr.hand.Hand
import com.htc.vr.hand.HandModelType
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.function.Consumer

class ElectronicHandModule(val vrClient: VRClient?) : AutoCloseable {
    /**
     * Set only when start() gets a true result and cleared by stop(). onActivityStart and
     * onActivityStop restart or stop the service only while it is set.
     */
    private var callByNative = false
    /**
     * Connection states captured by onActivityStop, so that onActivityStart reports only the hands
     * whose state changed while in background.
     */
    private var mLeftHandLastState = false
    private var mRightHandLastState = false
    /**
     * Set by setStateListener while acquisition is pending, and consumed once by the acquisition
     * callback in init.
     */
    private var mSetListenerLater = false
    /**
     * Completed once by the acquisition chain in init, possibly with null. Methods calling get()
     * block until then, while isDone checks let isDeviceConnected, setStateListener and
     * onNativeReady avoid waiting.
     */
    private var mElectronicHand: CompletableFuture<ElectronicHand> =
        CompletableFuture<ElectronicHand>()
    /**
     * Starts true, so an onActivityStart before any onActivityStop skips the connection
     * comparison.
     */
    private var mActivityStarted = true

    /**
     * Listener installed by init. It forwards connection changes only while mActivityStarted is
     * true; changes missed in background are caught later by onActivityStart's comparison.
     */
    var mHandListener: ElectronicHand.StateListener = object : ElectronicHand.StateListener {
        override fun onHandConnectionStateChanged(hand: Hand, connected: Boolean) {
            Logger.d("[ElectronicHandModule] onHandConnectionStateChanged Hand: $hand, connected: $connected")
            if (mActivityStarted) {
                pushConnectionEvent(hand, connected)
            } else {
                Logger.d("[ElectronicHandModule] onHandConnectionStateChanged APP is in background, skip")
            }
        }

        override fun onComponentAbnormal() {
            Logger.d("[ElectronicHandModule] onComponentAbnormal")
            if (mActivityStarted) {
                // An abnormal component is reported as both hands disconnected.
                pushConnectionEvent(Hand.RIGHT, false)
                pushConnectionEvent(Hand.LEFT, false)
            }

        }

        override fun onComponentRecovery() {
            Logger.d("[ElectronicHandModule] onComponentRecovery")
            if (mActivityStarted) {
                // After recovery only connected hands are re-reported; disconnected ones get no
                // event.
                checkHandConnectionEvent()
            } else {
                Logger.d("[ElectronicHandModule] onComponentRecovery APP is in background, skip")
            }
        }

        override fun onHandModelChanged() {
            Logger.d("[ElectronicHandModule] onHandModelChanged")
        }

    }

    private var mHandStateListener: ElectronicHand.StateListener? = null

    init {
        Logger.d("[ElectronicHandModule] init")
        val binder = vrClient?.binder
        // The death recipient only logs; the acquired hand and the futures stay as they are.
        binder?.linkToDeath(object : IBinder.DeathRecipient {
            override fun binderDied() {
                Logger.w("[ElectronicHandModule] VRClient is death.")
            }
        }, 0)
        // mElectronicHand is still incomplete at this point, so this call only stores the listener
        // and sets mSetListenerLater. The acquisition callback below then applies it.
        setStateListener(mHandListener)

        val manager = vrClient?.electronicHandManager
        (manager?.acquireFirstAsync() ?: CompletableFuture.completedFuture(null))
            .exceptionally { null }
            .thenAccept(Consumer { electronicHand ->
                Logger.d("[ElectronicHandModule] acquire electronic hand manager thenAccept $electronicHand")
                // Completed even with null so blocking get() callers wake up; they then see null
                // and bail out. A null vrClient or manager, or a failed acquisition, completes it
                // with null too.
                mElectronicHand.complete(electronicHand)
                electronicHand ?: return@Consumer
                // Set by setStateListener when it ran before the hand was available; applies the
                // listener passed last, read under setStateListener's lock so one set meanwhile
                // is not overwritten.
                if (mSetListenerLater) {
                    Logger.d("[ElectronicHandModule] Need to setStateListener again")
                    synchronized(this) { setStateListener(mHandStateListener) }
                    mSetListenerLater = false
                }
            })
    }

    private fun pushConnectionEvent(hand: Hand, connected: Boolean) {
        Logger.d("[ElectronicHandModule] IGNORE pushConnectionEvent Hand: $hand, connected: $connected")
    }

    /**
     * quitSafely still delivers the stop message scheduleStop just posted, and join waits for it,
     * so the service stop finishes before close returns.
     */
    @Throws(InterruptedException::class)
    override fun close() {
        scheduleStop()

        mThread.quitSafely()
        mThread.join()
    }

    /**
     * Blocks until acquisition finishes; yields null when the client, the manager or the
     * acquisition gave nothing.
     */
    val electronicHand: ElectronicHand?
        @Throws(InterruptedException::class, ExecutionException::class)
        get() = mElectronicHand.get()

    @Throws(InterruptedException::class, ExecutionException::class)
    fun start(): Boolean {
        Logger.i("[ElectronicHandModule] start")
        val hand: ElectronicHand? = mElectronicHand.get()
        if (hand == null) {
            Logger.e("[ElectronicHandModule] start, ElectronicHand is null")
            return false
        }
        Logger.d("[ElectronicHandModule] start +")
        // Blocks first until acquisition, then until the worker thread completes active. active is
        // only completed with Booleans, so res is never null.
        val res = scheduleStart().get()
        if (res!!) {
            callByNative = true
        }
        Logger.d("[ElectronicHandModule] start - return = $res")
        return res
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun stop() {
        Logger.i("[ElectronicHandModule] stop")
        val hand: ElectronicHand? = mElectronicHand.get()
        if (hand == null) {
            Logger.e("[ElectronicHandModule] stop, ElectronicHand is null")
            return
        }
        // Without a successful start there is nothing to stop, so the service is left untouched.
        if (!callByNative) {
            return
        }
        scheduleStop()
        callByNative = false
    }

    /**
     * Always records the listener. get() here cannot block, because it only runs once the future
     * is done.
     */
    @Synchronized
    fun setStateListener(listener: ElectronicHand.StateListener?) {
        mHandStateListener = listener
        if (mElectronicHand.isDone) {
            val hand: ElectronicHand? = mElectronicHand.get()
            if (hand == null) {
                Logger.w("[ElectronicHandModule] setStateListener, ElectronicHand is null")
                return
            }
            hand.setStateListener(listener)
        } else {
            Logger.i("[ElectronicHandModule] setStateListener, the binder of electronic hand is not ready.")
            mSetListenerLater = true
        }
    }

    @Throws(Throwable::class)
    fun getRawHandTrackingData(modelType: Int): ByteBuffer? {
        val hand: ElectronicHand? = mElectronicHand.get()
        // Only IllegalStateException is caught. Null is also returned when acquisition produced
        // null.
        try {
            if (hand != null) {
                // A value HandModelType.getByValue does not map falls back to WithController
                // rather than failing.
                var type = HandModelType.getByValue(modelType)
                if (type == null) {
                    type = HandModelType.WithController
                }
                return hand.getHandDataBuffer(type)
            }
        } catch (ise: IllegalStateException) {
            Logger.e("[ElectronicHandModule] getRawHandTrackingData(), exception: $ise")
            ise.printStackTrace()
        }
        return null
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun getRawHandTrackerInfo(): ByteArray? {
        Logger.i("[ElectronicHandModule] getRawHandTrackerInfo")
        val hand: ElectronicHand? = mElectronicHand.get()
        try {
            if (hand != null) {
                return hand.getRawHandTrackerInfoByteArray()
            }
        } catch (re: RemoteException) {
            Logger.e("[ElectronicHandModule] getRawHandTrackerInfo(), exception: $re")
            re.printStackTrace()
        }
        return null
    }

    /**
     * Never blocks. It returns false while acquisition is pending, when the hand is null, for a
     * value Hand.getByValue does not map, or on RemoteException. The lifecycle methods call it
     * directly for that reason.
     */
    fun isDeviceConnected(hand: Int): Boolean {
        var ret: Boolean
        ret = false
        if (mElectronicHand.isDone) {
            val electronicHand: ElectronicHand? = mElectronicHand.get()
            if (electronicHand == null) {
                return false
            }
            try {
                val checkHand = Hand.getByValue(hand)
                if (checkHand != null) {
                    ret = electronicHand.isDeviceConnected(checkHand)
                }
            } catch (re: RemoteException) {
                Logger.e("[ElectronicHandModule] isDeviceConnected(), exception: $re")
                re.printStackTrace()
                return false
            }
        } else {
            Logger.w("[ElectronicHandModule] isDeviceConnected(), the binder of electronic hand is not ready.")
        }
        return ret
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun doesAttachOnController(): Boolean {
        val hand: ElectronicHand? = mElectronicHand.get()
        try {
            if (hand != null) {
                return hand.doesAttachOnController()
            }
        } catch (re: RemoteException) {
            Logger.e("[ElectronicHandModule] doesAttachOnController(), exception: $re")
            re.printStackTrace()
        }
        return false
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun isComponentNormal(): Boolean {
        val hand: ElectronicHand? = mElectronicHand.get()
        try {
            if (hand != null) {
                return hand.isComponentNormal()
            }
        } catch (re: RemoteException) {
            Logger.e("[ElectronicHandModule] isComponentNormal(), exception: $re")
            re.printStackTrace()
        }
        return false
    }

    /**
     * Result of the latest start attempt. A fresh incomplete future means no start has finished
     * since construction or since the last scheduleStop.
     */
    private var active = CompletableFuture<Boolean>()

    /**
     * Created and started on first access. Every service start and stop runs in posting order on
     * this single thread.
     */
    private val mThread: HandlerThread by lazy {
        val thread = HandlerThread(javaClass.simpleName + "Worker")
        thread.start()
        thread
    }

    private val mHandler: Handler by lazy {
        Handler(mThread.looper)
    }

    /**
     * The runnable reads active when it runs. If active is already complete, it does nothing and
     * the caller gets the earlier result. For example, after start() returned true, a second
     * scheduleStart returns that same true without calling the service's start again.
     */
    private fun scheduleStart(): CompletableFuture<Boolean> {
        Logger.d("[ElectronicHandModule] scheduleStart +")
        mHandler.post({
            if (active.isDone) {
                return@post
            }
            Logger.d("[ElectronicHandModule] scheduleStart complete + ")
            val electronicHand: ElectronicHand? = mElectronicHand.get()
            if (electronicHand != null) {
                try {
                    active.complete(electronicHand.start())
                } catch (re: RemoteException) {
                    Logger.e("[ElectronicHandModule] RemoteException:", re)
                    active.complete(false)
                    re.printStackTrace()
                }
            } else {
                Logger.e("[ElectronicHandModule] Cannot get the binder of ElectronicHand")
                active.complete(false)
            }
            Logger.d("[ElectronicHandModule] scheduleStart complete - ")

        })
        Logger.d("[ElectronicHandModule] scheduleStart -")
        return active
    }

    /**
     * Synchronized so that reading and replacing active happen together. Example: after a true
     * start, this replaces active and posts the service stop. The next scheduleStart then sees an
     * incomplete active and calls start again.
     */
    @Synchronized
    private fun scheduleStop() {
        Logger.d("[ElectronicHandModule] scheduleStop +")
        // Does nothing until a start attempt has completed, so the get() below never blocks.
        if(!active.isDone) return
        if (!active.get()) {
            // A failed start is only reset so the next scheduleStart retries; the service is not
            // stopped.
            active = CompletableFuture()
            return
        }

        active = CompletableFuture()
        mHandler.post({
            Logger.d("[ElectronicHandModule] scheduleStop Handler + ")
            val electronicHand: ElectronicHand? = mElectronicHand.get()
            if (electronicHand != null) {
                try {
                    electronicHand.stop()
                } catch (re: RemoteException) {
                    Logger.e("[ElectronicHandModule] RemoteException:", re)
                    re.printStackTrace()
                }
            } else {
                Logger.e("[ElectronicHandModule] Cannot get the binder of ElectronicHand")
            }
            Logger.d("[ElectronicHandModule] scheduleStop Handler - ")
        })
        Logger.d("[ElectronicHandModule] scheduleStop -")
    }

    fun onActivityStart() {
        if (callByNative) {
            // The restart result arrives asynchronously; a failure is only logged.
            scheduleStart().thenApply { res ->
                Logger.d("[ElectronicHandModule] scheduleStart theApply +")
                if (!res!!) {
                    Logger.e("[ElectronicHandModule] restart fail when activity onStart.")
                }
                Logger.d("[ElectronicHandModule] scheduleStart thenApply -")
            }
        }

        // Example: the right hand was connected at onActivityStop (saved true) and is disconnected
        // now, so one RIGHT false event is pushed. An unchanged left hand gets none.
        if (!mActivityStarted) {
            val currentRight = isDeviceConnected(Hand.RIGHT.value)
            val currentLeft = isDeviceConnected(Hand.LEFT.value)
            if (mRightHandLastState != currentRight) {
                pushConnectionEvent(Hand.RIGHT, currentRight)
            }

            if (mLeftHandLastState != currentLeft) {
                pushConnectionEvent(Hand.LEFT, currentLeft)
            }
        }
        mActivityStarted = true
    }

    fun onActivityStop() {
        // Cleared first so listener callbacks arriving during the stop are dropped.
        mActivityStarted = false

        if (callByNative) {
            scheduleStop()
        }
        // Snapshots taken after the flag is cleared, matching what the next onActivityStart
        // compares against.
        mRightHandLastState = isDeviceConnected(Hand.RIGHT.value)
        mLeftHandLastState = isDeviceConnected(Hand.LEFT.value)
    }

    /**
     * Blocks until acquisition. Only connected hands are reported, each as connected.
     */
    private fun checkHandConnectionEvent() {
        val electronicHand = mElectronicHand.get()
        if (electronicHand != null) {
            if (electronicHand.isDeviceConnected(Hand.RIGHT)) {
                pushConnectionEvent(Hand.RIGHT, true)
            }
            if (electronicHand.isDeviceConnected(Hand.LEFT)) {
                pushConnectionEvent(Hand.LEFT, true)
            }
        }
    }

    fun onNativeReady() {
        Logger.d("[ElectronicHandModule] onNativeReady")

        // If acquisition has not finished yet, nothing is reported and nothing is deferred for
        // later.
        if (mElectronicHand.isDone) {
            val electronicHand: ElectronicHand? = mElectronicHand.get()
            if (electronicHand == null) {
                Logger.e("[ElectronicHandModule] onNativeReady, ElectronicHand is null")
                return
            }
            checkHandConnectionEvent()
        }
    }
}
