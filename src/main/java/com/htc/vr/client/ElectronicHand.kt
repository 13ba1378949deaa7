/*
 * ElectronicHand is a client for an IElectronicHandManager binder service. It turns the service's
 * hand and manager state links into atomic flags and StateListener callbacks, using coroutines on
 * the main dispatcher. start() asks the service to start with a Binder token. It then obtains the
 * hand tracker info and maps one shared-memory ring buffer for each model type set in that info's
 * bitmask. The synchronized getters read the latest element from those buffers. stop() and close()
 * complete the stopped future and unmap everything. Reads and stop() require a successful start()
 * first, start() must not be repeated before stop(), and close() also cancels the collectors and
 * runs the release callback.
 */
package com.htc.vr.client

import android.content.res.AssetFileDescriptor
import android.os.Binder
import android.os.RemoteException
import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.core.EventLink
import com.htc.vr.core.IElectronicHandManager
import com.htc.vr.core.Logger
import com.htc.vr.core.StateLink
import com.htc.vr.core.VRClientProfile
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.core.stateFlow
import com.htc.vr.fbs.RawHandTrackerInfo
import com.htc.vr.fbs.RawHandTrackingData
import com.htc.vr.fbs.convertTo
import com.htc.vr.hand.Hand
import com.htc.vr.hand.HandModelType
import com.htc.vr.hand.HandTrackerInfo
import com.htc.vr.hand.HandTrackingData
import com.htc.vr.hand.tracker.ModelInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class ElectronicHand(private val mService: IElectronicHandManager?,
                     private val mReleaseService: () -> Unit) : AutoCloseable {

    /**
     * Turned into a bundle and passed with every start call to the service.
     */
    private val config = VRClientProfile(3099046, "3.99.46")
    /**
     * Completed during init, replaced by a fresh incomplete future after a successful start, and
     * completed again by stop and close. Every ring-buffer read is handed this future, so it is
     * incomplete only between a successful start and the next stop or close.
     */
    private var stopped = CompletableFuture<Unit>()
    /**
     * Scratch table reused by every getHandTrackingData call; that method is synchronized, so
     * calls never share it concurrently.
     */
    private val mRawHandTrackingData = RawHandTrackingData()

    // coroutine
    private val mScope = CoroutineScope(Dispatchers.Main)
    /**
     * Every collector launched from init or updateStateLink is kept here so close can cancel them.
     * Because the scope uses Dispatchers.Main, listener callbacks from collectors run on the main
     * thread.
     */
    private val mJobs = arrayListOf<Job>()

    /**
     * May be null, in which case state changes only update the flags.
     */
    private var mListener: StateListener? = null

    /**
     * Holds one mapped model type, stored in mSharedMap under the HandModelType value. cleanup
     * closes the memory and nulls the reader and snapshot.
     */
    data class HandSharedData(
            var sharedMemory: SharedMemory,
            var reader: LockFreeRingBuffer.Reader?,
            var snapshot: ByteBuffer?
    )

    /**
     * Checked by start, stop and the read methods through check(), which throws
     * IllegalStateException on the wrong state.
     */
    private var mStarted = AtomicBoolean(false)
    /**
     * Token that identifies this client to the service in start, stop and loadHandModel.
     */
    private val mClient = Binder()

    /**
     * The four flags below are cached copies of state-link values; the public query methods read
     * only these, never the links.
     */
    private var mRightConnectionState = AtomicBoolean(false)
    private var mLeftConnectionState = AtomicBoolean(false)
    private var mAttachOnController = AtomicBoolean(false)
    private var mIsDeviceNormal = AtomicBoolean(false)

    private var mRawDeviceInfo: RawHandTrackerInfo? = null
    /**
     * Comes from the hand state link or, failing that, from getHandTrackerInfo over IPC; its
     * bitmask decides which shared memories updateSharedMemory maps.
     */
    private var mDeviceInfo: HandTrackerInfo? = null

    /**
     * Keyed by HandModelType value; filled by updateSharedMemory and emptied by cleanup.
     */
    private var mSharedMap: MutableMap<Int, HandSharedData> = mutableMapOf()
    private var mEventLink: EventLink? = null

    private var mStateLink: StateLink? = null
    private var mStateData: DeviceData? = null

    /**
     * Each property is delegated to the StateLink, so reading it returns the link's current value
     * and stateFlow() on its reference yields changes.
     */
    private class DeviceData(st: StateLink) {
        var mRightConnectionState: Boolean by st
        var mLeftConnectionState: Boolean by st
        var mHandTrackerInfo: HandTrackerInfo? by st
    }

    private var mMgrStateLink: StateLink? = null
    private var mMgrStateData: MgrData? = null

    /**
     * Manager-level state, delegated to the manager StateLink in the same way as DeviceData.
     */
    private class MgrData(st: StateLink) {
        var mIsDeviceNormal: Boolean by st
        var mAttachOnController: Boolean by st
        var mHandModelFilename: String? by st
    }

    /**
     * Called from init and again on each recovery. It rebuilds mStateData and relaunches both
     * connection collectors, then fetches tracker info over IPC only if the link gave none.
     */
    private fun updateStateLink() {
        Logger.i("[ElectronicHand] updateStateLink")

        if (mService == null) {
            Logger.w("[ElectronicHand] updateStateLink, IElectronicHandManager is null")
            return
        } else {
            try {
                var st = mService.getStateLink()
                if (st != null) {
                    // A recovery replaces the link; closing the old one ends its collectors.
                    mStateLink?.close()
                    // Wraps the binder-supplied link in a local StateLink through which
                    // DeviceData's properties are read.
                    val handStateLink = StateLink().link(st)
                    Logger.i("[ElectronicHand] updateStateLink, the initialization of state link")

                    mStateData = DeviceData(handStateLink)
                    // Seeding the flags first means a first emission equal to the current value
                    // fires no callback, because the collectors only act when the value differs.
                    mRightConnectionState.set(mStateData!!.mRightConnectionState)
                    mLeftConnectionState.set(mStateData!!.mLeftConnectionState)

                    // A recovery may overwrite a cached info here, including with null, which then
                    // triggers the IPC fallback below.
                    mDeviceInfo = mStateData!!.mHandTrackerInfo

                    // Right and left collectors are identical apart from the hand. Each one
                    // updates its flag and notifies the listener only on a real change, e.g. false
                    // then true calls onHandConnectionStateChanged(RIGHT, true) once.
                    mJobs.add(mScope.launch {
                        mStateData!!::mRightConnectionState.stateFlow().collect { isConnected ->
                            if (mRightConnectionState.get() != isConnected) {
                                Logger.i("[ElectronicHand] The connection state of right hand is changed: $isConnected")
                                mRightConnectionState.set(isConnected)
                                mListener?.onHandConnectionStateChanged(Hand.RIGHT, mRightConnectionState.get())
                            }
                        }
                    })

                    mJobs.add(mScope.launch {
                        mStateData!!::mLeftConnectionState.stateFlow().collect { isConnected ->
                            if (mLeftConnectionState.get() != isConnected) {
                                Logger.i("[ElectronicHand] The connection state of left hand is changed: $isConnected")
                                mLeftConnectionState.set(isConnected)
                                mListener?.onHandConnectionStateChanged(Hand.LEFT, mLeftConnectionState.get())
                            }
                        }
                    })

                    mStateLink = handStateLink
                }

                // Reached even when the service returned no link, so tracker info can still come
                // from the raw IPC call.
                if (mDeviceInfo == null) {
                    Logger.d("[ElectronicHand] updateStateLink Try to get HandTrackerInfo from IPC")
                    getHandTrackerInfo()
                }

            } catch (ex: Exception) {
                // Any exception is only printed; whatever state was assigned before it stays in
                // place.
                ex.printStackTrace()
            }
        }
    }

    /**
     * Takes effect for the next callback from any collector; passing null silences them.
     */
    fun setStateListener(l: StateListener?) {
        Logger.i("[ElectronicHand] setStateListener, listener: $l")
        mListener = l
    }

    init {
        Logger.i("[ElectronicHand] initialization")

        // Completed up front so the future is already done whenever the client is not started.
        stopped.complete(Unit)
        if (mService == null) {
            Logger.w("[ElectronicHand] initialization, IElectronicHandManager is null")
        } else {
            // The hand link is set up before the manager link, so the flags are seeded before the
            // recovery collector can call updateStateLink again.
            updateStateLink()

            try {
                // get and init the state link of the manager
                var st = mService.getManagerStateLink()
                if (st != null) {
                    val handMgrStateLink = StateLink().link(st)
                    Logger.d("[ElectronicHand] the initialization of state link of Manager")

                    mMgrStateData = MgrData(handMgrStateLink)
                    // Seeded from current values so the normal-state collector compares against
                    // the real starting state.
                    mAttachOnController.set(mMgrStateData!!.mAttachOnController)
                    mIsDeviceNormal.set(mMgrStateData!!.mIsDeviceNormal)

                    mJobs.add(mScope.launch {
                        // Only updates the flag; no listener callback is raised for attach
                        // changes.
                        mMgrStateData!!::mAttachOnController.stateFlow().collect { isAttachOnController ->
                            Logger.i("[ElectronicHand] The state of attach on controller is changed: $isAttachOnController")
                            mAttachOnController.set(isAttachOnController)
                        }
                    })

                    mJobs.add(mScope.launch {
                        // Acts on transitions only. False to true re-reads the state link and then
                        // calls onComponentRecovery. True to false clears both connection flags
                        // and calls onComponentAbnormal. An equal value just stores itself, e.g.
                        // true, false, true gives one abnormal and then one recovery.
                        mMgrStateData!!::mIsDeviceNormal.stateFlow().collect { isNormal ->
                            if (!mIsDeviceNormal.get() && isNormal) {
                                updateStateLink()
                                mListener?.onComponentRecovery()
                            } else if (mIsDeviceNormal.get() && !isNormal) {
                                Logger.w("[ElectronicHand] The binder of electronic hand died!")
                                mRightConnectionState.set(false)
                                mLeftConnectionState.set(false)
                                mListener?.onComponentAbnormal()
                            }

                            mIsDeviceNormal.set(isNormal)
                        }
                    })

                    mJobs.add(mScope.launch {
                        // Every emitted filename, null included, triggers onHandModelChanged; the
                        // listener fetches the model itself through getHandModelInfo.
                        mMgrStateData!!::mHandModelFilename.stateFlow().collect { filename ->
                            Logger.i("[ElectronicHand] The electronic hand model is changed: $filename")
                            mListener?.onHandModelChanged()
                        }
                    })

                    mMgrStateLink = handMgrStateLink
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        Logger.d("[ElectronicHand] initialization: connection state: (Right, Left): (${mRightConnectionState.get()}, ${mLeftConnectionState.get()})")
    }

    /**
     * Nothing is mapped when mDeviceInfo is null. Otherwise each model type whose value shares a
     * bit with the bitmask is mapped, e.g. with bitmask 3 a type of value 2 passes (3 and 2 = 2)
     * and one of value 4 does not.
     */
    private fun updateSharedMemory() {
        Logger.d("[ElectronicHand] updateSharedMemory")

        if (mService == null) {
            Logger.e("[ElectronicHand] updateSharedMemory, IElectronicHand is null")
            return
        }

        var bitmask = mDeviceInfo?.handModelTypeBitMask
        if (bitmask != null) {
            // Get shared memory
            HandModelType.values().forEach {
                // Infix and binds tighter than the comparison, so this tests (bitmask and value) >
                // 0, treating the type's value itself as the mask.
                if (bitmask and it.value.toLong() > 0) {
                    val index = it.value
                    val sharedMem = mService.getSharedMemory(index)
                    val memory = SharedMemory.from(sharedMem)
                    val buffer = memory?.mapReadOnly()
                    val sharedBuffer = buffer?.let { SharedBuffer.parse(it) }
                    // The ring buffer lives in section 0 of the shared buffer; if any step above
                    // yielded null, the !! on the next line throws and start's catch unmaps and
                    // stops.
                    val lockFreeRingBuffer = sharedBuffer?.let { LockFreeRingBuffer.parse(it.section(0)) }
                    val reader = lockFreeRingBuffer!!.Reader()
                    // A direct buffer of exactly one element, which getHandDataBuffer copies each
                    // read into.
                    val snapshot = lockFreeRingBuffer?.let { ByteBuffer.allocateDirect(it.elementSize) }

                    Logger.i("[ElectronicHand] start, get shared memory of the hand mode type of ${it}")
                    mSharedMap[index] = HandSharedData(memory, reader, snapshot)
                }
            }
        }
    }

    // Service functions
    fun start(): Boolean {
        Logger.i("[ElectronicHand] start")
        if (mService == null) {
            Logger.e("[ElectronicHand] start, IElectronicHand is null")
            return false
        }

        // A second start without stop throws IllegalStateException instead of starting twice.
        check(!mStarted.get())

        var started = false
        try {
            // IPC to start Input Device
            started = mService.start(mClient, config.toBundle())
            if (started) {
                // The tracker info is needed before mapping, since its bitmask chooses the model
                // types; a missing info just leaves nothing mapped.
                if (mDeviceInfo == null) {
                    val deviceInfo = getHandTrackerInfo()
                    if (deviceInfo == null) Logger.w("[ElectronicHand] start, cannot get the hand tracker info")
                }

                updateSharedMemory()

                // start succeeded, update the started flag.
                mStarted.set(true)
                // A new incomplete future only after mapping succeeded, so reads made before this
                // see a completed one.
                stopped = CompletableFuture<Unit>()
            } else {
                Logger.i("[ElectronicHand] start FAILED!!!")
            }

        } catch (ex: Exception) {
            Logger.w("[ElectronicHand] $ex")
            ex.printStackTrace()

            cleanup()
            // Started but not mapped: the service is stopped again and the start fails.
            if (started) {
                try { mService.stop(mClient) } catch (re: RemoteException) { re.printStackTrace() }
                started = false
            }
        }

        // Reports whether the service started and its shared memory was mapped.
        return started;
    }

    // Synchronized with the reads, so a mapping is never closed in the middle of one.
    @Synchronized
    private fun cleanup() {
        // Closing each mapping and dropping the reader and snapshot releases the mapped buffers
        // before the map is emptied.
        mSharedMap.forEach { (_, v) ->
            v.sharedMemory?.close()
            v.reader = null
            v.snapshot = null
        }
        mSharedMap.clear()
    }

    fun stop() {
        Logger.i("[ElectronicHand] stop")
        if (mService == null) {
            Logger.e("[ElectronicHand] stop, IElectronicHand is null")
            return
        }

        // Throws IllegalStateException unless a start succeeded.
        check(mStarted.get())

        try {
            // IPC to stop Input Device
            mService.stop(mClient)

        } catch (ex: RemoteException) {
            Logger.w("[ElectronicHand] stop: $ex")
            ex.printStackTrace()
        }

        // Completed before cleanup, which waits for the lock held by any read in progress; that
        // read is then working with a completed future.
        stopped.complete(Unit)
        cleanup()
        // Cleared last, so a new start is allowed only after unmapping has finished.
        mStarted.set(false)
    }

    // Hand raw data
    @Synchronized
    fun getRawHandTrackingData(modelType: HandModelType, rawHands: RawHandTrackingData): Boolean {
        // Throws IllegalStateException before start or after stop.
        check(mStarted.get())

        if (mService == null) {
            Logger.e("[ElectronicHand] getRawHandTrackingData, IElectronicHand is null")
            return false
        }

        // Null when this model type's bit was not in the tracker bitmask, which makes the read
        // below fall to return false.
        val handSharedData = mSharedMap[modelType.value]

        try {
            // On success rawHands is pointed at the buffer handed to the callback. A failed read,
            // a missing mapping or any exception returns false.
            val ok = handSharedData?.reader?.tryReadLastUntil(stopped, { buffer ->
                RawHandTrackingData.getRootAsRawHandTrackingData(buffer, rawHands)
            }) ?: return false
            if (!ok) return false
        } catch (ex: Exception) {
            Logger.w("[ElectronicHand] $ex")
            ex.printStackTrace()
            return false
        }

        return true
    }

    // Hand raw data buffer
    @Synchronized
    fun getHandDataBuffer(modelType: HandModelType): ByteBuffer? {
        check(mStarted.get())

        if (mService == null) {
            Logger.e("[ElectronicHand] getHandDataBuffer, IElectronicHand is null")
            return null
        }

        // Null for a model type that was never mapped.
        val reader = mSharedMap[modelType.value]?.reader ?: return null
        val snapshot = mSharedMap[modelType.value]?.snapshot ?: return null

        // The same direct buffer is returned on every call for a model type, flipped so that it
        // holds the element from position 0. The next read overwrites its contents.
        val ok = reader.tryReadLastUntil(stopped, { buffer ->
            snapshot.clear()
            snapshot.put(buffer)
            snapshot.flip()
        })
        if (!ok) return null

        return snapshot
    }

    // Hand data
    @Synchronized
    fun getHandTrackingData(modelType: HandModelType, handData: HandTrackingData): Boolean {
        check(mStarted.get())

        if (mService == null) {
            Logger.e("[ElectronicHand] getHandTrackingData, IElectronicHand is null")
            return false
        }

        try {
            // A type with no mapped reader skips this block and falls through to the false at the
            // end.
            mSharedMap[modelType.value]?.reader?.let {
                // read the hand raw data
                val ok = it.tryReadLastUntil(stopped, { buffer ->
                    RawHandTrackingData.getRootAsRawHandTrackingData(buffer, mRawHandTrackingData)
                })
                if (!ok) return false

                // transform to hand data
                mRawHandTrackingData.convertTo(handData)
                return true
            }
        } catch (ex: Exception) {
            Logger.w("[ElectronicHand] $ex")
            ex.printStackTrace()

            return false
        }

        return false
    }

    /**
     * Fills deviceInfo in place when given, or a new object otherwise, and returns it. Lists are
     * appended to, not cleared, so passing an info that already has entries adds to them.
     */
    fun convertTo(rawInfo: RawHandTrackerInfo, deviceInfo: HandTrackerInfo?): HandTrackerInfo {
        val info = deviceInfo ?: HandTrackerInfo()
        info.handModelTypeBitMask = rawInfo.handModelTypeBitMask()
        info.jointCount = rawInfo.jointCount()

        for (i in 0 until rawInfo.jointMappingArrayLength()) {
            // Each raw entry is used as an index into HandJoint.values(); a value outside that
            // range throws, which getHandTrackerInfo catches.
            info.jointMappingArray.add(HandTrackerInfo.HandJoint.values()[rawInfo.jointMappingArray(i)])
        }

        for (i in 0 until rawInfo.jointValidFlagArrayLength()) {
            info.jointValidFlagArray.add(rawInfo.jointValidFlagArray(i))
        }

        // A null attachedDevice or filename keeps whatever value the target info already had.
        rawInfo.attachedDevice()?.let {
            info.attachedDevice = rawInfo.attachedDevice()
        }

        rawInfo.handModelFilename()?.let {
            info.handModelFilename = rawInfo.handModelFilename()
        }

        return info
    }

    /**
     * The vectors and strings are created before startRawHandTrackerInfo because FlatBuffers does
     * not allow building them while a table is open. A missing string passes offset 0, which
     * leaves that field out.
     */
    private fun buildRawHandTrackerInfo(builder: FlatBufferBuilder, value: HandTrackerInfo): Int {
        Logger.i("[ElectronicHand] buildRawHandTrackerInfo")
        val jointarray = IntArray(value.jointMappingArray.size)
        for (i in jointarray.indices) {
            // Stores each joint's value field, not its ordinal.
            jointarray[i] = value.jointMappingArray[i].value
        }

        val nJointMappingArray = RawHandTrackerInfo.createJointMappingArrayVector(builder, jointarray)

        Logger.i("[ElectronicHand] Joint mapping and valid flag array size: (${value.jointMappingArray.size}, ${value.jointValidFlagArray.size})")

        val validarray = value.jointValidFlagArray.toLongArray()

        val nJointValidFlagArray = RawHandTrackerInfo.createJointValidFlagArrayVector(builder, validarray)

        val nAttachedDevice = value.attachedDevice?.let { builder.createString(value.attachedDevice) } ?: 0
        val nHandModelFilename = value.handModelFilename?.let { builder.createString(value.handModelFilename) } ?: 0

        RawHandTrackerInfo.startRawHandTrackerInfo(builder)
        RawHandTrackerInfo.addHandModelTypeBitMask(builder, value.handModelTypeBitMask)
        RawHandTrackerInfo.addJointCount(builder, value.jointCount)
        RawHandTrackerInfo.addAttachedDevice(builder, nAttachedDevice)
        RawHandTrackerInfo.addHandModelFilename(builder, nHandModelFilename)
        RawHandTrackerInfo.addJointMappingArray(builder, nJointMappingArray)
        RawHandTrackerInfo.addJointValidFlagArray(builder, nJointValidFlagArray)

        return RawHandTrackerInfo.endRawHandTrackerInfo(builder)
    }

    /**
     * Serializes the cached info into a standalone FlatBuffer; returns null when no info has been
     * cached yet.
     */
    fun getRawHandTrackerInfoByteArray(): ByteArray? {
        Logger.i("[ElectronicHand] getRawHandTrackerInfoByteArray")

        if (mDeviceInfo == null) {
            return null
        }

        val info = mDeviceInfo!!
        val builder = FlatBufferBuilder()
        val infoOffset = buildRawHandTrackerInfo(builder, info)
        builder.finish(infoOffset)
        // dataBuffer() starts at the finished root, so remaining() is exactly the serialized size.
        val buf = builder.dataBuffer();
        val bytes = ByteArray(buf.remaining());
        buf.get(bytes, 0, bytes.size);   //now bytes has the bytes

        return bytes
    }

    /**
     * On true, rawinfo views a freshly wrapped copy of the service's byte array. False means no
     * service, an empty or null reply, or an exception.
     */
    fun getRawHandTrackerInfo(rawinfo: RawHandTrackerInfo): Boolean {
        Logger.i("[ElectronicHand] getRawHandTrackerInfo")

        if (mService == null) {
            Logger.e("[ElectronicHand] getRawHandTrackerInfo, IElectronicHand is null")
            return false
        }

        try {
            val buffer = mService.getRawHandTrackerInfo()

            if (buffer != null && buffer.isNotEmpty()) {
                val byteBuffer = ByteBuffer.wrap(buffer)
                RawHandTrackerInfo.getRootAsRawHandTrackerInfo(byteBuffer, rawinfo)
                return true
            } else {
                Logger.e("[ElectronicHand] getRawHandTrackerInfo, cannot get RawHandTrackerInfo.")
                return false
            }
        } catch (ex: Exception) {
            Logger.w("[ElectronicHand] $ex")
            ex.printStackTrace()
        }

        return false
    }

    /**
     * Returns the cached info when present. Otherwise it fetches and converts once, caching the
     * result only if conversion succeeds.
     */
    fun getHandTrackerInfo(): HandTrackerInfo? {
        Logger.i("[ElectronicHand] getHandTrackerInfo")

        if (mDeviceInfo == null) {
            val rawinfo = RawHandTrackerInfo()

            if (!getRawHandTrackerInfo(rawinfo)) {
                return null
            }

            try {
                mDeviceInfo = HandTrackerInfo()
                // Fills mDeviceInfo in place; the returned reference is the same object, so it is
                // ignored.
                convertTo(rawinfo, mDeviceInfo)

            } catch (ex: Exception) {
                Logger.w("[ElectronicHand] $ex")
                ex.printStackTrace()

                // A partly converted info is not cached, so the next call fetches it again.
                mDeviceInfo = null
                return null
            }
        }

        return mDeviceInfo
    }

    /**
     * Any hand other than RIGHT reads the left flag.
     */
    fun isDeviceConnected(hand: Hand): Boolean {
        if (hand == Hand.RIGHT) {
            return mRightConnectionState.get()
        } else {
            return mLeftConnectionState.get()
        }
    }

    fun doesAttachOnController(): Boolean {
        return mAttachOnController.get()
    }

    fun isComponentNormal(): Boolean {
        return mIsDeviceNormal.get()
    }

    /**
     * Returns null when the manager state has no filename. If the service is null or the IPC
     * throws, a ModelInfo is still built with a null descriptor and the filename. The descriptor
     * is requested anew on every call.
     */
    private fun loadHandModelInfo(): ModelInfo? {
        var mfd: AssetFileDescriptor? = null
        var hmi: ModelInfo?  = null

        mMgrStateData?.mHandModelFilename?.let {
            try {
                if (mService == null) {
                    Logger.w("[ElectronicHand] loadHandModelInfo, IElectronicHandManager is null")
                } else {
                    mfd = mService.loadHandModel(mClient)
                }
            } catch (ex: RemoteException) {
                ex.printStackTrace()
            }

            hmi = ModelInfo(mfd, it)
        }

        return hmi
    }

    fun getHandModelInfo(): ModelInfo? {
        return loadHandModelInfo()
    }

    override fun close() {
        // Completing first and then unmapping follows the same order as stop. This runs whether or
        // not the client was started.
        stopped.complete(Unit)

        cleanup()

        // Cancelling the jobs and then the scope stops every collector, so no listener callback
        // can arrive after close.
        mJobs.forEach { it.cancel() }
        mJobs.clear()
        mScope.cancel()
        mStateLink?.close()
        mMgrStateLink?.close()

        if (mService == null) {
            Logger.w("IElectronicHand is null");
            return;
        }

        // Runs only when a service was supplied.
        mReleaseService.invoke()
    }
    //*****************************************************************************
    // Interfaces
    //*****************************************************************************
    interface StateListener {
        /**
         * Called on the main thread after updateStateLink has re-read the hand state link for a
         * normal state that returned.
         */
        fun onComponentRecovery()
        /**
         * Called after both connection flags have been set to false.
         */
        fun onComponentAbnormal()
        /**
         * Called for every filename emission from the manager state.
         */
        fun onHandModelChanged()
        /**
         * Called only when a hand's flag actually changes value, with the new value.
         */
        fun onHandConnectionStateChanged(hand: Hand, connected: Boolean)
    }
}
