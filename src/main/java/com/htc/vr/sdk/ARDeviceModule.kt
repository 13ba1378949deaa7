package com.htc.vr.sdk

import android.os.Bundle
import android.os.RemoteException
import com.htc.vr.client.Logger
import com.htc.vr.client.VRClient
import com.htc.vr.core.IARClient_api1
import com.htc.vr.core.IARDeviceManager
import com.htc.vr.core.jni.LockFreeRingBuffer
import com.htc.vr.core.jni.SharedBuffer
import com.htc.vr.core.jni.SharedMemory
import com.htc.vr.fbs.ARFrameBuffer
import java.util.concurrent.CompletableFuture

class ARDeviceModule(vrClient: VRClient?) {
  var mBinderReady: Boolean = false
  private var mIsFirstStarted: Boolean = false

  private var mSharedMemory: SharedMemory? = null
  private var mReader: LockFreeRingBuffer.Reader? = null

  /**
   * Starts completed so getARData never waits before a ring buffer is mapped; registerARClient
   * swaps in a pending future and stopARFromNative completes it.
   */
  private var stopped = CompletableFuture<Unit>()

  /**
   * Acquired on first use and blocks until the async request finishes. A lazy value is computed
   * once, so a null result stays null for this instance.
   */
  private val mService: IARDeviceManager? by lazy {
    vrClient?.arRemoteManager?.acquireARDeviceManagerAsync()?.get()
  }
  var mIsResumed: Boolean = false
  var mUserStarted: Boolean = false
  private var imageTimestamp: Long = 0


  init {
    stopped.complete(Unit)
  }

  /**
   * Shared by every instance; the same Bundle is reused and its keys are overwritten on each
   * registration.
   */
  companion object ClientInfo {
      var clientInfo: Bundle? = null
  }

  external fun nativeSetClientIdentity(hashCode: Int)

/*
method: registerARClient
description: register ar client to server
input:
    N/A
output:
    return true if success
*/
  fun registerARClient(): Boolean {
    Logger.i("[ARDeviceModule] registerARClient")

    if (mService == null) {
      return false
    }
    if (ARDeviceModule.clientInfo == null) {
      ARDeviceModule.ClientInfo.clientInfo = Bundle()
    }

    // The binder's hash code identifies this client, and the same value goes to the service in the
    // Bundle and to the native layer.
    ARDeviceModule.ClientInfo.clientInfo!!.putInt("hashCode", mBinder.hashCode())
    ARDeviceModule.ClientInfo.clientInfo!!.putInt("versionCode", BuildConfig.VERSION_CODE)
    nativeSetClientIdentity(mBinder.hashCode())
    var ret: Boolean
    try {
      ret = mService!!.registerARClient(mBinder, clientInfo)
    } catch (e: RemoteException) {
      Logger.w("[ARDeviceModule] registerARClient: remote is dead")
      return false
    }

    // Set once the service accepts the call, even if mapping the shared memory below then fails.
    mBinderReady = true

    try {
        // The mapping is made only once per start cycle; stopARFromNative and unregisterARClient
        // clear the flag so the next registration maps again.
        if (!mIsFirstStarted) {
            mSharedMemory = SharedMemory.from(mService!!.sharedMemory)
            // Section 0 of the read-only shared buffer holds the frame ring buffer.
            val lockfreeRingBuffer = mSharedMemory?.let { SharedBuffer.parse(it.mapReadOnly()) }?.let { LockFreeRingBuffer.parse(it.section(0)) }
            mReader = lockfreeRingBuffer!!.Reader()
            mIsFirstStarted = true
            // A pending future lets getARData readers wait until stopARFromNative completes it.
            stopped = CompletableFuture()
        }
        return ret
    } catch (ex: Exception) {
        Logger.w("[ARDeviceModule] $ex")
        // On failure the mapping is released and `stopped` is completed so no reader is left
        // waiting.
        mSharedMemory?.close()
        mSharedMemory = null
        stopped.complete(Unit)
    }

    return false
  }

/*
method: unregisterARClient
description: unregister ar client from server
input:
    N/A
output:
    return true if success
*/
  fun unregisterARClient(): Boolean {
    Logger.i("[ARDeviceModule] unregisterARClient")

    if (mService == null) {
      return false
    }

    // The mapping made at registration is released here too, whether or not AR was started, so
    // the next registration maps again.
    stopped.complete(Unit)
    releaseMapping()

    return try {
      mService!!.unregisterARClient(mBinder)
      true
        } catch (e: RemoteException) {
      Logger.w("[ARDeviceModule] unregisterARClient: remote is dead")
      false
    }

  }

/*
method: onPause
description: triggered when the application is paused by the system
input:
    N/A
output:
    N/A
*/
  fun onPause() {
    Logger.i("[ARDeviceModule], onPause mBinderReady: " + mBinderReady)
    mIsResumed = false

    if (mBinderReady) updateARDevice()

  }

/*
method: onResume
description: triggered when the application is re-opened by the system
input:
    N/A
output:
    N/A
*/
  fun onResume() {
    Logger.i("[ARDeviceModule], onResume mBinderReady: " + mBinderReady)
    mIsResumed = true

    if (mBinderReady) updateARDevice()
  }

