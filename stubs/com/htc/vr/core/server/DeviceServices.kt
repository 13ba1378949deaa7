// Stand-ins for the VR server's device services that IVRClient and IVRServiceManager hand out: camera
// manager and camera, camera pose, HMD, developer profile, eye tracker manager and eye tracker, AR
// device manager. Samples the caller gives are written to shared-memory rings as FlatBuffer tables.
package com.htc.vr.core.server

import android.os.Bundle
import android.os.IBinder
import android.view.Surface
import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.DevProfile
import com.htc.vr.EyeConfig
import com.htc.vr.EyeTracking
import com.htc.vr.MotionTracking
import com.htc.vr.VRCameraInfo
import com.htc.vr.Vector3
import com.htc.vr.component.IVRCameraPose
import com.htc.vr.component.IVRDevProfile
import com.htc.vr.component.IVREyeTracker
import com.htc.vr.component.IVREyeTrackerManager
import com.htc.vr.component.IVRHmd
import com.htc.vr.core.BundleHelper
import com.htc.vr.core.IARClient_api1
import com.htc.vr.core.IARDeviceManager
import com.htc.vr.core.IVRCamera
import com.htc.vr.core.IVRCameraListener
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.Logger
import com.htc.vr.ext.toBundle
import com.htc.vr.fbs.ARFrameBuffer
import com.htc.vr.fbs.RawEyeConfig
import com.htc.vr.fbs.RawEyeGaze
import com.htc.vr.fbs.RawEyeTracking
import com.htc.vr.fbs.RawMotionTracking

/** Tells registered listeners about the camera the caller plugs in or unplugs. */
class CameraManagerService : IVRCameraManager.Stub() {
    private val listeners = mutableListOf<IVRCameraListener>()
    var camera: CameraService? = null
        private set

    fun plug(info: VRCameraInfo) {
        camera = CameraService(info).also { c -> listeners.forEach { it.onCameraAvailable(c) } }
    }

    fun unplug() {
        camera?.let { c -> camera = null; listeners.forEach { it.onCameraUnavailable(c) } }
    }

    override fun registerCameraListener(listener: IVRCameraListener) {
        listeners += listener
        camera?.let { listener.onCameraAvailable(it) }
    }

    override fun unregisterCameraListener(listener: IVRCameraListener) {
        listeners.removeAll { it.asBinder() == listener.asBinder() }
    }
}

/** One camera: its info and the image surfaces registered per client token. */
class CameraService(private val info: VRCameraInfo) : IVRCamera.Stub() {
    val surfaces = mutableMapOf<IBinder, Surface>()

    override fun getVRCameraInfo2(token: IBinder?): Bundle = info.toBundle()

    override fun registerImageUpdateSurface(token: IBinder, surface: Surface) {
        Logger.d("[VRServer] registerImageUpdateSurface $surface")
        surfaces[token] = surface
    }

    override fun unregisterImageUpdateSurface(token: IBinder) {
        surfaces.remove(token)
    }
}

class CameraPoseService : IVRCameraPose.Stub() {
    private val ring by lazy { Ring() }
    private val clients = mutableSetOf<IBinder>()

    fun write(sample: MotionTracking) = ring.write { b ->
        RawMotionTracking.startRawMotionTracking(b)
        sample.pose?.let { RawMotionTracking.addPose(b, b.pose(it)) }
        RawMotionTracking.addTimestamp(b, sample.timestamp)
        RawMotionTracking.endRawMotionTracking(b)
    }

    override fun getSharedMemory() = ring.toBundle()

    override fun start(token: IBinder) = clients.add(token)

    override fun stop(token: IBinder) {
        clients.remove(token)
    }
}

class HmdService : IVRHmd.Stub()

class DevProfileService : IVRDevProfile.Stub() {
    var profile = DevProfile()

    override fun load(): Bundle = BundleHelper.toBundle(profile)
}

/** One eye tracker per client token; all of them read the same device ring. */
class EyeTrackerManagerService : IVREyeTrackerManager.Stub() {
    private val ring by lazy { Ring() }
    val trackers = mutableMapOf<IBinder, EyeTracker>()
    var config: EyeConfig? = null
    /** Handed out instead of the ring when set: an empty Bundle is memory the server could not share. */
    var memory: Bundle? = null

