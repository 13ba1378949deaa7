/*
 * Wraps a connection to a remote hand-gesture service. The constructor registers for binder death
 * and obtains a state link whose values are read through Data. Coroutines on the main dispatcher
 * turn changes in the two active flags into availability callbacks, and turn gesture-state changes
 * into a filtered GestureState. start() sends the demanded gesture types and subscribes to the
 * event link so that an abnormal event resets availability. stop() tears the links down, close()
 * releases everything at most once, and binderDied() completes died before closing.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.core.EventLink
import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.Logger
import com.htc.vr.core.StateLink
import com.htc.vr.core.VRClientProfile
import com.htc.vr.core.stateFlow
import com.htc.vr.ext.HandExt
import com.htc.vr.hand.GestureState
import com.htc.vr.hand.GestureType
import com.htc.vr.hand.Hand
import com.htc.vr.hand.gesture.Configuration
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect

public class VRHandGesture  @Throws(RemoteException::class)  internal constructor(private val mService: IVRHandGestureManager, private val mReleaseService: () -> Unit) : AutoCloseable, IBinder.DeathRecipient  {
    internal val TAG = "[${this::class.java.simpleName}]"
    /**
     * Sent as a bundle with getStateLink and start; start() first stores the profile bundle in its
     * extra field.
     */
    private val mConfig = VRClientProfile(3099046, "3.99.46", HandExt.Gesture.VERSION)

    internal val mProfile = HandExt.Gesture.Profile()
    /**
     * Token passed to every service call to identify this client.
     */
    private val mClient = Binder()

    /**
     * One mutable instance is reused, so every onChange callback receives the same object with
     * overwritten fields.
     */
    private val mState: GestureState = GestureState()

    internal var mData: Data? = null
    val state: GestureState
        get() = mState

    fun configuration(): Configuration? = mData?.configuration

    private var mStarted = false
    private var mClosed = false
    private var mChangeListener: OnChangeListener? = null
    private var mAvailableListener: AvailableListener? = null
    private var mEventLink: EventLink? = null
    private val mScope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds only the event-link collectors that cleanup() cancels; the state collectors end only
     * when mScope is cancelled in close().
     */
    private val mJobs = ArrayList<Job>()

    internal var mStateLink: StateLink? = null

    /**
     * Completed with Unit when the service dies, so callers can wait on or chain from the death.
     */
    val died = CompletableFuture<Unit>()

    init {
        // If the service binder is already dead, linkToDeath throws RemoteException, which the
        // constructor declares.
        mService.asBinder().linkToDeath(this, 0)
        mStateLink = acquireStateLink()
    }


    internal fun acquireStateLink() : StateLink? {
        Logger.i(" $TAG acquireStateLink $this")

        // A null link from the service skips the whole setup block, logs the failure and returns
        // null, leaving mData unchanged.
        val link = mService.getStateLink(mClient, mConfig.toBundle())
            ?.let { StateLink().link(it) }
        link?.also { l ->
            Data(l)
                .also { d ->
                    Logger.d("configuration = ${d.configuration}")
                    mData = d
                    // Null flag values are skipped, so a service that never publishes them
                    // produces no availability callbacks; true maps to onAvailable and false to
                    // onUnavailable.
                    mScope.launch { mData!!::activeRight.stateFlow().collect { v -> v?.let { withContext(mScope.coroutineContext) { if (it) mAvailableListener?.onAvailable(Hand.RIGHT) else mAvailableListener?.onUnavailable(Hand.RIGHT)} }}}
                    mScope.launch { mData!!::activeLeft.stateFlow().collect { v -> v?.let { withContext(mScope.coroutineContext) { if (it) mAvailableListener?.onAvailable(Hand.LEFT) else mAvailableListener?.onUnavailable(Hand.LEFT)} }}}
                    mScope.launch {
                        mData!!::state.stateFlow().collect { s ->
                            Logger.d("$TAG onChange(state=${s})")
                            Logger.d("$TAG onChange(demand=${mProfile.demand}, count = ${mProfile.demand.size})")
                            mState.timestamp = s.timestamp
                            // A type missing from the demand set given to start() is reported as
                            // GestureType.UNKNOWN, so listeners see only requested gestures.
                            mState.right = if(mProfile.demand.contains(s.right)) s.right else GestureType.UNKNOWN
                            mState.left = if(mProfile.demand.contains(s.left)) s.left else GestureType.UNKNOWN
                            Logger.d("$TAG current $mState")
                            // mState is updated even while stopped, so the state getter stays
                            // current, but listeners are only notified between start() and stop().
                            if(mStarted) {
                                mChangeListener?.onChange(mState)
                            }
                        }
                    }
                }
        } ?: Logger.d("get stateLink failed.")
        return link
    }


    @Synchronized
    override fun binderDied() {
        Logger.i("detect death of service: $TAG $mService")
        mService.asBinder().unlinkToDeath(this, 0)
        died.complete(Unit)
        close()
    }

    @Synchronized
    fun start(vararg demand: GestureType): Boolean {
        // Throws IllegalStateException on a second start(); stop() must come in between.
        check(!mStarted)
        // toHashSet drops duplicate arguments, so the logged count is the number of distinct
        // types.
        mProfile.demand = demand.toHashSet()

        Logger.d("$TAG start(demand=${mProfile.demand}), count = ${mProfile.demand.size}")
        try {
            mConfig.extra = mProfile.toBundle()
            // When the service refuses, start() returns false without touching the links or
            // mStarted.
            if(mService.start(mClient, mConfig.toBundle())) {
                // This covers a state link that init could not acquire or that stop() closed.
                if (mStateLink == null) {
                    mStateLink = acquireStateLink()
                }
                // Without an event link start still succeeds, but abnormal events are never
                // delivered.
                mService.getEventLink(mClient)?.let { l ->
                    mEventLink = EventLink().link(l)
                    mEventLink!!.let {
                        mJobs.add(mScope.launch {
                            it.eventFlow().collect { event ->
                                withContext(mScope.coroutineContext) {
                                    when (event.code) {
                                        // code 1: the service reports an abnormal state, reset availability and re-acquire the state link
                                        HandExt.EVENT_ABNORMAL -> {
                                            Logger.d("[VRHandGesture] onAbnormal(${mData?.activeRight}, ${mData?.activeLeft})")
                                            if (mData?.activeRight == true)
                                                mData?.activeRight = false
                                            if (mData?.activeLeft == true)
                                                mData?.activeLeft = false
                                            // Queued as its own coroutine instead of being called
                                            // inline, so the listener runs after this handler has
                                            // replaced the state link.
                                            mScope.launch {mAvailableListener?.onAbnormal()}
                                            mStateLink?.close()
                                            mStateLink = null
                                            mData = null
                                            mStateLink = acquireStateLink()
                                        }
                                        else -> Logger.w("Unknown event is ${event.code}")
                                    }
                                }
                            }
                        })
                    }
                }
                mStarted = true
                return true
            }
        } catch (e: RemoteException) {
            close()
            e.printStackTrace()
            Logger.w("$TAG start fail.")
        }
        return false
    }

    @Synchronized
    fun stop() {
        Logger.d("$TAG stop() +")
        // Calling stop() before start() throws IllegalStateException.
        check(mStarted)
        try {
            // The local links are closed before the remote stop, so they are released even if that
            // call throws.
            cleanup()
            mService.stop(mClient)
        } catch (e: RemoteException) {
            close()
            e.printStackTrace()
        } catch (e: Exception) {
            close()
            e.printStackTrace()
        } finally {
            // Runs even when close() has run, so a later start() passes its check.
            mStarted = false
            Logger.d("$TAG stop() -")
        }
    }

    fun isActive(which: Hand): Boolean {
        return when (which) {
            // Yields false when there is no state link or the service has not published the flag.
            Hand.RIGHT -> mData?.activeRight ?: false
            Hand.LEFT -> mData?.activeLeft ?: false
        }
    }

    fun setAvailableListener(listener: AvailableListener) {
        // The listener is stored either way; the error only signals that availability callbacks
        // may never arrive.
        if (mData?.activeRight == null) {
            Logger.e("$TAG wave server is not support AvailableListener")
        }
        mAvailableListener = listener
    }

    fun setOnChangeListener(listener: OnChangeListener) {
        mChangeListener = listener
    }

    override fun close() {
        Logger.d("$TAG close")
        // binderDied() or a failed start() or stop() may have closed it already; the service is
        // released once.
        if (mClosed) return
        mClosed = true
        cleanup()
        // After cancellation, mScope runs no coroutines, including any that a later start()
        // launches.
        mScope.cancel()
        mService.asBinder().unlinkToDeath(this, 0)
        mReleaseService()
        mStateLink?.close()
        mStateLink = null
    }

    private fun cleanup() {
        mJobs.forEach { it.cancel() }
        mJobs.clear()
        // After cleanup, isActive returns false and configuration() returns null until start()
        // acquires a state link again.
        mData = null
        mStateLink?.close()
        mStateLink = null
        mEventLink?.close()
        mEventLink = null
    }

    interface AvailableListener {
        fun onAvailable(which: Hand)
        fun onUnavailable(which: Hand)
        fun onAbnormal()
    }

    interface OnChangeListener {
        fun onChange(state: GestureState)
    }

    /**
     * Each property delegates to the StateLink, so reads and writes go through the link rather
     * than local fields.
     */
    internal class Data(st: StateLink) {
        var activeRight: Boolean? by st
        var activeLeft: Boolean? by st
        var state: GestureState by st
        var configuration: Configuration by st
    }
}