    fun updateARDevice() {
        Logger.i("[ARDeviceModule], updateARDevice , mIsResumed(" + mIsResumed + "), mUserStarted(" + mUserStarted + ")")
      // AR runs only while the app is resumed and the user has started it; resumed without a user
      // start only logs, and any other state stops it.
      if (mIsResumed && mUserStarted) {
        startAR()
      } else if (mIsResumed && !mUserStarted) {
            Logger.i("[ARDeviceModule], updateARDevice, mIsResumed("
                    + mIsResumed + "), mUserStarted(" + mUserStarted + ")")
      } else {
        stopAR()
      }
    }

/*
method: startAR
description: start ar sensor
input:
    N/A
output:
    return true if success
*/
  @Synchronized fun startAR(): Boolean {
    Logger.i("[ARDeviceModule], startAR")

    return if (mService == null) {
      false
    } else
      try {
        mService!!.startAR(mBinder)
      } catch (ex: RemoteException) {
        Logger.e("[ARDeviceModule] startAR RemoteException:$ex")
        false
      }

  }

/*
method: startARFromNative
description: start AR sensor from native layer
input:
    N/A
output:
    return true if success
*/
  fun startARFromNative(): Boolean {
    Logger.i("[ARDeviceModule] startARFromNative")

    // Repeated calls return true without contacting the service; the flag is set only after
    // startAR succeeds.
    if (mUserStarted) return true

    try
    {
      if (startAR())
      {
        Logger.i("[ARDeviceModule] startARFromNative return true")
        mUserStarted = true
        return true
      }
      else
      {
        Logger.i("[ARDeviceModule] startARFromNative return false")
        return false
      }
    }
    catch (ex: Exception)
    {
      Logger.i("[ARDeviceModule] startARFromNative got exception: " + ex)
      return false
    }

  }

/*
method: stopAR
description: stop ar sensor
input:
    N/A
output:
    N/A
*/
  @Synchronized fun stopAR() {
        Logger.i("[ARDeviceModule] stopAR")

    if (mService == null) return

    try {
      mService!!.stopAR(mBinder)
    } catch (ex: RemoteException) {
        Logger.i("[ARDeviceModule] stopAR RemoteException: $ex")
    }
  }

/*
method: stopARFromNative
description: stop AR sensor from native layer
input:
    N/A
output:
    N/A
*/
  fun stopARFromNative() {
    Logger.i("[ARDeviceModule] stopARFromNative")

    // Does nothing unless startARFromNative succeeded earlier.
    if (!mUserStarted) return

    try
    {
      stopAR()

      releaseMapping()

      mUserStarted = false
      // Releases any getARData call waiting on the ring buffer.
      stopped.complete(Unit)
    }
    catch (ex: Exception)
    {
      Logger.i("[ARDeviceModule] stopARFromNative got exception: " + ex)
    }

  }