    fun write(sample: EyeTracking) = ring.write { b ->
        val left = sample.left?.let { b.gaze(it.gazeOrigin, it.gazeDirectionNormalized) } ?: 0
        val right = sample.right?.let { b.gaze(it.gazeOrigin, it.gazeDirectionNormalized) } ?: 0
        val combined = sample.combined?.let { b.gaze(it.gazeOrigin, it.gazeDirectionNormalized) } ?: 0
        RawEyeTracking.createRawEyeTracking(b, left, right, combined, sample.timestamp)
    }

    private fun FlatBufferBuilder.gaze(origin: Vector3?, direction: Vector3?): Int {
        RawEyeGaze.startRawEyeGaze(this)
        origin?.let { RawEyeGaze.addGazeOrigin(this, vector3(it)) }
        direction?.let { RawEyeGaze.addGazeDirectionNormalized(this, vector3(it)) }
        return RawEyeGaze.endRawEyeGaze(this)
    }

    override fun get(token: IBinder) = trackers.getOrPut(token) { EyeTracker() }

    override fun remove(token: IBinder) {
        trackers.remove(token)
    }

    inner class EyeTracker : IVREyeTracker.Stub() {
        override fun start(): Int {
            Logger.d("[VRServer] eye tracker start")
            return 0
        }

        override fun getSharedMemory() = memory ?: ring.toBundle()

        override fun stop() {
            Logger.d("[VRServer] eye tracker stop")
        }

        /** The caller's config as a RawEyeConfig table, empty when there is none. */
        override fun getRawEyeConfig(): ByteArray = config?.let { c ->
            val b = FlatBufferBuilder()
            val name = c.manufacturerName?.let { b.createString(it) }
            RawEyeConfig.startRawEyeConfig(b)
            name?.let { RawEyeConfig.addManufacturerName(b, it) }
            c.offset?.let { RawEyeConfig.addOffset(b, b.vector3(it)) }
            b.finish(RawEyeConfig.endRawEyeConfig(b))
            b.sizedByteArray()
        } ?: ByteArray(0)
    }
}

/** Registered AR clients, the anchors made from their hit results, and frames the caller gives. */
class ARDeviceService : IARDeviceManager.Stub() {
    private val ring by lazy { Ring() }
    private val clients = mutableSetOf<IBinder>()
    private val running = mutableSetOf<IBinder>()
    private val anchors = mutableListOf<ByteArray>()
    var config = ByteArray(0)
    private var timestamp = 0L

    /** A new frame taken at [timestamp]; running clients hear of it on their next updateARFrame. */
    fun frame(timestamp: Long) {
        this.timestamp = timestamp
        ring.write { ARFrameBuffer.startARFrameBuffer(it); ARFrameBuffer.endARFrameBuffer(it) }
    }

    override fun registerARClient(client: IARClient_api1, clientInfo: Bundle?): Boolean {
        Logger.d("[VRServer] registerARClient $clientInfo")
        clients += client.asBinder()
        return true
    }

    override fun unregisterARClient(client: IARClient_api1) {
        clients.remove(client.asBinder())
        running.remove(client.asBinder())
    }

    override fun getSharedMemory() = ring.toBundle()

    override fun startAR(client: IARClient_api1): Boolean {
        if (client.asBinder() in clients) running += client.asBinder()
        return client.asBinder() in running
    }

    override fun stopAR(client: IARClient_api1) {
        running.remove(client.asBinder())
    }

    override fun updateARFrame(client: IARClient_api1) {
        if (client.asBinder() in running) client.updateARFrameTimestamp(timestamp)
    }

    override fun getARAnchorByHitResult(client: IARClient_api1, hitResult: ByteArray): ByteArray {
        anchors += hitResult
        return hitResult
    }

    override fun detachARAnchor(client: IARClient_api1, anchor: ByteArray) =
        anchors.removeIf { it.contentEquals(anchor) }

    override fun getARDeviceConfig(client: IARClient_api1) = config
}
