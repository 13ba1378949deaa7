/*
 * Exercises the eye-tracking, electronic-hand, hand-tracking and gesture modules that
 * ComponentBridge hands to native code, against an in-process VRServer whose state maps, tracker
 * info and write calls decide what the bound client sees. Each test writes a sample on the server,
 * reads it back through the module's raw FlatBuffers getter and compares the two. It then follows
 * the activity through bridge.onStop and onStart by counting log lines. Effects that land later
 * are awaited with until, which keeps pumping the main looper for up to five seconds.
 */
package com.htc.vr.sdk

import com.htc.vr.DevProfile
import com.htc.vr.EyeConfig
import com.htc.vr.EyeTracking
import com.htc.vr.EyeTrackingResult
import com.htc.vr.Pose
import com.htc.vr.Quaternion
import com.htc.vr.SingleEyeTracking
import com.htc.vr.Vector3
import com.htc.vr.client.ElectronicHand
import com.htc.vr.client.VRClient
import com.htc.vr.client.await
import com.htc.vr.client.idleMain
import com.htc.vr.core.server.VRServer
import com.htc.vr.fbs.RawEyeConfig
import com.htc.vr.fbs.RawEyeTracking
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.fbs.RawHandTrackerInfo
import com.htc.vr.fbs.RawHandTrackingData
import com.htc.vr.fbs.convertTo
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
import com.htc.vr.sdk.bridge.ComponentBridge
import com.htc.vr.sdk.shadows.ComponentRuntimeLog
import com.htc.vr.sdk.shadows.ShadowComponentBridge
import com.htc.vr.sdk.shadows.ShadowHandGesture
import com.htc.vr.sdk.shadows.ShadowHandTracking
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

/** Runs the main looper until [condition] holds, as the app's threads would while the runtime waits. */
internal fun until(condition: () -> Boolean) {
    // The final assertTrue checks once more, so a condition still false at the 5000 ms deadline
    // fails the test instead of returning quietly.
    val deadline = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < deadline) {
        // Each pass drains the main looper and then sleeps 5 ms, so work posted from other threads
        // has time to arrive.
        idleMain()
        Thread.sleep(5)
    }
    assertTrue(condition())
}

/** How many log lines so far hold [text]: what the stand-in server and the client say they did. */
internal fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