  // No read goes to the closed mapping; the next registration maps a new one.
  private fun releaseMapping() {
    mSharedMemory?.close()
    mSharedMemory = null
    mReader = null
    mIsFirstStarted = false
  }

/*
method: updateARFrame
description: request to update ar frame
input:
    N/A
output:
    0 if success, 1 otherwise
*/

  fun updateARFrame(): Int {
    Logger.i("[ARDeviceModule] updateARFrame")

    // Returns 1 when there is no service or the remote call fails, and 0 otherwise.
    if (mService == null) return 1

    try {
      mService!!.updateARFrame(mBinder)
    } catch (e: RemoteException) {
      Logger.w("[ARDeviceModule] updateARFrame: remote is dead")
      return 1
    }

    return 0

  }

  /*
  method: getARAnchorByHitResult
  description: make new anchor using results of ar hit test
  input:
      hitresult
  output:
      anchor
  */

  fun getARAnchorByHitResult(hitresult: ByteArray): ByteArray? {
    Logger.i("[ARDeviceModule] getARAnchorByHitResult")

    if (mService == null) return null

    try {
      return mService!!.getARAnchorByHitResult(mBinder, hitresult)
    } catch (e: RemoteException) {
      Logger.w("[ARDeviceModule] getARAnchorByHitResult: remote is dead")
      return null
    }

  }

  /*
  method: detachARAnchor
  description: detach an ar anchor
  input:
      anchor
  output:
      is success? (boolean)
  */

  fun detachARAnchor(anchor: ByteArray): Boolean {
    Logger.i("[ARDeviceModule] detachARAnchor")

    if (mService == null) return false

    try {
      return mService!!.detachARAnchor(mBinder, anchor)
    } catch (e: RemoteException) {
      Logger.w("[ARDeviceModule] detachARAnchor: remote is dead")
      return false
    }

  }

  /*
  method: getARData
  description: get ar data from ringbuffer
  input: N/A
  output: ar data buffer
  */

  fun getARData(): ByteArray? {
    Logger.i("[ARDeviceModule] getARData")

    if (mReader == null) return null

    val buffer = ARFrameBuffer()

    try {
      // Reading is bounded by `stopped`; a false result yields null.
      if (!mReader!!.tryReadLastUntil(stopped, {
            ARFrameBuffer.getRootAsARFrameBuffer(it, buffer)
          }))
        return null
    } catch (ex: Exception) {
      Logger.w("[ARDeviceModule] $ex")
      ex.printStackTrace()
      return null
    }

    val bb = buffer.byteBuffer
    // Copies the bytes from position to limit into a heap array, so the result stays valid after
    // the mapping is closed.
    val data = ByteArray(bb.remaining())
    bb.get(data, 0, data.size)
    return data
  }

  /*
  method: getARDeviceConfig
  description: get ar device config
  input:
      N/A
  output:
      config buffer
  */

  fun getARDeviceConfig(): ByteArray? {
    Logger.i("[ARDeviceModule] getARDeviceConfig")

    if (mService == null) return null

    try {
      return mService!!.getARDeviceConfig(mBinder)
    } catch (e: RemoteException) {
      Logger.w("[ARDeviceModule] getARDeviceConfig: remote is dead")
      return null
    }

  }
    
    /**
     * Passed with every service call to identify this client; its callbacks only log.
     */
    private val mBinder = object : IARClient_api1.Stub() {
    override fun updateARFrameTimestamp(timestamp: Long) {
      Logger.i("[ARDeviceModule] updateARFrameTimestamp")
    }

    override fun updateARCamera(camera: ByteArray) {
      Logger.i("[ARDeviceModule] updateARCamera")
    }

    override fun updateARAnchor(anchors: ByteArray) {
      Logger.i("[ARDeviceModule] updateARAnchor")
    }

    override fun updateARPlane(planes: ByteArray) {
      Logger.i("[ARDeviceModule] updateARPlane")
    }
  }

}
