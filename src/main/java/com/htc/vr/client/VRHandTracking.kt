/*
 * Wraps a hand-tracker service binder as a client: construction links to service death and fetches
 * two state links, component state and manager info, each followed by coroutines on the main
 * dispatcher. start() asks the service to start, maps its shared memory read-only as a lock-free
 * ring buffer, and opens an event link. After that, getTracking() decodes the newest frame into a
 * HandTracking, while getBuffer() copies its raw bytes. The `stopped` future is shared by the
 * reads, stop() and binderDied(); reads and stop() require a successful start() first. close()
 * ends everything and releases the service once.
 */
package com.htc.vr.client

import android.content.res.AssetFileDescriptor
import android.os.Binder
import android.os.IBinder
import android.os.RemoteException

import com.htc.vr.Quaternion
import com.htc.vr.Vector3
import com.htc.vr.core.EventLink
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.Logger
import com.htc.vr.core.StateLink
import com.htc.vr.core.VRClientProfile
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.ext.HandExt
import com.htc.vr.fbs.RawHand
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.fbs.RawJoint
import com.htc.vr.fbs.RawPinch
import com.htc.vr.fbs.convertTo
import com.htc.vr.hand.FingerType
import com.htc.vr.hand.Hand
import com.htc.vr.hand.HandPinchState
import com.htc.vr.hand.HandSkeleton
import com.htc.vr.hand.HandTracking
import com.htc.vr.hand.JointName
import com.htc.vr.hand.JointPose
import com.htc.vr.hand.tracker.Configuration
import com.htc.vr.hand.tracker.ModelInfo

import java.nio.ByteBuffer

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * mReleaseService is invoked only from close(), and the mClosed flag keeps it to a single call.
 */
