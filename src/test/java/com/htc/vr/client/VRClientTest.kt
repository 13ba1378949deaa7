/*
 * Exercises VRClient end to end against an in-process VRServer: each test binds a client in setUp,
 * acquires one device through its manager, drives the fake service from the server side, and
 * checks what the client reads or releases. Completion of bindings and flow collection is queued
 * on the main looper, so await and idleMain pump that looper by hand. Samples reach the client
 * through shared memory ring buffers, which the server fills with write, and server.released
 * records each binder the client gives back, in order.
 */
package com.htc.vr.client

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import com.htc.vr.DevProfile
import com.htc.vr.EyeConfig
import com.htc.vr.EyeTracking
import com.htc.vr.EyeTrackingResult
import com.htc.vr.MotionTracking
import com.htc.vr.Pose
import com.htc.vr.Quaternion
import com.htc.vr.SingleEyeTracking
import com.htc.vr.VRCameraInfo
import com.htc.vr.Vector3
import com.htc.vr.core.IARClient_api1
import com.htc.vr.core.server.VRServer
import com.htc.vr.hand.HandModelType
import com.htc.vr.hand.HandTrackerInfo
import com.htc.vr.sdk.logged
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where bindings connect and collectors run) until the future is done. */
internal fun <T> CompletableFuture<T>.await(): T {
    // The future is polled for up to 5 seconds, and the main looper is idled on each pass because
    // the work that completes the future is queued there and never runs otherwise.
    val deadline = System.currentTimeMillis() + 5000
    while (!isDone && System.currentTimeMillis() < deadline) {
        idleMain()
        Thread.sleep(5)
    }
    // With a zero timeout, get throws TimeoutException if the future is still pending, so a hang
    // fails the test instead of blocking it.
    return get(0, TimeUnit.MILLISECONDS)
}

