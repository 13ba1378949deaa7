// Stand-ins for the VR server's hand services: the hand tracker and hand gesture managers and the
// electronic hand manager. States go out through StateLinks and events through EventLinks the caller
// fills; hand samples are written to shared-memory rings as FlatBuffer tables.
package com.htc.vr.core.server

import android.os.Bundle
import android.os.IBinder
import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.core.EventLink
import com.htc.vr.core.IElectronicHandManager
import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.Logger
import com.htc.vr.core.StateLink
import com.htc.vr.ext.HandExt
import com.htc.vr.fbs.RawHand
import com.htc.vr.fbs.RawHandJointData
import com.htc.vr.fbs.RawHandTrackerInfo
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.fbs.RawHandTrackingData
import com.htc.vr.fbs.RawJoint
import com.htc.vr.hand.GestureState
import com.htc.vr.hand.HandJointData
import com.htc.vr.hand.HandModelType
import com.htc.vr.hand.HandPinchState
import com.htc.vr.hand.HandSkeleton
import com.htc.vr.hand.HandTrackerInfo
import com.htc.vr.hand.HandTracking
import com.htc.vr.hand.HandTrackingData
import java.io.File

/** State keys: activeRight, activeLeft, configuration; manager info key: modelName. */
class HandTrackerService : IVRHandTrackerManager.Stub() {
    private val ring by lazy { Ring() }
    var serviceVersion = HandExt.Tracker.VERSION
    val state = StateLink()
    val info = StateLink()
    val events = EventLink()
    var model: File? = null
    private val clients = mutableSetOf<IBinder>()

    fun write(sample: HandTracking) = ring.write { b ->
        val right = sample.right?.let { b.hand(it) } ?: 0
        val left = sample.left?.let { b.hand(it) } ?: 0
        RawHandTracking.createRawHandTracking(b, right, left, sample.timestamp)
    }

    private fun FlatBufferBuilder.hand(hand: HandSkeleton): Int {
        val joints = hand.joint.map { (name, pose) ->
            RawJoint.startRawJoint(this)
            RawJoint.addName(this, name.value)
            pose.position?.let { RawJoint.addPosition(this, vector3(it)) }
            pose.rotation?.let { RawJoint.addOrientation(this, quaternion(it)) }
            RawJoint.endRawJoint(this)
        }
        val pinch = (hand.pose as? HandPinchState)?.let { pinch(it) } ?: 0
        return RawHand.createRawHand(this, RawHand.createJointsVector(this, joints.toIntArray()), hand.confidence, pinch)
    }

    override fun getVersion() = serviceVersion

    override fun getStateLink(client: IBinder?, config: Bundle?) = state

    override fun getInfoFromMgr(client: IBinder?, config: Bundle?) = info

    override fun start(client: IBinder, config: Bundle?): Boolean {
        Logger.d("[VRServer] hand tracker start $config")
        return clients.add(client)
    }

    override fun getSharedMemory(client: IBinder?) = ring.toBundle()

    override fun getEventLink(client: IBinder?) = events

    override fun stop(client: IBinder) {
        clients.remove(client)
    }

    override fun loadModel(client: IBinder?) = model?.let { openAsset(it) }
}

/** State keys: activeRight, activeLeft, state, configuration; event 1 = HandExt.EVENT_ABNORMAL. */
class HandGestureService : IVRHandGestureManager.Stub() {
    var serviceVersion = HandExt.Gesture.VERSION
    // The service always has a gesture state; the client reads it as non-null.
    val state = StateLink().apply { this["state"] = GestureState() }
    val events = EventLink()

    override fun getVersion() = serviceVersion

    override fun getStateLink(client: IBinder?, config: Bundle?) = state

    override fun start(client: IBinder, config: Bundle): Boolean {
        Logger.d("[VRServer] hand gesture start ${HandExt.Gesture.Profile.from(config.getBundle("extra")!!).demand}")
        return true
    }

    override fun getEventLink(client: IBinder?) = events

    override fun stop(client: IBinder) {
        Logger.d("[VRServer] hand gesture stop")
    }
}

/**
 * State keys: mRightConnectionState, mLeftConnectionState, mHandTrackerInfo; manager state keys:
 * mIsDeviceNormal, mAttachOnController, mHandModelFilename. One ring per HandModelType.
 */
class ElectronicHandService : IElectronicHandManager.Stub() {
    private val rings = HandModelType.values().associate { it.value to lazy { Ring() } }
    // The service always has these states; the client reads them as non-null.
    val state = StateLink().apply {
        this["mRightConnectionState"] = false
        this["mLeftConnectionState"] = false
    }
    val managerState = StateLink().apply {
        this["mIsDeviceNormal"] = true
        this["mAttachOnController"] = false
    }
    var trackerInfo: HandTrackerInfo? = null
    var model: File? = null
    /** Handed out instead of the rings when set: an empty Bundle is memory the server could not share. */
    var memory: Bundle? = null
    private val clients = mutableSetOf<IBinder>()

    fun write(type: HandModelType, sample: HandTrackingData) = rings.getValue(type.value).value.write { b ->
        val right = sample.right?.let { b.hand(it) } ?: 0
        val left = sample.left?.let { b.hand(it) } ?: 0
        RawHandTrackingData.createRawHandTrackingData(b, right, left, sample.timestamp)
    }

    private fun FlatBufferBuilder.hand(hand: HandJointData): Int {
        val pinch = (hand.pinch as? HandPinchState)?.let { pinch(it) } ?: 0
        RawHandJointData.startJointsVector(this, hand.joints.size)
        hand.joints.reversed().forEach { pose(it) }
        return RawHandJointData.createRawHandJointData(this, hand.isValidPose, hand.confidence, endVector(), pinch)
    }

    override fun getStateLink() = state

    override fun getManagerStateLink() = managerState

    override fun getSharedMemory(handModelType: Int) = memory ?: rings[handModelType]?.value?.toBundle()

    override fun start(client: IBinder, config: Bundle?): Boolean {
        Logger.d("[VRServer] electronic hand start $config")
        return clients.add(client)
    }

    override fun stop(client: IBinder) {
        clients.remove(client)
    }

    /** The caller's tracker info as a RawHandTrackerInfo table, empty when there is none. */
    override fun getRawHandTrackerInfo(): ByteArray = trackerInfo?.let { info ->
        val b = FlatBufferBuilder()
        val mapping = RawHandTrackerInfo.createJointMappingArrayVector(b, info.jointMappingArray.map { it.value }.toIntArray())
        val flags = RawHandTrackerInfo.createJointValidFlagArrayVector(b, info.jointValidFlagArray.toLongArray())
        val device = info.attachedDevice?.let { b.createString(it) } ?: 0
        val filename = info.handModelFilename?.let { b.createString(it) } ?: 0
        b.finish(RawHandTrackerInfo.createRawHandTrackerInfo(b, info.handModelTypeBitMask, info.jointCount, mapping, flags, device, filename))
        b.sizedByteArray()
    } ?: ByteArray(0)

    override fun loadHandModel(client: IBinder?) = model?.let { openAsset(it) }
}
