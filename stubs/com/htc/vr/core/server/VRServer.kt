// Stand-in for the VR server app (package com.htc.vr.core.server), client side only: VRClientService
// binds to IVRClient, whose IVRServiceManager hands out the device services by interface name;
// VRBootstrapService binds to IVRBootstrapService and its IVRClientUpdateService. Everything served
// comes from values the caller (test or start harness) puts into the services below.
package com.htc.vr.core.server

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
import android.os.ParcelFileDescriptor
import com.htc.vr.core.IVRBootstrapService
import com.htc.vr.core.IVRClient
import com.htc.vr.core.IVRClientUpdateService
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.Logger
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class VRServer {
    val cameras = CameraManagerService()
    val cameraPose = CameraPoseService()
    val hmd = HmdService()
    val profile = DevProfileService()
    val handTracker = HandTrackerService()
    val handGesture = HandGestureService()
    val eyeTracker = EyeTrackerManagerService()
    val electronicHand = ElectronicHandService()
    val ar = ARDeviceService()
    val update = ClientUpdateService()

    /** Binders the clients handed back through releaseService, in order. */
    val released = mutableListOf<IBinder>()

    private val services: Map<String, IInterface> =
        listOf(cameraPose, hmd, profile, handTracker, handGesture, eyeTracker, electronicHand, ar)
            .associateBy { it.asBinder().interfaceDescriptor!! }

    private var dead = false

    /** From now on IVRClient and IVRServiceManager fail as a dead server process does. */
    fun kill() {
        dead = true
    }

    private fun alive() {
        if (dead) throw DeadObjectException()
    }

    val serviceManager = object : IVRServiceManager.Stub() {
        override fun acquireService(interfaceName: String?): IBinder? {
            Logger.d("[VRServer] acquireService $interfaceName")
            alive()
            return services[interfaceName]?.asBinder()
        }

        override fun releaseService(binder: IBinder) {
            Logger.d("[VRServer] releaseService ${binder.interfaceDescriptor}")
            alive()
            released += binder
        }
    }

    val client = object : IVRClient.Stub() {
        override fun getServiceManager(): IVRServiceManager {
            alive()
            return this@VRServer.serviceManager
        }

        override fun getCameraManager(): CameraManagerService {
            alive()
            return cameras
        }
    }

    val bootstrap = object : IVRBootstrapService.Stub() {
        override fun getClientUpdateService() = update
    }

    /** Registers this server's two services with the Robolectric host, as the installed server app. */
    fun register(application: Application) {
        current = this
        for (service in listOf(VRClientService::class.java, VRBootstrapService::class.java)) {
            val intent = Intent().setClassName(PACKAGE, service.name)
            val binder = Robolectric.buildService(service, intent).create().get().onBind(intent)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)
        }
    }

    companion object {
        const val PACKAGE = "com.htc.vr.core.server"
        lateinit var current: VRServer
    }
}

class VRClientService : Service() {
    override fun onBind(intent: Intent?): IBinder = VRServer.current.client
}

class VRBootstrapService : Service() {
    override fun onBind(intent: Intent?): IBinder = VRServer.current.bootstrap
}

/** Offers [apk] as the client module update when its [versionCode] is newer than the client's. */
class ClientUpdateService : IVRClientUpdateService.Stub() {
    var apk: File? = null
    var versionCode = 0

    override fun checkUpdate(hostVersionCode: Int, hostVersionName: String?, clientVersionCode: Int, clientVersionName: String?): Boolean {
        Logger.d("[VRServer] checkUpdate host=$hostVersionCode/$hostVersionName client=$clientVersionCode/$clientVersionName")
        return apk != null && versionCode > clientVersionCode
    }

    override fun openUpdateApk(): AssetFileDescriptor? = apk?.let { openAsset(it) }
}

internal fun openAsset(file: File) =
    AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