/** The components ComponentBridge hands to the runtime, driven the way the runtime calls them. */
@RunWith(RobolectricTestRunner::class)
class ComponentBridgeTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own server.
     */
    private val server = VRServer()
    private lateinit var client: VRClient

    @Before
    fun setUp() {
        ComponentRuntimeLog.calls.clear()
        // The right hand starts connected and the left does not; two electronic-hand tests later
        // set the left hand to true to watch the change arrive.
        server.electronicHand.state["mRightConnectionState"] = true
        server.electronicHand.state["mLeftConnectionState"] = false
        server.electronicHand.managerState["mIsDeviceNormal"] = true
        server.electronicHand.managerState["mAttachOnController"] = false
        // Tracker info has one Wrist joint, the value 3 and the model file glove.glb; the hand
        // test reads the file name back through getRawHandTrackerInfo.
        server.electronicHand.trackerInfo = HandTrackerInfo(HandModelType.WithoutController.value.toLong(), 1,
            mutableListOf(HandTrackerInfo.HandJoint.Wrist), mutableListOf(3L), "controller", "glove.glb")
        // The server is registered with the application before the client binds; await waits for
        // the bind, and !! requires that a client came back.
        server.register(RuntimeEnvironment.getApplication())
        client = VRClient.bindAsync(RuntimeEnvironment.getApplication()).await()!!
    }

    /**
     * The bridge's shadow exposes the modules the bridge built for native code.
     */
    private fun runtimeOf(bridge: ComponentBridge) = Shadow.extract<ShadowComponentBridge>(bridge)

    @Test
    fun eyeTrackingServesTheRuntimeAndFollowsTheActivity() {
        val bridge = ComponentBridge(client)
        val module = runtimeOf(bridge).eyeTrackingModule
        // start returns the SUCCESS value, and the server logs exactly one eye tracker start.
        assertEquals(EyeTrackingResult.SUCCESS.value, module.start())
        assertEquals(1, logged("[VRServer] eye tracker start"))

        val gaze = SingleEyeTracking(Vector3(0.03f, 0f, 0f), Vector3(0f, 0f, -1f))
        // The right eye mirrors the left origin across x, so swapped eyes would fail the equality
        // check.
        val sample = EyeTracking(left = gaze, right = gaze.copy(gazeOrigin = Vector3(-0.03f, 0f, 0f)), timestamp = 7)
        server.eyeTracker.write(sample)
        // getRawEyeTracking gives a ByteBuffer that is parsed as it is, while getRawEyeConfig
        // below gives a byte array that has to be wrapped first.
        val read = EyeTracking().also { RawEyeTracking.getRootAsRawEyeTracking(module.getRawEyeTracking()!!).convertTo(it) }
        assertEquals(sample, read)
        server.eyeTracker.config = EyeConfig("maker", Vector3(0f, 0.01f, 0.02f))
        val config = EyeConfig().also { RawEyeConfig.getRootAsRawEyeConfig(ByteBuffer.wrap(module.getRawEyeConfig()!!)).convertTo(it) }
        assertEquals(server.eyeTracker.config, config)

        // The stop caused by onStop shows up later, so its log line is awaited. The restart from
        // onStart is scheduled, so the test waits for both the second server start and the single
        // completion log of that schedule.
        bridge.onStop()
        until { logged("[VRServer] eye tracker stop") == 1 }
        bridge.onStart()
        until { logged("[VRServer] eye tracker start") == 2 && logged("[EyeTrackingModule] scheduleStart thenApply -") == 1 }
        // A stop from the runtime gives the second stop line.
        module.stop()
        until { logged("[VRServer] eye tracker stop") == 2 }
    }

    @Test
    fun electronicHandServesTheRuntimeAndFollowsTheActivity() {
        val bridge = ComponentBridge(client)
        val module = runtimeOf(bridge).electronicHandModule
        // Connection state comes in after the bind, so the right hand is awaited; the left hand is
        // false, as set up.
        until { module.isDeviceConnected(Hand.RIGHT.value) }
        assertFalse(module.isDeviceConnected(Hand.LEFT.value))
        // Waiting for the listener registration makes the left-hand change below happen while a
        // listener is in place.
        until { logged("[ElectronicHand] setStateListener") == 1 }
        server.electronicHand.state["mLeftConnectionState"] = true
        until { logged("onHandConnectionStateChanged Hand: LEFT, connected: true") == 1 }
        assertTrue(module.isComponentNormal())
        assertFalse(module.doesAttachOnController())

        assertTrue(module.start())
        assertEquals(1, logged("[VRServer] electronic hand start"))
        val joints = mutableListOf(Pose(Vector3(0f, 1f, 0f), Quaternion.identity))
        // HandJointData(true, 0.7f, one joint at y 1 with identity rotation), a null second part
        // and timestamp 11 all have to survive the write and the raw read.
        val sample = HandTrackingData(HandJointData(true, 0.7f, joints), null, 11)
        // Samples are kept per hand model type, and the read below asks for the same
        // WithoutController value.
        server.electronicHand.write(HandModelType.WithoutController, sample)
        val read = HandTrackingData().also {
            RawHandTrackingData.getRootAsRawHandTrackingData(module.getRawHandTrackingData(HandModelType.WithoutController.value)!!).convertTo(it)
        }
        assertEquals(sample, read)
        val info = RawHandTrackerInfo.getRootAsRawHandTrackerInfo(ByteBuffer.wrap(module.getRawHandTrackerInfo()!!))
        assertEquals(server.electronicHand.trackerInfo!!.handModelFilename, info.handModelFilename())

        // Unlike eye tracking, the stop is logged by the client-side ElectronicHand, while the
        // restart is counted on the server.
        bridge.onStop()
        until { logged("[ElectronicHand] stop") == 1 }
        bridge.onStart()
        until { logged("[VRServer] electronic hand start") == 2 && logged("[ElectronicHandModule] scheduleStart thenApply -") == 1 }
        module.stop()
        until { logged("[ElectronicHand] stop") == 2 }
    }

    @Test
    fun electronicHandListenerSetBeforeTheHandArrivesHearsTheHand() {
        val heard = mutableListOf<String>()
        val module = ElectronicHandModule(client)
        module.setStateListener(object : ElectronicHand.StateListener {
            override fun onHandConnectionStateChanged(hand: Hand, connected: Boolean) { heard += "$hand=$connected" }
            override fun onComponentAbnormal() {}
            override fun onComponentRecovery() {}
            override fun onHandModelChanged() {}
        })
        until { logged("[ElectronicHand] setStateListener") >= 1 }
        server.electronicHand.state["mLeftConnectionState"] = true
        until { "LEFT=true" in heard }
    }

    @Test
    fun electronicHandModuleWithoutAClientAnswersAtOnce() {
        // With no client, start has to return false at once; running it on a pool thread with a 5
        // s get turns a hang into a timeout failure.
        val module = ElectronicHandModule(null)
        assertFalse(CompletableFuture.supplyAsync { module.start() }.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun handTrackingGestureAndProfileReachTheRuntime() {
        // The shadows' module maps outlive a test, so they are emptied before this bridge adds its
        // modules.
        ShadowHandTracking.modules.clear()
        ShadowHandGesture.modules.clear()
        // The profile, tracker state and gesture state are set before the bridge exists, so they
        // are the values it first reads.
        server.profile.profile = DevProfile(hasHandTracking = true, hasHandGesture = true)
        server.handTracker.state["activeRight"] = true
        server.handTracker.state["activeLeft"] = false
        server.handTracker.state["configuration"] = Configuration.identity
        server.handGesture.state["activeRight"] = true
        server.handGesture.state["activeLeft"] = true
        server.handGesture.state["state"] = GestureState()
        server.handGesture.state["configuration"] = GestureConfiguration(arrayOf(GestureType.FIST, GestureType.OK))
        val bridge = ComponentBridge(client)
        // Modules are created asynchronously; each map must end with exactly one entry, keyed by
        // its native handle.
        until { ShadowHandTracking.modules.size == 1 && ShadowHandGesture.modules.size == 1 }
        val (trackingHandle, tracking) = ShadowHandTracking.modules.entries.single()
        val (gestureHandle, gesture) = ShadowHandGesture.modules.entries.single()
        val calls = ComponentRuntimeLog.calls
        assertTrue("HandTracking.nSetActive($trackingHandle, 8, true)" in calls)
        assertTrue("ComponentBridge.nSetWvrHandGesture($gestureHandle)" in calls)
        // The gesture mask sets bit n for each enabled gesture type value n, here FIST and OK from
        // the server's configuration. The final argument of nCreate must equal it.
        val mask = (1L shl GestureType.FIST.value) or (1L shl GestureType.OK.value)
        assertTrue(calls.any { it.startsWith("HandGesture.nCreate(") && it.endsWith(", $mask) = $gestureHandle") })
        // The profile is sent asynchronously, so its arrival is awaited.
        until { calls.any { it.startsWith("ComponentBridge.nativeSetProfile(") && "hasHandTracking=true" in it } }

        assertTrue(tracking.start())
        assertEquals(1, logged("[VRServer] hand tracker start"))
        val wrist = JointPose(Vector3(0.1f, 1.2f, -0.3f), Quaternion(0f, 0f, 0.6f, 0.8f))
        server.handTracker.write(HandTracking(HandSkeleton(mutableMapOf(JointName.WRIST to wrist), 0.9f), null, 5))
        // Only the timestamp is compared: the 5 written by the server comes back in the tracking
        // buffer.
        assertEquals(5L, RawHandTracking.getRootAsRawHandTracking(tracking.getBuffer()!!).timestamp())
        server.handTracker.state["activeLeft"] = true
        until { "HandTracking.nSetActive($trackingHandle, 9, true)" in calls }

        // start takes a mask of gesture bits; with only FIST set, the server logs a start for
        // [FIST].
        assertTrue(gesture.start(1L shl GestureType.FIST.value))
        assertEquals(1, logged("[VRServer] hand gesture start [${GestureType.FIST}]"))
        server.handGesture.state["state"] = GestureState(GestureType.FIST, GestureType.OK, 3)
        // The server reports FIST and OK, but with only FIST started, the state relayed to native
        // keeps FIST and 3 and shows UNKNOWN in place of OK.
        until { "HandGesture.nSetState($gestureHandle, ${GestureState(GestureType.FIST, GestureType.UNKNOWN, 3)})" in calls }

        tracking.stop()
        gesture.stop()
        bridge.close()
        // close releases the services asynchronously, so the gesture stop and at least two
        // releaseService lines are awaited before the teardown calls are checked.
        until { logged("[VRServer] hand gesture stop") == 1 && logged("[VRServer] releaseService") >= 2 }
        assertTrue("HandTracking.nDestroy($trackingHandle)" in calls)
        // Teardown destroys the tracking handle, resets the native gesture handle to 0 and frees
        // the profile with a nonzero argument.
        assertTrue("ComponentBridge.nSetWvrHandGesture(0)" in calls)
        assertTrue(calls.any { it.startsWith("ComponentBridge.nativeFreeProfile(") && !it.endsWith("(0)") })
    }
}
