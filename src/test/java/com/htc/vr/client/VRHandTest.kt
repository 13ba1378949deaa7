/*
 * Covers the hand devices of VRClient: hand tracking, hand gesture and the electronic hand, each
 * acquired from a client bound in setUp. The server publishes state and info as string-keyed
 * values, and the client follows changes to them once the main looper is idled, calling the
 * available listeners as hands come and go. Frames written on the server side are read back
 * through shared memory into reusable result objects. The dead-service test checks that binderDied
 * ends a blocked read and that close still releases each binder once.
 */
package com.htc.vr.client

import com.htc.vr.Pose
import com.htc.vr.Quaternion
import com.htc.vr.Vector3
import com.htc.vr.core.server.VRServer
import com.htc.vr.ext.HandExt
import com.htc.vr.hand.GestureState
import com.htc.vr.hand.GestureType
import com.htc.vr.hand.Hand
import com.htc.vr.hand.HandJointData
import com.htc.vr.hand.HandModelType
import com.htc.vr.hand.HandSkeleton
import com.htc.vr.hand.HandTrackerInfo
import com.htc.vr.hand.HandTracking
import com.htc.vr.hand.HandTrackingData
import com.htc.vr.hand.JointName
import com.htc.vr.hand.JointPose
import com.htc.vr.hand.gesture.Configuration as GestureConfiguration
import com.htc.vr.hand.tracker.Configuration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VRHandTest {
    private val server = VRServer()
    private lateinit var client: VRClient

    @Before
    fun setUp() {
        server.register(RuntimeEnvironment.getApplication())
        client = VRClient.bindAsync(RuntimeEnvironment.getApplication()).await()!!
    }

    @Test
    fun handTrackingFollowsTheServerAndReadsTheJointsOfAFrame() {
        // The state is set before acquiring, so the first values the client sees already include
        // it.
        server.handTracker.state["activeRight"] = true
        server.handTracker.state["activeLeft"] = false
        server.handTracker.state["configuration"] = Configuration.identity
        server.handTracker.info["modelName"] = "hand.glb"
        val tracking = client.handManager!!.acquireHandTrackingAsync().await()!!
        val available = mutableListOf<Hand>()
        val unavailable = mutableListOf<Hand>()
        tracking.setAvailableListener(object : VRHandTracking.AvailableListener {
            override fun onAvailable(which: Hand) { available += which }
            override fun onUnavailable(which: Hand) { unavailable += which }
            override fun onAbnormal() {}
            override fun onModelChanged() {}
        })
        // The listener and the active flags only update after the main looper runs the pending
        // collection.
        idleMain()
        assertTrue(tracking.isActive(Hand.RIGHT))
        assertFalse(tracking.isActive(Hand.LEFT))
        assertEquals("hand.glb", tracking.getModelInfo()!!.name)

        server.handTracker.state["activeLeft"] = true
        server.handTracker.state["activeRight"] = false
        idleMain()
        assertTrue(tracking.isActive(Hand.LEFT))
        assertFalse(tracking.isActive(Hand.RIGHT))
        // Flipping both flags calls onAvailable for LEFT and onUnavailable for RIGHT.
        assertTrue(Hand.LEFT in available)
        assertTrue(Hand.RIGHT in unavailable)

        assertTrue(tracking.start())
        val wrist = JointPose(Vector3(0.1f, 1.2f, -0.3f), Quaternion(0f, 0f, 0.6f, 0.8f))
        val thumb = JointPose(Vector3(0.2f, 1.3f, -0.3f), Quaternion.identity)
        // The frame carries two joints, a confidence of 0.9 and a timestamp of 5; equality covers
        // the whole joint map.
        val frame = HandTracking(HandSkeleton(mutableMapOf(JointName.WRIST to wrist, JointName.THUMB_TIP to thumb), 0.9f), null, 5)
        server.handTracker.write(frame)
        val read = HandTracking()
        assertTrue(tracking.getTracking(read))
        assertEquals(frame, read)
        // A reused result holds only the next frame's joints.
        val wristOnly = HandTracking(HandSkeleton(mutableMapOf(JointName.WRIST to thumb), 0.5f), null, 6)
        // The second frame has only WRIST, with thumb's pose and a timestamp of 6, so a stale
        // THUMB_TIP left in read would break equality.
        server.handTracker.write(wristOnly)
        assertTrue(tracking.getTracking(read))
        assertEquals(wristOnly, read)
        tracking.stop()
    }

    @Test
    fun handGestureFollowsTheStateAndTheAbnormalEvent() {
        // Both hands are active and the state starts empty; the configuration offers FIST and OK.
        server.handGesture.state["activeRight"] = true
        server.handGesture.state["activeLeft"] = true
        server.handGesture.state["state"] = GestureState()
        server.handGesture.state["configuration"] = GestureConfiguration(arrayOf(GestureType.FIST, GestureType.OK))
        val gesture = client.handManager!!.acquireHandGestureAsync().await()!!
        var abnormal = 0
        gesture.setAvailableListener(object : VRHandGesture.AvailableListener {
            override fun onAvailable(which: Hand) {}
            override fun onUnavailable(which: Hand) {}
            override fun onAbnormal() { abnormal++ }
        })
        // Only FIST is passed to start.
        assertTrue(gesture.start(GestureType.FIST))
        idleMain()
        assertTrue(gesture.isActive(Hand.RIGHT))

        server.handGesture.state["state"] = GestureState(GestureType.FIST, GestureType.OK, 3)
        idleMain()
        // The server state is FIST, OK, 3, but the client reads FIST, UNKNOWN, 3, so OK, which was
        // not passed to start, comes back as UNKNOWN.
        assertEquals(GestureState(GestureType.FIST, GestureType.UNKNOWN, 3), gesture.state)

        server.handGesture.events.send(HandExt.EVENT_ABNORMAL)
        idleMain()
        // The abnormal event reaches onAbnormal exactly once, and the hand stays active.
        assertEquals(1, abnormal)
        assertTrue(gesture.isActive(Hand.RIGHT))
        // Started again after a stop, it follows the state again.
        gesture.stop()
        assertTrue(gesture.start(GestureType.FIST))
        assertTrue(gesture.isActive(Hand.RIGHT))
    }

    @Test
    fun handDevicesWhoseServiceDiedAreReleasedOnceWhenClosed() {
        // The server publishes no hand tracking configuration.
        val tracking = client.handManager!!.acquireHandTrackingAsync().await()!!
        assertNull(tracking.configuration())
        // A read waits for a first frame that the dead service never writes.
        assertTrue(tracking.start())
        // The read runs on a pool thread and blocks; the 100 ms sleep lets it reach the wait
        // before the death is signalled.
        val read = CompletableFuture.supplyAsync { tracking.getTracking(HandTracking()) }
        Thread.sleep(100)
        // binderDied runs on yet another thread and must finish within 5 seconds.
        CompletableFuture.runAsync { tracking.binderDied() }.get(5, TimeUnit.SECONDS)
        // The death wakes the blocked read and makes it return false.
        assertFalse(read.get(5, TimeUnit.SECONDS))
        tracking.close()
        val gesture = client.handManager!!.acquireHandGestureAsync().await()!!
        gesture.binderDied()
        gesture.close()
        // After the death and close, each binder was released exactly once, tracker before
        // gesture.
        assertEquals(listOf(server.handTracker.asBinder(), server.handGesture.asBinder()), server.released)
    }

    @Test
    fun electronicHandReadsStateTrackingDataAndTrackerInfo() {
        // Connection state and manager state are separate maps with their own keys; the right hand
        // is connected and the left is not.
        server.electronicHand.state["mRightConnectionState"] = true
        server.electronicHand.state["mLeftConnectionState"] = false
        server.electronicHand.managerState["mIsDeviceNormal"] = true
        server.electronicHand.managerState["mAttachOnController"] = false
        server.electronicHand.managerState["mHandModelFilename"] = "glove.glb"
        val info = HandTrackerInfo(HandModelType.WithoutController.value.toLong(), 2,
            mutableListOf(HandTrackerInfo.HandJoint.Palm, HandTrackerInfo.HandJoint.Wrist), mutableListOf(3L, 1L), "controller", "glove.glb")
        server.electronicHand.trackerInfo = info
        val hand = client.electronicHandManager!!.acquireFirstAsync().await()!!
        assertTrue(hand.isDeviceConnected(Hand.RIGHT))
        assertFalse(hand.isDeviceConnected(Hand.LEFT))
        assertTrue(hand.isComponentNormal())
        assertEquals(info, hand.getHandTrackerInfo())

        server.electronicHand.state["mLeftConnectionState"] = true
        idleMain()
        // A later change to the left connection shows up only after the main looper is idled.
        assertTrue(hand.isDeviceConnected(Hand.LEFT))

        assertTrue(hand.start())
        val joints = mutableListOf(Pose(Vector3(0f, 1f, 0f), Quaternion.identity), Pose(Vector3(0f, 1.1f, 0f), Quaternion(0f, 1f, 0f, 0f)))
        val sample = HandTrackingData(HandJointData(true, 0.7f, joints), null, 11)
        // The sample is written under the WithoutController model and read back under the same
        // model: two poses, a confidence of 0.7 and a timestamp of 11.
        server.electronicHand.write(HandModelType.WithoutController, sample)
        val read = HandTrackingData()
        assertTrue(hand.getHandTrackingData(HandModelType.WithoutController, read))
        assertEquals(sample, read)
        hand.stop()
    }
}