/**
 * Runs every task currently queued on the main looper and then returns.
 */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class VRClientTest {
    private val server = VRServer()
    private lateinit var client: VRClient

    @Before
    fun setUp() {
        // The server must be registered before bindAsync, or the binding has no service to connect
        // to.
        server.register(RuntimeEnvironment.getApplication())
        // The !! fails setUp at once if binding resolved to null.
        client = VRClient.bindAsync(RuntimeEnvironment.getApplication()).await()!!
    }

    @Test
    fun cameraManagerHandsOutTheCameraThatBecomesAvailable() {
        val manager = client.cameraManager!!
        // imgSize is 640 × 480 = 307200, the product of the width and the height.
        val info = VRCameraInfo(imgType = 1, imgFormat = 2, imgWidth = 640, imgHeight = 480, imgSize = 307200)
        server.cameras.plug(info)

        val camera = manager.acquireFirst().await()
        assertEquals(info, camera.getVRCameraInfo())
        val surface = Surface(SurfaceTexture(0))
        camera.attachSurface(surface)
        // The attached surface shows up in the server camera's surface map, and detaching empties
        // that map.
        assertEquals(listOf(surface), server.cameras.camera!!.surfaces.values.toList())
        camera.detachSurface()
        assertTrue(server.cameras.camera!!.surfaces.isEmpty())

        server.cameras.unplug()
        // Unplugging on the server side completes the camera's futureClosed.
        assertTrue(camera.futureClosed.isDone)
    }

    @Test
    fun cameraPoseIsReadFromTheRingBuffer() {
        val pose = client.cameraPoseManager!!.acquireFirstAsync().await()!!
        assertTrue(pose.start())
        val sample = MotionTracking(Pose(Vector3(1f, 2f, 3f), Quaternion(0f, 0.6f, 0f, 0.8f)), 42)
        server.cameraPose.write(sample)

        val read = MotionTracking()
        // The sample goes through the ring buffer and is read into a caller-owned MotionTracking,
        // which must then equal what was written.
        assertTrue(pose.getMotionTracking(read))
        assertEquals(sample, read)
        pose.stop()
        pose.close()
        // close gives the pose binder back to the server exactly once.
        assertEquals(listOf(server.cameraPose.asBinder()), server.released)
    }

    @Test
    fun closeEndsAWaitingCameraPoseReadBeforeTheMappingIsClosed() {
        // The race between close and a blocked read is run 40 times, each time with a fresh pose
        // device.
        repeat(40) {
            val pose = client.cameraPoseManager!!.acquireFirstAsync().await()!!
            assertTrue(pose.start())
            // Nothing is ever written, so this read waits on a pool thread; the 20 ms sleep lets
            // it start waiting before close runs.
            val read = CompletableFuture.supplyAsync { pose.getMotionTracking(MotionTracking()) }
            Thread.sleep(20)
            pose.close()
            // close must wake the waiting read and make it return false within 5 seconds rather
            // than leave it blocked.
            assertFalse(read.get(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun hmdAndDeveloperProfileAreAcquired() {
        assertNotNull(client.hmdManager!!.acquireFirstAsync().await())
        // The profile is set after the HMD is acquired and before the profile device is acquired,
        // and load must return exactly that value.
        server.profile.profile = DevProfile(hasHandTracking = true, hasColorGamutP3 = true)

        val profile = client.profileManager!!.acquireFirstAsync().await()!!
        assertEquals(server.profile.profile, profile.load())
        profile.close()
        assertEquals(listOf(server.profile.asBinder()), server.released)
    }

    @Test
    fun eyeTrackerStartsAndReadsASampleAndTheConfig() {
        val tracker = client.eyeTrackerManager!!.acquireFirstAsync().await()!!
        assertEquals(EyeTrackingResult.SUCCESS, tracker.start())
        val gaze = SingleEyeTracking(Vector3(0.03f, 0f, 0f), Vector3(0f, 0f, -1f))
        // The right eye is the left gaze with its origin mirrored to -0.03, so the two eyes differ
        // and a swap would fail the check.
        val sample = EyeTracking(left = gaze, right = gaze.copy(gazeOrigin = Vector3(-0.03f, 0f, 0f)), timestamp = 7)
        server.eyeTracker.write(sample)
        // The config is set after start, and getEyeConfig still reads the current value.
        server.eyeTracker.config = EyeConfig("maker", Vector3(0f, 0.01f, 0.02f))

        val read = EyeTracking()
        assertTrue(tracker.getEyeTracking(read))
        assertEquals(sample, read)
        val config = EyeConfig()
        assertTrue(tracker.getEyeConfig(config))
        assertEquals(server.eyeTracker.config, config)
    }

    @Test
    fun aStartWhoseSharedMemoryCannotBeMappedFailsAndStopsTheService() {
        // An empty Bundle holds no shared memory to map, so start reports OPERATION_FAILED, and
        // the server logs exactly one stop.
        server.eyeTracker.memory = Bundle()
        val tracker = client.eyeTrackerManager!!.acquireFirstAsync().await()!!
        assertEquals(EyeTrackingResult.OPERATION_FAILED, tracker.start())
        assertEquals(1, logged("[VRServer] eye tracker stop"))

        // The electronic hand gets a minimal tracker info, with the WithoutController model and
        // empty joint lists, before its memory is made unmappable in the same way.
        server.electronicHand.trackerInfo = HandTrackerInfo(HandModelType.WithoutController.value.toLong(), 0, mutableListOf(), mutableListOf(), null, null)
        server.electronicHand.memory = Bundle()
        val hand = client.electronicHandManager!!.acquireFirstAsync().await()!!
        assertFalse(hand.start())
        // The service was stopped, so it takes the next start.
        server.electronicHand.memory = null
        // With memory set to null, the same device object starts successfully.
        assertTrue(hand.start())
    }

    @Test
    fun arRemoteManagerHandsOutTheARDevice() {
        val ar = client.arRemoteManager!!.acquireARDeviceManagerAsync().await()!!
        val timestamps = mutableListOf<Long>()
        val arClient = object : IARClient_api1.Stub() {
            override fun updateARFrameTimestamp(timestamp: Long) { timestamps += timestamp }
            override fun updateARCamera(camera: ByteArray?) {}
            override fun updateARAnchor(anchors: ByteArray?) {}
            override fun updateARPlane(planes: ByteArray?) {}
        }
        assertTrue(ar.registerARClient(arClient, Bundle()))
        assertTrue(ar.startAR(arClient))
        server.ar.frame(99)
        // The server's frame(99) reaches the registered client's updateARFrameTimestamp only when
        // updateARFrame is called for that client.
        ar.updateARFrame(arClient)
        assertEquals(listOf(99L), timestamps)
    }

    @Test
    fun handManagersBelowVersion2AreReleased() {
        server.handTracker.serviceVersion = 1
        server.handGesture.serviceVersion = 1

        // A service version of 1 makes each acquire resolve to null, and the server then receives
        // both binders back, tracker first.
        assertNull(client.handManager!!.acquireHandTrackingAsync().await())
        assertNull(client.handManager!!.acquireHandGestureAsync().await())
        assertEquals(listOf(server.handTracker.asBinder(), server.handGesture.asBinder()), server.released)
    }

    @Test
    fun deadServerIsAnsweredWithNull() {
        val eyeTrackerManager = client.eyeTrackerManager!!
        server.kill()
        // A manager obtained before the kill answers its next acquire with null.
        assertNull(eyeTrackerManager.acquireFirstAsync().await())

        val late = VRClient.bindAsync(RuntimeEnvironment.getApplication()).await()!!
        // A client bound after the kill gets null managers instead of failing to bind.
        assertNull(late.cameraManager)
        assertNull(late.handManager)
    }
}
