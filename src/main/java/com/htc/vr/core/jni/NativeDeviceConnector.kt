/*
 * Lets native code bind plugin services by package name and get connections from them. connect and
 * disconnect share one reference-counted record per package, so repeated connects reuse a single
 * binding and only the last disconnect closes it. The other methods take a plugin binder and turn
 * each remote reply into something native code can own: a detached file descriptor or a detached
 * shared-memory handle. They signal failure with -1 or 0.
 */
package com.htc.vr.core.jni

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.Logger
import com.htc.vr.sdk.pluginkit.IVRDeviceConnector

internal class NativeDeviceConnector(context: Context) {

    private data class Record(val binding: AsyncServiceBinding, var refCount: Int = 0)

    private val mContext = context.applicationContext
    private val mMap = mutableMapOf<String, Record>()

    @Synchronized
    fun connect(packageName: String): IBinder? {
        Logger.i("[NativeDeviceConnector] connect: packageName=$packageName")

        val record = mMap[packageName] ?: run {
            val intent = Intent().setClassName(packageName, "com.htc.vr.sdk.pluginkit.WVRPluginkitService")
            Record(AsyncServiceBinding.bindAsync(mContext, intent)).also { mMap[packageName] = it }
        }

        record.refCount += 1
        // Blocks until the binding future completes while holding the object lock, so other
        // connect and disconnect calls wait meanwhile.
        return record.binding.future.get()
    }

    @Synchronized
    fun disconnect(packageName: String) {
        Logger.i("[NativeDeviceConnector] disconnect: packageName=$packageName")

        // Example: two connects give refCount 2. The first disconnect drops it to 1 and returns
        // early. The second drops it to 0, so the record is removed and its binding closed.
        // Unknown packages are ignored.
        mMap[packageName]?.also { record ->
            record.refCount -= 1
            if (record.refCount > 0) {
                return
            }
        }?.also {
            mMap.remove(packageName)
            it.binding.close()
        }
    }

    fun makeSocketConnection(binder: IBinder?): Int {
        Logger.i("[NativeDeviceConnector] makeSocketConnection: binder=$binder")
        return binder?.let {
            try {
                IVRDeviceConnector.Stub.asInterface(it).run {
                    // detachFd hands the descriptor to the caller, who must close it. A null
                    // descriptor gives -1.
                    makeSocketConnection()?.detachFd() ?: -1
                }
            } catch (ex: RemoteException) {
                Logger.e("[NativeDeviceConnector] remote is dead", ex)
                -1
            }
        } ?: -1
    }

    fun makeGrpcConnection(binder: IBinder?): Int {
        Logger.i("[NativeDeviceConnector] makeGrpcConnection: binder=$binder")
        return binder?.let {
            try {
                IVRDeviceConnector.Stub.asInterface(it).run {
                    makeGrpcConnection()?.detachFd() ?: -1
                }
            } catch (ex: RemoteException) {
                Logger.e("[NativeDeviceConnector] remote is dead", ex)
                -1
            }
        } ?: -1
    }

    fun getMotionTracking(binder: IBinder?, deviceId: Int): Long {
        Logger.i("[NativeDeviceConnector] getMotionTracking: binder=$binder")
        return binder?.let {
            val connector = IVRDeviceConnector.Stub.asInterface(it)
            try {
                connector.getMotionTracking(deviceId)
            } catch (ex: RemoteException) {
                Logger.e("[NativeDeviceConnector] remote is dead", ex)
                null
            }?.run {
                // Wraps the returned memory and detaches its native handle for the caller. A null
                // reply or a RemoteException gives 0, and getVsync follows the same path.
                SharedMemory.from(this)
            }?.detachNative()
        } ?: 0L
    }

    fun getVsync(binder: IBinder?, deviceId: Int): Long {
        Logger.i("[NativeDeviceConnector] getVsync: binder=$binder")
        return binder?.let {
            val connector = IVRDeviceConnector.Stub.asInterface(it)
            try {
                connector.getVsync(deviceId)
            } catch (ex: RemoteException) {
                Logger.e("[NativeDeviceConnector] remote is dead", ex)
                null
            }?.run {
                SharedMemory.from(this)
            }?.detachNative()
        } ?: 0L
    }
}
