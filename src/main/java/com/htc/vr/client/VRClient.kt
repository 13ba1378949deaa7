package com.htc.vr.client

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException

import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.IVRClient
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper

import java.util.concurrent.CompletableFuture

/** Main client interface to the VR service. */
class VRClient private constructor(
  private val mService: IVRClient,
  private val mBinding: AsyncServiceBinding
) : AutoCloseable {
  /**
   * The binder interface to VR client service.
   */
  val binder: IBinder = mService.asBinder()

  /**
   * The death recipient linked to the service binder.
   */
  private val mDeathRecipient: IBinder.DeathRecipient =
    VRClientDeathRecipient

  init {
    // Get notified when the service process dies.
    try {
      // linkToDeath throws RemoteException when the service process has already died; it is only
      // logged so construction still completes.
      binder.linkToDeath(mDeathRecipient, 0)
    } catch (ex: RemoteException) {
      Logger.e("[VRClient] server is dead during init", ex)
    }
  }

  /** Gets the service manager, or null if the service cannot provide it. */
  private val serviceManager: VRServiceManager? by lazy {
    try {
      // Lazy evaluation runs once, so a RemoteException here leaves this property null for the
      // life of the client.
      mService.serviceManager?.let { VRServiceManager(it) }
    } catch (e: RemoteException) {
      Logger.e("[VRClient] server is dead")
      null
    }
  }

  /** Gets the camera manager, or null if the service cannot provide it. */
  val cameraManager: VRCameraManager? by lazy {
    try {
      mService.cameraManager?.let { VRCameraManager(it) }
    } catch (e: RemoteException) {
      Logger.e("[VRClient] server is dead")
      null
    }
  }

  /** Gets the camera pose manager. */
  val cameraPoseManager: VRCameraPoseManager? by lazy {
    // Every manager below shares the one lazily fetched serviceManager and is null whenever that
    // is null.
    serviceManager?.let { VRCameraPoseManager(it) }
  }

  /** Gets the manager of the head-mounted display. */
  val hmdManager: VRHmdManager? by lazy {
    serviceManager?.let { VRHmdManager(it) }
  }

  /** Gets the manager for the developer's profile. */
  val profileManager: VRDevProfileManager? by lazy {
    serviceManager?.let { VRDevProfileManager(it) }
  }

  /** Gets the hand manager. */
  val handManager: VRHandManager? by lazy {
    serviceManager?.let { VRHandManager(it) }
  }

  /** Gets the eye-tracker manager. */
  val eyeTrackerManager: VREyeTrackerManager? by lazy {
    serviceManager?.let { VREyeTrackerManager(it) }
  }

  /** Gets the electronic hand manager. */
  val electronicHandManager: RemoteElectronicHandManager? by lazy {
    serviceManager?.let { RemoteElectronicHandManager(it) }
  }

  /** Gets the AR remote manager. */
  val arRemoteManager: ARRemoteManager? by lazy {
    serviceManager?.let { ARRemoteManager(it) }
  }

  override fun close() {
    // Reading these lazy properties creates any manager not yet created, which calls into the
    // service.
    cameraManager?.close()
    // Unlink the same recipient that was linked in init.
    binder.unlinkToDeath(mDeathRecipient, 0)
    mBinding.close()
    eyeTrackerManager?.close()
    electronicHandManager?.close()
  }

  companion object {
    /**
     * Asynchronously binds to the service.
     *
     * @param context The context to access the package service.
     * @return The completable future to obtain the instance of [VRClient], or null if binding failed.
     */
    @JvmStatic
    fun bindAsync(context: Context): CompletableFuture<VRClient?> {
      // The application context keeps the binding from holding on to a shorter-lived context.
      val applicationContext = context.applicationContext
      val intent = Intent().setClassName(
        "com.htc.vr.core.server",
        "com.htc.vr.core.server.VRClientService");
      val binding = AsyncServiceBinding.bindAsync(applicationContext, intent)
      // A null binder, meaning binding failed, completes the future with null.
      return binding.future.thenApply { binder ->
        val service =
          binder?.let { ReflectionHelper.asInterface(it, IVRClient::class.java) as IVRClient }
        if (service != null) {
          // The client takes ownership of the binding and closes it in close().
          VRClient(service, binding)
        } else {
          // No client will own this binding, so it is released here.
          binding.close()
          null
        }
      }
    }
  }
}