class VRHandTracking(private val mService : IVRHandTrackerManager,
                     private val mReleaseService : () -> Unit) :
    AutoCloseable, IBinder.DeathRecipient
{
    // Each property is delegated to the StateLink passed in; the nullable types let isActive() and
    // configuration() fall back when no value is present.
    internal class ComponentData(st: StateLink)
    {
        var activeRight : Boolean?      by st
        var activeLeft  : Boolean?      by st
        var configuration   : Configuration?    by st
    }
    internal class ManagerData(st:StateLink)
    {
        var modelName   :String? by st
    }
    // Stays null when the service returns no state link; isActive() then gives false and
    // configuration() gives null.
    internal var mData       :ComponentData? = null
    // Null when getInfoFromMgr() returns nothing, which makes getModelInfo() return null.
    internal var mDataMgr    :ManagerData?   = null

    interface AvailableListener
    {
        fun onAvailable(which : Hand)
        fun onUnavailable(which : Hand)
        fun onAbnormal()
        fun onModelChanged()
    }
    internal var mAvailableListener : AvailableListener? = null

    private val TAG : String
    // Sent as a Bundle with each registration call: getStateLink, getInfoFromMgr and start.
    private val mConfig = VRClientProfile(3099046, "3.99.46", HandExt.Tracker.VERSION)
    // One Binder identifies this client in every service call, from start() to stop() and
    // loadModel().
    private val mClient = Binder()

    // The reader and snapshot exist only between a successful start() and cleanup().
    private var mReader : LockFreeRingBuffer.Reader? = null
    private var mSnapshot : ByteBuffer? = null
    private var mSharedMemory : SharedMemory? = null
    private var mEventLink : EventLink? = null
    internal var mStateLink : StateLink? = null
    private var mStateLinkFromMgr : StateLink? = null
    // mStarted backs the check() calls in start(), stop() and the reads; mClosed makes close() run
    // its body once.
    private var mStarted = false
    private var mClosed = false

    // Cancelled in close(), which ends the state collectors; the event jobs in mJobs are cancelled
    // earlier, in cleanup().
    internal val mScope = CoroutineScope(Dispatchers.Main)
    private val mJobs = mutableListOf<Job>()

    private var stopped = CompletableFuture<Unit>()
    // Completed only in binderDied(), so callers can wait on service death.
    val died = CompletableFuture<Unit>()

    // One table accessor is rebound to each frame by getRootAsRawHandTracking(), and only inside
    // the synchronized getTracking().
    private val mRawTracking = RawHandTracking()

    init
    {
        TAG = "[" + javaClass.simpleName + "]"
        // If the service is already dead, linkToDeath throws RemoteException out of the
        // constructor.
        mService.asBinder().linkToDeath(this,0)
        // The future starts out completed and stays so until start() replaces it; stop()
        // and binderDied() complete it, and it is the signal handed to every tryReadLastUntil call.
        stopped.complete(Unit)
        // Either link may come back null; start() retries the component state link but not the
        // manager link.
        mStateLink = acquireStateLink()
        mStateLinkFromMgr = acquireStateLinkFromMgr()
    }

    private fun acquireStateLinkFromMgr() : StateLink?
    {
        Logger.d("$TAG get getInfoFromMgr")
        val remoteStateLink = mService.getInfoFromMgr(mClient, mConfig.toBundle())
        val stateLinkFromMgr = remoteStateLink?.let { StateLink().link(it) }
        if(stateLinkFromMgr != null)
        {
            mDataMgr = ManagerData(stateLinkFromMgr)
            mScope.launch { ManagerStateLinkJob(this@VRHandTracking)() }
        }
        else
            Logger.d("$TAG get getInfoFromMgr failed.")
        return stateLinkFromMgr
    }

    // Internal and repeatable, so start() can call it again when the constructor got no link.
    internal fun acquireStateLink() : StateLink?
    {
        val remoteStateLink = mService.getStateLink(mClient, mConfig.toBundle())
        val stateLink = remoteStateLink?.let { StateLink().link(it) }
        if (stateLink != null) {
            val data = ComponentData(stateLink)
            Logger.d("$TAG activeRight = ${data.activeRight}, activeLeft = ${data.activeLeft}")
            Logger.d("$TAG configuration type = ${data.configuration?.supportedJoint?.javaClass}")
            Logger.d("$TAG configuration = ${data.configuration}")
            // Logging only; nothing here changes state.
            data.configuration?.supportedJoint?.forEach {
                Logger.d("${it.key} ${it.value} = {")
                it.value.supportedFiled.forEach {
                    Logger.d("\t$it")
                }
                Logger.d("}")
            }
            mData = data
            // mData reads the state link itself; these collectors forward active-hand changes to
            // the listener. Configuration changes are not forwarded.
            mScope.launch { RightStateCollection(this@VRHandTracking).start() }
            mScope.launch { LeftStateJob(this@VRHandTracking)() }
        }
        else
            Logger.d("get stateLink failed.")
        return stateLink
    }

    fun getModelInfo() : ModelInfo? { return loadModelInfo() }

    internal fun handleEvent(event : EventLink.Event)
    {
        StartEventAbnormalHandler(event, this)()
    }

    // Synchronized with start() and the reads, so service death cannot interleave with them. The
    // stop signal is completed before the lock as well, so a read waiting for a first frame ends.
    override fun binderDied()
    {
        stopped.complete(Unit)
        synchronized(this) {
            Logger.i("detect death of service: $TAG $mService")
            mService.asBinder().unlinkToDeath(this,0)
            died.complete(Unit)
            close()
        }
    }

    fun configuration() : Configuration?
    {
        return mData?.configuration
    }

    @Synchronized
    fun start() : Boolean
    {
        Logger.d("$TAG start($this) +")
        // A second start() without stop() throws IllegalStateException.
        check(!mStarted)
        try
        {
            val started = mService.start(mClient, mConfig.toBundle())
            // When the service declines, nothing is mapped, mStarted stays false and false is
            // returned.
            if(started)
            {
                if(mStateLink == null)
                    mStateLink = acquireStateLink()

                val memory = mService.getSharedMemory(mClient)
                mSharedMemory = SharedMemory.from(memory)
                // The read-only mapping is parsed as a shared buffer, and its section 0 as the
                // ring buffer.
                val reader = mSharedMemory?.run { SharedBuffer.parse(this.mapReadOnly()) }
                    ?.run{ LockFreeRingBuffer.parse(this.section(0)) }

                mReader = reader!!.Reader()
                // Direct buffer sized to one ring element, so each copy in getBuffer() fits.
                mSnapshot = ByteBuffer.allocateDirect(reader.elementSize)

                val remoteEventLink = mService.getEventLink(mClient)
                mEventLink = remoteEventLink?.let { EventLink().link(it) }
                mEventLink?.let {
                    // Kept in mJobs so that cleanup() cancels the event collector.
                    mJobs.add(mScope.launch() { collectEvents(it) })
                }
                mStarted = true
                // A fresh uncompleted future marks this run; only stop() or binderDied() completes
                // it.
                stopped = CompletableFuture<Unit>()
            }
            Logger.d("$TAG start() -")
            return mStarted
        }
        catch(ex : RemoteException)
        {
            // A remote failure closes the whole instance, releasing the service, and start()
            // returns false.
            close()
            ex.printStackTrace()
            Logger.w("$TAG start fail.")
        }
        return false
    }

    fun stop()
    {
        Logger.d("$TAG stop() +")
        // mStarted is cleared first, so later reads fail their check().
        check(mStarted)
        mStarted = false
        try
        {
            // The signal is completed before cleanup() drops the reader and shared memory, and
            // before the service is told to stop. cleanup() takes the lock of getTracking() and
            // getBuffer(), so it waits for a read that is under way.
            stopped.complete(Unit)
            synchronized(this) { cleanup() }
            mService.stop(mClient)
        }
        catch(ex : RemoteException)
        {
            close()
            Logger.d("RIAAAAAAA mSnapshot = ${mSnapshot?.hashCode() ?: 0}")
            ex.printStackTrace()
        }
        catch(ex: Exception)
        {
            // Any other failure during cleanup or the stop call also closes the instance.
            close()
            ex.printStackTrace()
        }
        Logger.d("$TAG stop() -")
    }

    @Synchronized
    fun getTracking(data : HandTracking) : Boolean
    {
        check(mStarted)
        return mReader?.run {
            try {
                // The lambda rebinds mRawTracking to the element; only when a frame was read is it
                // converted into the caller's object.
                if (tryReadLastUntil(stopped) {
                        RawHandTracking.getRootAsRawHandTracking(it, mRawTracking)
                    }) {
                    mRawTracking.convertTo(data)
                    true
                }
                else
                    false
            } catch (ex: Exception) {
                ex.printStackTrace()
                false
            }
        }?: false
    }

    @Synchronized
    fun getBuffer() : ByteBuffer?
    {
        check(mStarted)
        // Each call returns the same mSnapshot, which the next call overwrites, so a caller must
        // copy the bytes before reading again.
        return mReader?.run {
            if(tryReadLastUntil(stopped) {
                    mSnapshot?.run {
                        // clear() resets position and limit, so each copy starts at index 0; flip()
                        // then leaves the copied element between position 0 and the limit.
                        this.clear()
                        this.put(it)
                        this.flip()
                    }
                })
                mSnapshot
            else
                null
        }
    }

    // False when there is no state link or the service gives no value for that hand.
    fun isActive(type: Hand): Boolean
    {
        return when(type)
        {
            Hand.RIGHT  -> mData?.activeRight ?: false
            Hand.LEFT   -> mData?.activeLeft ?: false
        }
    }

    fun setAvailableListener(listener: AvailableListener)
    {
        // Only logs when activeRight is absent; the listener is stored anyway and replaces any
        // earlier one.
        if(mData?.activeRight == null) Logger.e("$TAG wave server is not support AvailableListener")
        mAvailableListener = listener
    }

    override fun close()
    {
        Logger.d("$TAG close")
        // binderDied() or a failed start() or stop() may have closed it already; the service is
        // released once.
        if (mClosed) return
        mClosed = true
        // Cleanup runs before the scope is cancelled and the service released; close() itself
        // takes no lock, but binderDied() calls it while holding one.
        cleanup()
        mScope.cancel()
        mService.asBinder().unlinkToDeath(this,0)
        mReleaseService()
        mStateLink?.close()
        mStateLink = null
        mStateLinkFromMgr?.close()
        mStateLinkFromMgr = null
    }

    // The event jobs and event link go first, then the reader and snapshot, and last the shared
    // memory, so no reader is left over closed memory.
    private fun cleanup()
    {
        Logger.d("$TAG cleanup")
        mJobs.forEach { it.cancel() }
        mJobs.clear()

        mEventLink?.close()
        mEventLink = null

        mSnapshot = null
        mReader = null
        mSharedMemory?.close()
        mSharedMemory = null
    }

    // Fills the caller's object or a new one, and a single RawHand accessor is reused for both
    // hands. For example, a frame with only a right hand updates result.right in place and sets
    // result.left to null.
    private fun RawHandTracking.convertTo(data : HandTracking?) : HandTracking
    {
        val result = data ?: HandTracking()
        val node = RawHand()
        result.right = this.right(node)?.run { this.convertTo(result.right) }
        result.left = this.left(node)?.run { this.convertTo(result.left) }
        result.timestamp = this.timestamp()
        return result
    }

    private fun RawPinch.convert() : HandPinchState
    {
        val strength = this.strength()
        val pos = this.origin().convertTo(Vector3.identity)
        val dir = this.direction().convertTo(Vector3.identity)
        // An unrecognised finger value falls back to FingerType.Index.
        val type = FingerType.getByValue(this.finger()) ?: FingerType.Index
        return HandPinchState(strength, pos, dir, type)
    }

    private fun RawJoint.convert() : Pair<JointName, JointPose>
    {
        // An unknown joint value makes the !! throw, which getTracking() turns into false.
        val name = JointName.getByValue(this.name())!!
        val position = this.position().convertTo(Vector3.identity)
        val orientation = this.orientation().convertTo(Quaternion.identity)
        val pose = JointPose(position, orientation)
        return Pair(name, pose)
    }

    // Reuses the given skeleton or creates one; a single RawJoint accessor is reused for every
    // index.
    private fun RawHand.convertTo(hand : HandSkeleton?) = (hand?:HandSkeleton()).also{
        val j = RawJoint()
        Logger.d("jointsLength=${this.jointsLength()}")
        // A reused skeleton holds only this frame's joints. With zero joints the range is empty
        // and no joint is read.
        it.joint.clear()
        // With jointsLength() of 26, indices 0 through 25 are read.
        for(i in 0..this.jointsLength()-1){
            Logger.d("index=$i")
            it.joint += this.joints(j, i).convert()
        }
        it.confidence = this.confidence()
        // The pinch state becomes null when the frame carries no pinch.
        it.pose = this.pinch()?.run { this.convert() }
    }

    // The model descriptor stays null when the service call fails.
    private fun loadModelInfo() : ModelInfo?
    {
        // Null unless the manager supplied a model name; with a name but a failed load, ModelInfo
        // gets a null descriptor.
        return mDataMgr?.modelName?.let {
            var descriptor : AssetFileDescriptor? = null
            try
            {
                descriptor = mService.loadModel(mClient)
            }
            catch(ex : RemoteException)
            {
                ex.printStackTrace()
            }
            ModelInfo(descriptor, it)
        }
    }
}
